package com.pg.domain;

/** getfSPath/setfSPath are the names the callers use; getFSPath/setFSPath expose the same field to the MongoDB POJO codec, which skips accessors whose fourth letter is lower case. */
public class ChunkFile {

	private String fileName;
	private String cloudStoragePath;
	private String fSPath;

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

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getFSPath() {
		return fSPath;
	}

	public void setFSPath(String fSPath) {
		this.fSPath = fSPath;
	}

}
