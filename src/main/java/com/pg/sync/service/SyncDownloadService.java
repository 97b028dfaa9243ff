/*
 * Declares the contract for restoring and downloading backed-up content, covering files, folders,
 * zipped sync files, mail attachments and contact photos. Every method takes a Cloud as its first
 * argument. The portal-facing methods also receive an HttpServletResponse. The in-place restore
 * methods take a task code, session or server id instead, and all of them return void.
 */
package com.pg.sync.service;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.MailAttachment;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface SyncDownloadService {

  /**
   * Takes no HttpServletResponse, unlike restoreFileForPortal, so the caller receives the outcome
   * as the returned DownloadTO.
   */
  DownloadTO restoreFile(Cloud cloud, String userId, String sessionId, String rootPath,
      String fileName, String requestId, String somaRequestId, String deviceId, String bmsCode,
      boolean folder);

  DownloadTO restoreFileForPortal(Cloud cloud, String userId, String sessionId, String rootPath,
      String backupIdentifier, String requestId, String inPlaceRestoreSrcPath, String deviceID,
      String applicationId, boolean folder, HttpServletResponse resp, String somaRequestId, String code);

  /**
   * The fileCount, startTime and endTime values and the map of String to Long travel with the file
   * list and response. How they limit or describe the restore is left to the implementation.
   */
  void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userId,
      HttpServletResponse response, int fileCount, long startTime, long endTime,
      Map<String, Long> fileInfoMap, List<FileElement> fileList);

  void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileInfo,
      String userId, String fileName, String deviceId, BackupFile backupFileInstance);

  /**
   * Reports its outcome as a boolean, whereas the folder and attachment download methods return
   * void.
   */
  boolean downloadFileFromCloudForPortal(Cloud cloud, String fileName, String userId,
      BackupFile backupFileInstance, List<String> bucketNames, String sourceId,
      HttpServletResponse response, boolean restoreFlag, boolean inPmaFlag);

  void downloadFolderFromCloudForPortal(Cloud cloud, String userId, String deviceId,
      HttpServletResponse response, boolean inPmaFlag, DownloadFileTO folder, DownloadTO download);

  DownloadTO restoreFolderForPortal(Cloud cloud, String userId, String deviceId, String backupId,
      String code, String meta, String backUpName, String folderName, String applicationId, boolean overWriteFlag,HttpServletResponse resp, String token, String requestId);

  /**
   * Returns a DownloadTO even though it is also handed the response.
   */
  DownloadTO downloadZipSyncFileForPortal(Cloud cloud, String fileName, String filePath,
      String syncRevisionId, String userName, HttpServletResponse response);

  void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String fileName, String userId,
      BackUpImage backUpImage, List<String> bucketNames, String sourceId, HttpServletResponse response, boolean restoreFlag,
      MailAttachment mailAttachment);

  void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String fileName, String userId,
      BackupFile backupFileInstance, String taskCode, String sessionId);

  void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFileInstance, String code, String serverId);

  /**
   * Returns the content as a byte array and has no HttpServletResponse parameter, unlike
   * downloadFileFromCloudForPortalForAttachment.
   */
  byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String fileName, String userId,
      BackUpImage backUpImage, List<String> bucketNames, String sourceId, boolean restoreFlag,
      MailAttachment mailAttachment);

  /**
   * Differs from inPlaceRestoreForOndriveFromCloud only by the added FileInfo argument.
   */
  void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFileInstance, FileInfo fileInfoInstance, String code, String serverId);

  void inPlaceRestoreForContactFromCloud(Cloud cloud, String fileName, String userId, BackupFile backupFileInstance,String taskCode, String sessionId);

  /**
   * Same parameters as inPlaceRestoreForContactFromCloud, plus folderFlag.
   */
  void inPlaceRestoreForTasksFromCloud(Cloud cloud, String fileName, String userId, BackupFile backupFileInstance,String taskCode, String sessionId, boolean folderFlag);

}
