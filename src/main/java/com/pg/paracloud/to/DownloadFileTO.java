/*
 * Plain mutable bean that names a file by cloud, path, gateway, user, device, backup and
 * attachment identifiers. It also holds folder and sync flags and a free-text action type. It has
 * no logic: each getter returns what its setter stored, and unset fields stay null or false.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {

	private String cloudName;
	private String fileName;
	private String filePath;
	private String gatewayName;
	private String userName;
	/**
	 * Free text; nothing here restricts which action values are allowed.
	 */
	private String actionType;
	private boolean folder;
	private boolean sync;
	private String deviceUUID;
	private String backupID;
	private String attachmentId;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

}
