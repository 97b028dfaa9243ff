/*
 * Document class that BlackListUserDaoImpl reads and writes. The DAO matches on userName and
 * localHost and updates responseCode on its own.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BlackListUser {

	private ObjectId id;
	private String userName;
	private String localHost;
	private String responseCode;
	/**
	 * waitTime is a long that starts at 0. It is stored only when a whole object is saved, because
	 * updateBlackListUserWithCode changes nothing but responseCode.
	 */
	private long waitTime;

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

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

}
