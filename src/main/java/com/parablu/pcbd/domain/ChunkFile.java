/*
 * One entry in BackupFile.chunkFiles, giving a chunk's file name, cloud storage path and upload
 * time. It has no id field of its own.
 */
package com.parablu.pcbd.domain;

public class ChunkFile {

	private String fileName;
	private String cloudStoragePath;
	private long uploadedTimeStamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}

}
