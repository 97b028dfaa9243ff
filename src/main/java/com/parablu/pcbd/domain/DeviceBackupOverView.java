/*
 * Per-device document whose four long totals BackupOverViewDaoImpl raises with $inc, matching on
 * deviceUUID.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	private ObjectId id;
	private String deviceUUID;
	/**
	 * The totals are primitive longs, so a total missing from a stored document reads as 0. A
	 * document created by upsert holds only the totals incremented so far, and the others read as
	 * 0 too.
	 */
	private long sizePG;
	private long sizeCloud;
	private long latestVersionSize;
	private long pgCompressedSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getSizePG() {
		return sizePG;
	}

	public void setSizePG(long sizePG) {
		this.sizePG = sizePG;
	}

	public long getSizeCloud() {
		return sizeCloud;
	}

	public void setSizeCloud(long sizeCloud) {
		this.sizeCloud = sizeCloud;
	}

	public long getLatestVersionSize() {
		return latestVersionSize;
	}

	public void setLatestVersionSize(long latestVersionSize) {
		this.latestVersionSize = latestVersionSize;
	}

	public long getPgCompressedSize() {
		return pgCompressedSize;
	}

	public void setPgCompressedSize(long pgCompressedSize) {
		this.pgCompressedSize = pgCompressedSize;
	}
}
