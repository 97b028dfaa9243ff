/*
 * Holds an ObjectId id, a type string, a saltKey string and a long timestamp. Values are stored
 * and returned as given, with no encoding or validation.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EncryptionKey {

	private ObjectId id;
	private String type;
	private String saltKey;
	private long timestamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
