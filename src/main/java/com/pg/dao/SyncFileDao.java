/*
 * Lists mini clouds and finds a user's most recent sync file.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.MiniCloud;

import java.util.List;

public interface SyncFileDao {

	List<MiniCloud> getAllMiniClouds(int cloudId);

	BackupFile getLastSyncFile(int cloudId, String cloudName, String userName);

}
