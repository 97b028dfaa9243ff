/*
 * Mutable stored user: login name and email, policyName and odbPolicyName, odbLoginId and
 * destOdbLoginId, cloud storage paths for sync and backup, and backup-target status. UtilDaoImpl
 * treats userName as the key: saveUser replaces or inserts the document matched by it, and most
 * lookups use it too. Only getUserInfo goes by the ObjectId id instead.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class User {

	private ObjectId id;
	private String userName;
	private String emailId;
	private String odbLoginId;
	/**
	 * UtilDaoImpl.getBackupPolicy resolves a BackupPolicy by this same policyName string.
	 */
	private String policyName;
	private String odbPolicyName;
	/**
	 * Starts false; UtilDaoImpl.updateBkpTargetStatus sets it to true in the stored document
	 * without touching any other field.
	 */
	private boolean backupTargetAssigned;
	/**
	 * An int that reads 0 until set; the class gives no meaning to particular codes.
	 */
	private int backupTargetErrorCode;
	private String migratedFolderName;
	/**
	 * A second ODB login id, stored separately from odbLoginId.
	 */
	private String destOdbLoginId;
	private String cloudSyncStoragePath;
	private String cloudBkpStoragePath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public int getBackupTargetErrorCode() {
		return backupTargetErrorCode;
	}

	public void setBackupTargetErrorCode(int backupTargetErrorCode) {
		this.backupTargetErrorCode = backupTargetErrorCode;
	}

	public String getMigratedFolderName() {
		return migratedFolderName;
	}

	public void setMigratedFolderName(String migratedFolderName) {
		this.migratedFolderName = migratedFolderName;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
		this.cloudSyncStoragePath = cloudSyncStoragePath;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
		this.cloudBkpStoragePath = cloudBkpStoragePath;
	}

}
