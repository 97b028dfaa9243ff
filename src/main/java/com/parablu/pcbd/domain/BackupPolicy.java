/*
 * Names a policy and holds one CloudCredentials object by reference. The getter returns that same
 * object, so changes made through it affect this policy.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupPolicy {

	private ObjectId id;
	private String policyName;
	private CloudCredentials cloudCredentials;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

}
