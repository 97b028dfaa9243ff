/*
 * Mutable record of one mail backup batch: the device, user and office policy it belongs to, the
 * backup id it points at, whether it covers a folder, and who asked for the restore. Its status is
 * a free String. The nested STATUS enum lists STARTED and COMPLETED, but nothing in the class ties
 * the field to those values, so callers must store matching names themselves.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class MailBackupBatch {

	private ObjectId id;
	private String status;
	private String deviceUUID;
	private String backupId;
	private boolean folder;
	private String userName;
	private String officePolicyName;
	private String restoreByUserName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public enum STATUS {
		STARTED, COMPLETED
	}

}
