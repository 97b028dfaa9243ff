/*
 * MongoDB reads of mini clouds and sync files, returning a list or the newest single match.
 */
package com.pg.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import java.util.ArrayList;
import java.util.List;

import com.mongodb.client.model.Sorts;
import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.MiniCloud;
import com.parablu.pcbd.domain.SyncFile;
import com.pg.dao.SyncFileDao;

public class SyncFileDaoImpl extends BaseDao implements SyncFileDao {

	@Override
	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		// Returns every MiniCloud document unfiltered, or an empty list.
		return collection(MiniCloud.class).find().into(new ArrayList<MiniCloud>());
	}

	@Override
	public BackupFile getLastSyncFile(int cloudId, String cloudName, String userName) {
		// Sorted by timestamp descending, so first gives the newest; the result is null when the
		// user has none.
		return collection(SyncFile.class).find(eq("userName", userName)).sort(Sorts.descending("timestamp")).first();
	}
}
