/*
 * Declares restore and download operations: restoring files or whole folders from a Cloud, and
 * streaming portal downloads through an HttpServletResponse. It also covers decrypting a
 * downloaded stream into a File and looking up BackupFile and BackUpImage records by org, device
 * and object id. Callers pass keys, pass phrases and encryption flags on each call, so no
 * decryption state sits in the interface. Several restore methods return a long and take running
 * size values plus a map of actual restored sizes.
 */
package com.pg.service;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface DownloadService {

	/**
	 * Takes a token element rather than a Cloud, and gives the encryption key and isEncrypted flag
	 * explicitly.
	 */
	DownloadTO restoreFileForExternalStorage(
			PciAuthorizationTokenElement token, String deviceID,
			String backupSetID, String versionId, String filePath,
			String fileName, String encryptionKey, boolean isEncrypted);

	long countOfFilesToDownload(int orgId, RestoreElement element, String userId);

	/**
	 * Output goes to the caller's HttpServletResponse. sizeOfFileToRestore, restoredFarFolder and
	 * the actualRestoredFileSize map all come from the caller, and a long is returned.
	 */
	long restoreFilesFromCloud(Cloud cloud, RestoreElement element, String fileName,
			HttpServletResponse resp, int orgId, long sizeOfFileToRestore,
			long restoredFarFolder, Map<String, Long> actualRestoredFileSize,
			boolean isEncryptionEnabled, String encryptionKey);

	/**
	 * Has the same parameters as restoreFilesFromCloud, with an extra versionId.
	 */
	long restoreFilesFromCloudNew(Cloud cloud,
			RestoreElement restoreElement, String fileName, HttpServletResponse resp,
			int orgId, long sizeOfFileToRestore, long restoredFarFolder,
			Map<String, Long> actualRestoredFileSize, String versionId,
			boolean isEncrypted, String encryptionKey);

	DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile,
			Cloud cloud, String blobName, HttpServletResponse response, String userAgent);

	byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile,
			Cloud cloud, String blobName, String userName);

	/**
	 * Takes the key pair and pass phrase per call, together with a temp directory and the stream
	 * to read from, and returns a File rather than a stream.
	 */
	File getDecryptedFileForPortal(String publicKey, String privateKey,
			String passPhrase, String tempDir,
			BufferedInputStream bufferedInputStream, String requiredPath,
			String fileName, ChunkFile chunkFile, int tenantId, ChunkDetail chunkDetail);

	/**
	 * Folder restore; isVersion and cloudSystemName are passed in alongside the key material and
	 * the two destination paths.
	 */
	DownloadTO restoreFolderForPortal(Cloud cloud,
			String userName, String publicKey, String privateKey,
			String passPhrase, String destinationPath,
			String tempPathForDecryption, String folderName,
			String folderId, boolean isVersion, HttpServletResponse response, String cloudSystemName);

	DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud, HttpServletResponse response, String userAgent);

	BackupFile getBackupFileForId(int orgId, String deviceId, String objectId);

	/**
	 * 
	 * @param tenantId
	 * @param userId
	 * @param backupSetId
	 * @param device
	 * @param orgId
	 * @param backUpImages
	 */
	void getAllFolderChildrenByDevicePath(String tenantId, String userId, 
			String backupSetId, Device device,int orgId, List<BackUpImage> backUpImages);

	/**
	 * Returns a BackUpImage scoped to a Device object, whereas getBackupFileForId takes a device
	 * id string and returns a BackupFile.
	 */
	BackUpImage getBackupImageForId(int orgId, Device device, String objectId);

	List<BackUpImage> getBackupFilesForBasePath(int orgId, String tenantId,
			String userId, Device device, String pathName);

	List<BackUpImage> getBaseFoldersForDevice(int orgId, Device device);

	/**
	 * Getting the file 
	 * @param tenantId
	 * @param userId
	 * @param fileName
	 * @return
	 */
	FileInfo getFileFromPG(int tenantId, String userId, String fileName);

}
