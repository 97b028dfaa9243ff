package com.pg.dao;

import java.util.List;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;

public interface BackupFileDao {

	BackupFile getBackupFile(String backupId);

	List<BackupFile> getFilesUnderFolder(String deviceUUID, String folderPath);

	ChunkDetail getChunkDetail(String userName, String cloudChunkName);
}
