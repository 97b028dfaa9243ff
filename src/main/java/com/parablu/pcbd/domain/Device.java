/*
 * Document class pairing a device UUID with the userName that DeviceDaoImpl filters on to list a
 * user's devices.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	private ObjectId id;
	private String deviceUUID;
	private String userName;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
