/*
 * Holds restore progress for one device: identifying strings such as the user, folder and current
 * folder path, plus counts and percentages for the whole restore and for the current folder. Every
 * counter is a long that starts at 0 and is stored exactly as given. No setter derives one value
 * from another, so the caller must compute and set each percentage and count.
 */
package com.parablu.paracloud.element;

public class RestoreProgressEventsElement {

	private String deviceUUID;
	private String folderName;
	private String userName;
	private String currentFolderPath;
	private String subject;
	private long restoredFiles;
	private long restoredFilesForFolder;
	/**
	 * Percentages hold whatever the caller sets. Nothing here keeps them between 0 and 100 or in
	 * step with the file counts. For example, restoring 25 of 100 files shows as 25 only if the
	 * caller sets 25.
	 */
	private long restoredPctForFolder;
	private long size;
	private long totalNoOfFilesForRestore;
	private long totalNoOfRestoreFilesForFolder;
	/**
	 * This is the whole-restore counterpart of restoredPctForFolder. It is set on its own, like
	 * restoredFiles and totalNoOfFilesForRestore, and is never computed from them.
	 */
	private long totalRestorePct;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCurrentFolderPath() {
		return currentFolderPath;
	}

	public void setCurrentFolderPath(String currentFolderPath) {
		this.currentFolderPath = currentFolderPath;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public long getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(long restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public long getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(long restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public long getRestoredPctForFolder() {
		return restoredPctForFolder;
	}

	public void setRestoredPctForFolder(long restoredPctForFolder) {
		this.restoredPctForFolder = restoredPctForFolder;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(long totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public long getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(long totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public long getTotalRestorePct() {
		return totalRestorePct;
	}

	public void setTotalRestorePct(long totalRestorePct) {
		this.totalRestorePct = totalRestorePct;
	}

}
