package com.pg.service.impl;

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

import com.pg.service.DownloadService;

/**
 * Portal downloads of backup files and folders.
 */
public class DownloadServiceImpl implements DownloadService {

	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement token, String deviceID, String backupSetID, String versionId, String filePath, String fileName, String encryptionKey, boolean isEncrypted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long countOfFilesToDownload(int orgId, RestoreElement element, String userId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement element, String fileName, HttpServletResponse resp, int orgId, long sizeOfFileToRestore, long restoredFarFolder, Map<String, Long> actualRestoredFileSize, boolean isEncryptionEnabled, String encryptionKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String fileName, HttpServletResponse resp, int orgId, long sizeOfFileToRestore, long restoredFarFolder, Map<String, Long> actualRestoredFileSize, String versionId, boolean isEncrypted, String encryptionKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud, String blobName, HttpServletResponse response, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud, String blobName, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public File getDecryptedFileForPortal(String publicKey, String privateKey, String passPhrase, String tempDir, BufferedInputStream bufferedInputStream, String requiredPath, String fileName, ChunkFile chunkFile, int tenantId, ChunkDetail chunkDetail) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String userName, String publicKey, String privateKey, String passPhrase, String destinationPath, String tempPathForDecryption, String folderName, String folderId, boolean isVersion, HttpServletResponse response, String cloudSystemName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud, HttpServletResponse response, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupFile getBackupFileForId(int orgId, String deviceId, String objectId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void getAllFolderChildrenByDevicePath(String tenantId, String userId, String backupSetId, Device device,int orgId, List<BackUpImage> backUpImages) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackUpImage getBackupImageForId(int orgId, Device device, String objectId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getBackupFilesForBasePath(int orgId, String tenantId, String userId, Device device, String pathName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getBaseFoldersForDevice(int orgId, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileInfo getFileFromPG(int tenantId, String userId, String fileName) {
		throw new UnsupportedOperationException();
	}
}
