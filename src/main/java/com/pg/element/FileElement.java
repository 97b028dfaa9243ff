/*
 * Flags an entry as a folder or a device and carries its backup id as a String.
 */
package com.pg.element;

public class FileElement {

	private boolean folder;
	private boolean device;
	/**
	 * BackupFileDaoImpl.getBackupFile gives null for a backup id that is not a valid ObjectId
	 * string.
	 */
	private String backupId;

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

}
