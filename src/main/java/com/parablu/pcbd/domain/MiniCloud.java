/*
 * Mutable record pairing a mini cloud's ObjectId and name with its owner;
 * SyncFileDaoImpl.getAllMiniClouds returns every stored one.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class MiniCloud {

	private ObjectId id;
	private String miniCloudName;
	private String owner;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

}
