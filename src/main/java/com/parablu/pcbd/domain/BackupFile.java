/*
 * Holds one backed-up file or folder on a user's device: its name, path, folder flag, timestamp
 * and the list of ChunkFile entries that make it up.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	private ObjectId id;
	private String userName;
	private String deviceUUID;
	private String fileName;
	private String filePath;
	private boolean folder;
	private long timestamp;
	/**
	 * The list starts empty, so a new record can take chunks without a null check. setChunkFiles
	 * replaces the list and accepts null. The getter returns the live list, so adding to it
	 * changes this record.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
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

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
