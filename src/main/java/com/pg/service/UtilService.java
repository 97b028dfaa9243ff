/*
 * Contract for reads and writes against per-cloud records: cloud, device, user, backup and mail
 * batches, restore events and progress, and audits. It also covers encryption keys, access tokens,
 * user storage status, and a blocked-user list keyed by user name and local host. Every method
 * except updatePciAuthorizationToken takes the cloud id first.
 */
package com.pg.service;

import com.parablu.paracloud.element.RestoreEventsElement;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.MailBackupBatch;
import com.parablu.pcbd.domain.RestoreProgressEvents;
import com.parablu.pcbd.domain.User;
import com.pg.element.PciAuthorizationTokenElement;

public interface UtilService {

	Cloud getCloud(int cloudId);

	Device getDeviceForUUID(int cloudId, String deviceUUID);

	RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName);

	RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName);

	BackupBatch getBackupBatchById(int cloudId, String batchId);

	User getUserInfoByName(int cloudId, String userName);

	MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);

	void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub);

	void saveAudit(int cloudId, AuditHistory auditHistory);

	String getEncryptionKey(int cloudId, String type);

	String getAccessTokenForODBBackup(int cloudId);

	void updateUserBackupTargetStatus(int cloudId, String userName, int errorCode);

	void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync);

	void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName);

	void deleteBlackListUserByUserName(int cloudId, String userName);

	BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost);

	void saveBlackListUser(int cloudId, BlackListUser blackListUser);

	/**
	 * responseCode is passed as a string here, while updateUserBackupTargetStatus takes its error
	 * code as an int.
	 */
	void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode);

}
