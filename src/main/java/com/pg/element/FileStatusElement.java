/*
 * Mutable result of an upload attempt and a delete attempt. It holds a success flag and an int
 * code for each, whether the chunk already existed, and the encoded file name, ODB login id and
 * cloud storage path involved. It only stores values, and nothing here links a code to its flag.
 */
package com.pg.element;

public class FileStatusElement {

	/**
	 * Booleans start false and codes start 0, so an element never filled in reads as failed with
	 * code 0.
	 */
	private boolean uploadStatus;
	private boolean deleteStatus;
	private boolean chunkAlreadyExist;
	private int uploadStatuscode;
	private int deleteStatuscode;
	private String encodedFileName;
	private String odbLoginId;
	private String cloudStoragePath;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}

	public boolean isChunkAlreadyExist() {
		return chunkAlreadyExist;
	}

	public void setChunkAlreadyExist(boolean chunkAlreadyExist) {
		this.chunkAlreadyExist = chunkAlreadyExist;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}

	public int getDeleteStatuscode() {
		return deleteStatuscode;
	}

	public void setDeleteStatuscode(int deleteStatuscode) {
		this.deleteStatuscode = deleteStatuscode;
	}

	public String getEncodedFileName() {
		return encodedFileName;
	}

	public void setEncodedFileName(String encodedFileName) {
		this.encodedFileName = encodedFileName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

}
