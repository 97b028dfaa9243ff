/*
 * Declares per-user upload bookkeeping. It covers saving, reading, updating and deleting FileInfo
 * and BackupFile records keyed by user, device, backup set and file name, and sending files to a
 * Cloud under a Guava RateLimiter. It also moves failed files into other queues and tracks
 * content-chunk files by an integer status. Policy, event-hub and version lookups are exposed too.
 * Most records are scoped by the userId and deviceId pair, with ObjectId used for re-backup and
 * temp entries.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface UploadService {

	/**
	 * Returns a boolean; saveFileInfoForSync and saveFileInfoForODB take the same FileInfo plus
	 * sync or drive-specific arguments.
	 */
	boolean saveFileInfo(final String userId, final String deviceId, FileInfo fileInfo);
	/**
	 * This method will return the BackupFile corresponds to userId, devideId, backupSetId and filePath
	 * @param userId
	 * @param deviceId
	 * @param backupSetId
	 * @param fileName 
	 * @return
	 */
	BackupFile getBackupFile(String userId, String deviceId, String backupSetId, final String fileName);
	
	/**
	 * This method will delete the BackupFile corresponds to userId, devideId, storageSetId and filePath
	 * @param userId
	 * @param deviceId
	 * @param storageSetId
	 * @param fileName 
	 */
	void deleteBackupFile(String userId, String deviceId, String storageSetId, final String fileName);
	
	public String getOneDriveAccessToken(PciAuthorizationTokenElement accToken);
	
	/**
	 * getFileInfo and getBackupFileInfo share one parameter list, so the method name alone decides
	 * which is used.
	 */
	FileInfo getFileInfo(final String userId, final String deviceId, String backupSetId,
                              final String fileName);

	FileInfo getBackupFileInfo(final String userId, final String deviceId, String backupSetId,
			final String fileName);
	
	boolean saveFileInfoForSync(final String userId, final String deviceId, FileInfo fileInfo);
	
	void deleteUploadedFiles(FileInfo fileInfo, String userId);
	
	/**
	 * The RateLimiter comes from the caller, so one limiter can pace uploads across several calls;
	 * status comes back as a FileStatusElement.
	 */
	FileStatusElement uploadAllFilesToCloud(String pgUserID, 
			FileInfo fileInfoObj, Cloud cloud, RateLimiter rateLimiter);
	
	public FileInfo getFileFromPG(String userId, String fileName, String deviceId, boolean isEncrypted);
	
	void updateFileInfo(final String userId, String currentFileInBlobName, FileInfo currentFileInfo);

	/**
	 * Besides the user and the FileInfo, multiCopyEnabled is the only input.
	 */
	void moveFailedFilesToBkpQueue(final String userId, FileInfo fileInfoObj, boolean multiCopyEnabled);
	
	boolean restoreQueue(FileInfo fileInfoObj, Cloud cloud);
	
	boolean deleteFileInfoFromReBackup(String userId, ObjectId fileId);

	public List<FileInfo> getFilesForUpload(String deviceId);

	/**
	 * Keyed by a single string that the parameter name says joins the device id and a name.
	 */
	public List<FileInfo> getFaileFilesForReUpload(String deviceIdPlusName);

	void restoreFailedFiles(FileInfo fileInfo, Cloud cloud);

	void removeSyncFile(int orgId, String userId, String deviceId);

	void removeBackupFile(int orgId, String userId, String deviceId);
	/**
	 * Takes a map of chunk files keyed by string, together with the FileInfo they belong to.
	 */
	public void updateUploadedChunks(String userId,
			Map<String, ChunkFile> uploadedChunks, FileInfo fileInfo);
	
	/**
	 * driveId and the hasOD flag supplement the FileInfo; removeFileInfoForAlreadyExists and the
	 * move-and-delete methods below take the same hasOD flag.
	 */
	boolean saveFileInfoForODB(String userId, String deviceId, FileInfo fileInfo, String driveId, boolean hasOD);
	
	void removeFileInfoForAlreadyExists(String userId, boolean hasOD);

	void removeBackupFromTempDb(Cloud cloud, ObjectId fileId);

	void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

	/**
	 * Looks up by ObjectId plus a Device object; saveImageToBackUp writes a BackUpImage for the
	 * same org and Device.
	 */
	BackUpImage getBkpFileByIdAndDevice(int orgId, ObjectId fileId,
			Device device);

	void saveImageToBackUp(int orgId, BackUpImage backUpFileRe, Device device);

	boolean restoreOneFileForBlackListUser(String deviceId, Cloud cloud);
	/**
	 * 
	 * @param cloud
	 * @param log
	 * @return
	 */
	StringBuilder checkOdbFolders(Cloud cloud, StringBuilder log);

	/**
	 * @param tenantID
	 * @param userName
	 * @return
	 */
	BackupPolicy getBackupPolicyForUser(int tenantID, String userName);

	OfficeBackupPolicy getOfficeBackupPolicyForUser(int tenantId, String userName);

	List<EventHub> getEventHubForDeviceUUID(int tenantID, String devId);

	/**
	 * Versions are looked up by object id, device UUID and the Device object together.
	 */
	List<BackUpImage> getVersions(int tenantId, String userId, String objectId, String devUUID, Device device);
	
	/**
	 * isEncryptionEnabled is given on each save, not stored on the interface.
	 */
	boolean saveContentChunkFileInfo(String userId, String deviceId, ContentChunkFile contentChunkFile, boolean isEncryptionEnabled);
	
	/**
	 * status is an int code chosen by the caller; updateStatusOfContentChnkFile also receives the
	 * list of chunk files not yet backed up and the backup set id.
	 */
	List<ContentChunkFile> getFilesForContentChnkStatus(String userId, String deviceId, int status);
	
	void updateStatusOfContentChnkFile(String userID, ContentChunkFile contentChunkFile, String devideId, List<ContentChunkFile> notBackedupContentChunkFiles, String backupSetId);
	
	void removeContentChunkTableFromMongo(String userID, String deviceId);
	
	ContentChunkFile getContentChunkFileInfo(String userId, String deviceId, String objectId);
	
	boolean removeContentChunkFileByName(String userId, String deviceId, String objectId);
	
	boolean removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String userId, String deviceId);

	/**
	 * Takes only a SHA-256 hash string, with no user or device argument to narrow the match.
	 */
	void deleteTablenChunkEntriesIfExistsWithSameHash(String sha256hash);

	boolean isCollExists(String customQueryCollName);

	/**
	 * Takes the same collection name that isCollExists checks; both return booleans.
	 */
	boolean moveChunkDetailFromTempColl(String customQueryCollName);
	
    /**
     * This method and moveFailedFilesToDiffQueueAndDeleteInLocal take a purge user name and a
     * hasOD flag in place of multiCopyEnabled.
     */
    void moveFailedFilesToBkpQueueAndDeleteInLocal(String purgeUserName, FileInfo fileInfo, boolean hasOD);
    
    void moveFailedFilesToDiffQueueAndDeleteInLocal(String purgeUserName, FileInfo fileInfo, boolean hasOD);
    
    /**
     * addFailedFiles and getFailedFiles share the deviceIdPlusVersionId key, so both calls need
     * the same string to see the same entries.
     */
    void addFailedFiles(DriveFileInfo failedFileInfo, String deviceIdPlusVersionId);

    List<DriveFileInfo> getFailedFiles(String deviceIdPlusVersionId);
}
