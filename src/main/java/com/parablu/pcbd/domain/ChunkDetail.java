/*
 * Holds one chunk: its encoded name, an md5 string, the owning user, device and login id, and
 * where it sits in cloud storage as chunk name, storage path and container. Every accessor copies
 * values in and out with no checks or derivation, so each field is null until set.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class ChunkDetail {

	private ObjectId id;
	private String encodedName;
	/**
	 * md5 is kept as a string. Nothing here checks its format or recomputes it from the chunk
	 * content.
	 */
	private String md5;
	private String odbLoginId;
	private String deviceUUID;
	private String cloudChunkName;
	private String cloudStoragePath;
	private String containerName;
	private String userName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
