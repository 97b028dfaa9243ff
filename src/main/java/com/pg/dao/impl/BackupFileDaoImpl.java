/*
 * MongoDB queries over the BackupFile, SyncFile and ChunkDetail collections obtained through
 * BaseDao.collection. The two folder listings share the filter built by underFolder. They differ
 * only in the collection and in keying by deviceUUID or userName, and both sort newest first by
 * timestamp. Single lookups return the first match or null.
 */
package com.pg.dao.impl;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import com.mongodb.client.model.Sorts;
import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.SyncFile;
import com.pg.dao.BackupFileDao;

public class BackupFileDaoImpl extends BaseDao implements BackupFileDao {

	@Override
	public BackupFile getBackupFile(String backupId) {
		// ObjectId's constructor throws on a string that is not a valid id, so such input yields
		// null instead.
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		return collection(BackupFile.class).find(eq("_id", new ObjectId(backupId))).first();
	}

	/** The files (not folders) at any depth under folderPath, newest first. */
	@Override
	public List<BackupFile> getFilesUnderFolder(String deviceUUID, String folderPath) {
		return collection(BackupFile.class).find(and(eq("deviceUUID", deviceUUID), underFolder(folderPath)))
				.sort(Sorts.descending("timestamp")).into(new ArrayList<BackupFile>());
	}

	@Override
	public List<SyncFile> getSyncFilesUnderFolder(String userName, String folderPath) {
		return collection(SyncFile.class).find(and(eq("userName", userName), underFolder(folderPath)))
				.sort(Sorts.descending("timestamp")).into(new ArrayList<SyncFile>());
	}

	@Override
	public ChunkDetail getChunkDetail(String userName, String cloudChunkName) {
		return collection(ChunkDetail.class).find(and(eq("userName", userName), eq("cloudChunkName", cloudChunkName)))
				.first();
	}

	private Bson underFolder(String folderPath) {
		// Matches files, not folders, whose filePath equals folderPath or starts with folderPath
		// plus a slash; Pattern.quote keeps characters such as dots literal. For folderPath /docs
		// this matches /docs and /docs/a/b.txt but not /docs2/x, which a bare prefix would also
		// match.
		return and(eq("folder", false),
				or(eq("filePath", folderPath), regex("filePath", "^" + Pattern.quote(folderPath + "/"))));
	}
}
