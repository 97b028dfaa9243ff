/*
 * Reads and writes the MongoDB collections for clouds, devices, restore events, backup and mail
 * batches, audits, encryption keys, users and authorization tokens, using BaseDao's typed
 * collection helper. User lookup and blacklist operations are forwarded to their DAOs unchanged.
 * Lookups return the first matching document or null. Where several may match, a descending
 * timestamp sort makes the result the newest one. The class keeps no state beyond its injected
 * DAOs.
 */
package com.pg.service.impl;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;

import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;
import com.parablu.paracloud.element.RestoreEventsElement;
import com.parablu.pcbd.dao.BlackListUserDao;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.MSGTokens;
import com.parablu.pcbd.domain.MailBackupBatch;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.RestoreProgressEvents;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.UtilService;

public class UtilServiceImpl extends BaseDao implements UtilService {

	@Autowired
	private UtilDao utilDao;

	@Autowired
	private BlackListUserDao blackListUserDao;

	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	@Override
	public Cloud getCloud(int cloudId) {
		// This returns the first cloud with that cloudId, or null.
		return collection(Cloud.class).find(eq("cloudId", cloudId)).first();
	}

	@Override
	public Device getDeviceForUUID(int cloudId, String deviceUUID) {
		return collection(Device.class).find(eq("deviceUUID", deviceUUID)).first();
	}

	/**
	 * A restore event waits in its collection until the device takes it. One still waiting for the device is
	 * returned; otherwise the new one is stored and null returned.
	 */
	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String userName) {
		// The match is on actionOnDeviceUUID alone, so any stored event for the device blocks a
		// new one, whatever its other fields.
		RestoreEventsElement pending = collection(RestoreEventsElement.class)
				.find(eq("actionOnDeviceUUID", restoreEventsElement.getActionOnDeviceUUID())).first();
		if (pending == null)
			collection(RestoreEventsElement.class).insertOne(restoreEventsElement);
		return pending;
	}

	@Override
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName) {
		// The descending timestamp sort makes this the device's latest progress event.
		return collection(RestoreProgressEvents.class).find(eq("deviceUUID", deviceUUID))
				.sort(Sorts.descending("timestamp")).first();
	}

	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		// An id that is not a valid ObjectId yields null instead of the IllegalArgumentException
		// that new ObjectId would throw.
		if (!ObjectId.isValid(batchId))
			return null;
		return collection(BackupBatch.class).find(eq("_id", new ObjectId(batchId))).first();
	}

	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		return utilDao.getUserForName(cloudId, userName);
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		// Only a batch in STARTED status counts, and the status is matched as the enum's name
		// string.
		return collection(MailBackupBatch.class)
				.find(and(eq("deviceUUID", deviceUUID), eq("status", MailBackupBatch.STATUS.STARTED.name()))).first();
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub) {
		// These are two separate inserts; if the second fails, the batch stays stored without its
		// event.
		collection(MailBackupBatch.class).insertOne(mailBackupBatch);
		collection(EventHub.class).insertOne(eventHub);
	}

	@Override
	public void saveAudit(int cloudId, AuditHistory auditHistory) {
		collection(AuditHistory.class).insertOne(auditHistory);
	}

	@Override
	public String getEncryptionKey(int cloudId, String type) {
		// The newest key of the given type wins, and only its salt key is returned.
		EncryptionKey key = collection(EncryptionKey.class).find(eq("type", type)).sort(Sorts.descending("timestamp"))
				.first();
		return key == null ? null : key.getSaltKey();
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloudId);
		// This returns null when no token record exists for the cloud.
		return msgTokens == null ? null : msgTokens.getAccessToken();
	}

	@Override
	public void updateUserBackupTargetStatus(int cloudId, String userName, int errorCode) {
		// Both fields are set in one update on the user matched by name; when no user matches,
		// nothing changes.
		collection(User.class).updateOne(eq("userName", userName), Updates.combine(
				Updates.set("backupTargetAssigned", false), Updates.set("backupTargetErrorCode", errorCode)));
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		// isSync picks which storage path field is overwritten; the other field is left as it was.
		collection(User.class).updateOne(eq("userName", userName),
				Updates.set(isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath", path));
	}

	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName) {
		// Both tokens are replaced in one update, so the stored access and refresh tokens stay a
		// matching pair after Office365UploadServiceImpl refreshes them.
		collection(PciAuthorizationTokens.class).updateOne(eq("userName", userName),
				Updates.combine(Updates.set("accessToken", pciAuthorizationTokenElement.getAccessToken()),
						Updates.set("refreshToken", pciAuthorizationTokenElement.getRefreshToken())));
	}

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		blackListUserDao.deleteBlackListUserByUserName(cloudId, userName);
	}

	@Override
	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost) {
		// The local host is passed along with the name to the DAO's lookup.
		return blackListUserDao.getBlackListUserbyName(cloudId, userName, localHost);
	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {
		blackListUserDao.saveBlackListUser(cloudId, blackListUser);
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode) {
		blackListUserDao.updateBlackListUserWithCode(cloudId, userName, localHost, responseCode);
	}
}
