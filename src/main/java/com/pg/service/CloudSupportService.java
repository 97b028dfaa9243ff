/*
 * Declares the cloud-storage operations that callers run against a Cloud record. These cover
 * uploading a temp or chunk file, downloading one back as a buffered stream, deleting by name or
 * by BackupFile, counting files in a storage folder and checking ODB folders. Results come back as
 * booleans, counts, strings or FileStatusElement objects. The interface holds no state and sets no
 * order of calls.
 */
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

public interface CloudSupportService {
	 /**
	  * This upload variant returns only a boolean and is addressed by provider, identity, pass
	  * key, endpoint URL and container, with the Cloud passed alongside them.
	  */
	 public boolean uploadToCloud(final String provider, final String identity,final String passKey, String endpointUrl,
	            String containerName, File tempFile,String directoryName,boolean isSync,Cloud cloud,boolean isChunkDeleteProcessStarted);
	 
	 /**
	  * The content comes back as a BufferedInputStream, not as a File, even though a restore path
	  * directory is also passed in.
	  */
	 public BufferedInputStream downloadFile(Cloud cloud,String restorePathDir,
			final String fileNameToDownload, String userName,final String deviceUUID,
			String containerName,ChunkFile chunkFile,boolean isSyncRequested,BackupFile backupFile,FileStatusElement fileStatusElement,String folderName,ChunkDetail chunkDetail, String driveId);
	
	 public FileStatusElement deleteFromCloud(Cloud cloud,String containerName, String fileName, String userName,boolean isSync,ChunkDetail chunkDetail);
	 public void deleteFile(Cloud cloud, BackupFile backUpfile);
	 
	 public int getCountOfFilesInFolder(Cloud cloud, final String cloudStoragePath, final String deviceId, final String userName);
	 
	 /**
	  * This overload reports per-file status and takes a Guava RateLimiter from the caller, so one
	  * limiter can pace uploads across calls.
	  */
	 public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File fileToUpload, String userName,boolean isSync, 
			 String lastStoragePathForSameFile,RateLimiter rateLimiter, BackupFile backupFileObj, final String gateWayName, boolean isChunkDeleteProcessStarted);
	 
	 /**
	  * The caller owns foldersMap and log, so results can come back through them as well as
	  * through the returned string.
	  */
	 public String checkOdbFolders(Cloud cloud, String userName, String odbLoginId, Map<String, Long> foldersMap, StringBuilder log);
	
	 public void uploadToOneDrive(int orgId, final String userId,  File fileToUpload, final BackupFile backFile,final String basePath, final boolean inplaceRestore); 
	 
}
