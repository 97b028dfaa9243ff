/*
 * Holds a server name and a string-to-string config map. The map starts null and is kept by
 * reference, so getConfig may return null and changes to the returned map affect this record.
 */
package com.parablu.pcbd.domain;

import java.util.Map;

import org.bson.types.ObjectId;

public class JobConfig {

	private ObjectId id;
	private String serverName;
	private Map<String, String> config;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
}
