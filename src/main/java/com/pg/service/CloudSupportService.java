package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Map;

/**
 * Every method takes the Cloud it acts on, so the target is chosen per call rather than fixed per
 * service instance.
 */
public interface CloudSupportService {
	 /**
	  * This overload reports only success or failure as a boolean; the overload taking a
	  * RateLimiter returns a FileStatusElement instead.
	  */
	 public boolean uploadToCloud(final String tenantId, final String userId,final String deviceId, String backupSet,
	            String versionId, File tempFile,String cloudObjectId,boolean isDeltaFile,Cloud cloud,boolean isEncrypted);
	 
	 public BufferedInputStream downloadFile(Cloud cloud,String userId,
			final String deviceID, String backupSetID,final String fileName,
			String cloudObjectId,ChunkFile chunkFile,boolean isDeltaFile,BackupFile backupFile,FileStatusElement fileStatusElement,String blobContainerName,ChunkDetail chunkDetail, String cloudSystemName);
	
	 public FileStatusElement deleteFromCloud(Cloud cloud,String cloudNameToDelete, String folderId, String versionId,boolean isRetenRetry,ChunkDetail chunkDetail);
	 public void deleteFile(Cloud cloud, BackupFile backUpfile);
	 
	 public int getCountOfFilesInFolder(Cloud cloud, final String userId, final String deviceId, final String backupSet);
	 
	 /**
	  * The RateLimiter comes from the caller, so uploads that share one limiter are throttled
	  * together.
	  */
	 public FileStatusElement uploadToCloud(Cloud cloud, String userId, File fileToUpload, String folderId,boolean isChunkedFile, 
			 String originalPCCUID,RateLimiter rateLimiter, BackupFile backupFileObj, final String backupSet, boolean isEncrypted);
	 
	 public String checkOdbFolders(Cloud cloud, String containerName, String disallowedFolder, Map<String, Long> containerFileCount, StringBuilder log);
	
	 /**
	  * Returns void, so a caller cannot learn the upload outcome from this call's result.
	  */
	 public void uploadToOneDrive(int orgId, final String userId,  File fileToUpload, final BackupFile backFile,final String basePath, final boolean logFileUpload); 
	 
}
