/*
 * Serves the portal's zip download of a user's sync files. The backup file DAO lists the sync
 * records under the requested folder, and those records are handed to DownloadServiceImpl.writeZip
 * with the sync flag set. writeZip then opens every chunk from sync storage before streaming the
 * archive into the response, and reports the archive's byte count, name and parent path. The class
 * holds no state of its own beyond its two injected collaborators.
 */
package com.pg.sync.service.impl;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.MailAttachment;
import com.pg.dao.BackupFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.impl.DownloadServiceImpl;
import com.pg.sync.service.SyncDownloadService;

/**
 * Portal downloads of sync files; only the zip download is served, the other operations are not part of this
 * program.
 */
public class SyncDownloadServiceImpl implements SyncDownloadService {

	/**
	 * Lists the sync file records under a folder for a given user name.
	 */
	@Autowired
	private BackupFileDao backupFileDao;

	@Autowired
	private DownloadServiceImpl downloadService;

	/** Zips the user's sync files under filePath/fileName into the response, whose headers the caller has set. */
	@Override
	public DownloadTO downloadZipSyncFileForPortal(Cloud cloud, String fileName, String filePath, String syncRevisionId,
			String userName, HttpServletResponse response) {
		// filePath "/docs" and fileName "a" give "/docs/a", which is both the DAO query prefix and
		// the prefix writeZip strips, so entries are named "a/..." and the reported parent path is
		// "/docs".
		String folderPath = filePath + "/" + fileName;
		// true makes every chunk download use the sync container and sync mode. Unlike the backup
		// folder download, no header is set on this path.
		return downloadService.writeZip(cloud, fileName, folderPath,
				backupFileDao.getSyncFilesUnderFolder(userName, folderPath), true, response);
	}

	@Override
	public DownloadTO restoreFile(Cloud cloud, String userId, String sessionId, String rootPath, String fileName,
			String requestId, String somaRequestId, String deviceId, String bmsCode, boolean folder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String userId, String sessionId, String rootPath,
			String backupIdentifier, String requestId, String inPlaceRestoreSrcPath, String deviceID,
			String applicationId, boolean folder, HttpServletResponse resp, String somaRequestId, String code) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userId,
			HttpServletResponse response, int fileCount, long startTime, long endTime, Map<String, Long> fileInfoMap,
			List<FileElement> fileList) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileInfo,
			String userId, String fileName, String deviceId, BackupFile backupFileInstance) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String fileName, String userId,
			BackupFile backupFileInstance, List<String> bucketNames, String sourceId, HttpServletResponse response,
			boolean restoreFlag, boolean inPmaFlag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void downloadFolderFromCloudForPortal(Cloud cloud, String userId, String deviceId,
			HttpServletResponse response, boolean inPmaFlag, DownloadFileTO folder, DownloadTO download) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String userId, String deviceId, String backupId,
			String code, String meta, String backUpName, String folderName, String applicationId,
			boolean overWriteFlag, HttpServletResponse resp, String token, String requestId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String fileName, String userId,
			BackUpImage backUpImage, List<String> bucketNames, String sourceId, HttpServletResponse response,
			boolean restoreFlag, MailAttachment mailAttachment) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String fileName, String userId,
			BackupFile backupFileInstance, String taskCode, String sessionId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFileInstance, String code,
			String serverId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String fileName, String userId,
			BackUpImage backUpImage, List<String> bucketNames, String sourceId, boolean restoreFlag,
			MailAttachment mailAttachment) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFileInstance, FileInfo fileInfoInstance,
			String code, String serverId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForContactFromCloud(Cloud cloud, String fileName, String userId,
			BackupFile backupFileInstance, String taskCode, String sessionId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForTasksFromCloud(Cloud cloud, String fileName, String userId,
			BackupFile backupFileInstance, String taskCode, String sessionId, boolean folderFlag) {
		throw new UnsupportedOperationException();
	}
}
