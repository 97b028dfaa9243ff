/*
 * Read-only lookups: a backup file by id, files and sync files under a folder path, and a chunk's
 * details by user and cloud chunk name.
 */
package com.pg.dao;

import java.util.List;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.SyncFile;

public interface BackupFileDao {

	BackupFile getBackupFile(String backupId);

	List<BackupFile> getFilesUnderFolder(String deviceUUID, String folderPath);

	List<SyncFile> getSyncFilesUnderFolder(String userName, String folderPath);

	ChunkDetail getChunkDetail(String userName, String cloudChunkName);
}
