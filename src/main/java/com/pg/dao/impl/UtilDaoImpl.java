/*
 * MongoDB access through BaseDao.collection for users, backup policies, authorization tokens,
 * devices, backup files and encryption keys. Users are keyed by userName for saving and for most
 * lookups. Token documents are split between per-user entries and the one with no userName. Single
 * lookups return the first match or null, and lists are empty when nothing matches.
 */
package com.pg.dao.impl;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.lte;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;
import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;

public class UtilDaoImpl extends BaseDao implements UtilDao {

	@Override
	public User getUserForName(int cloudId, String userName) {
		return collection(User.class).find(eq("userName", userName)).first();
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return collection(BackupPolicy.class).find(eq("policyName", policyName)).first();
	}

	@Override
	public void saveUser(int cloudId, User user) {
		// Replaces the whole stored document matched by userName, or inserts one when none
		// matches; any field not on the passed object is not kept.
		collection(User.class).replaceOne(eq("userName", user.getUserName()), user, new ReplaceOptions().upsert(true));
	}

	@Override
	public void updateBkpTargetStatus(int cloudId, String userName) {
		// Sets only backupTargetAssigned, on the first match; a missing user changes nothing.
		collection(User.class).updateOne(eq("userName", userName), Updates.set("backupTargetAssigned", true));
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		return collection(PciAuthorizationTokens.class).find(eq("userName", userName)).first();
	}

	/** The cloud-level (service account) tokens: the document that names no user. */
	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId) {
		return collection(PciAuthorizationTokens.class).find(eq("userName", null)).first();
	}

	@Override
	public User getUserInfo(int cloudId, String userName, String userId) {
		// new ObjectId throws IllegalArgumentException when userId is not a valid id, so unlike
		// BackupFileDaoImpl.getBackupFile, bad input does not give null here.
		return collection(User.class).find(eq("_id", new ObjectId(userId))).first();
	}

	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		return collection(BackupFile.class).find(eq("userName", userName)).sort(Sorts.descending("timestamp")).first();
	}

	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String userName) {
		return collection(Device.class).find(eq("userName", userName)).into(new ArrayList<Device>());
	}

	@Override
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String type) {
		// Picks the newest key dated at or before timeStamp. With keys at 100, 200 and 300, a
		// timeStamp of 250 gives the 200 key, 300 gives the 300 key, and 50 gives null.
		return collection(EncryptionKey.class).find(lte("timestamp", timeStamp)).sort(Sorts.descending("timestamp"))
				.first();
	}
}
