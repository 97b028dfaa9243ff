/*
 * Mutable backup file record holding a String id, an ObjectId backupId, the owning device and
 * user, the file name and path, and its list of ChunkFile entries.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	private String id;
	private ObjectId backupId;
	private String deviceUUID;
	private String userName;
	private String fileName;
	private String filePath;
	/**
	 * Starts as an empty list, so getChunkFiles is non-null unless setChunkFiles is given null.
	 * The getter returns this list itself, so changes to it change the record.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
