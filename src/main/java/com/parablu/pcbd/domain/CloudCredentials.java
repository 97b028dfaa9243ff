/*
 * Holds storage connection details: cloud name, provider, container, identity, credential and
 * endpoint URL. BackupPolicy holds one of these by reference and Cloud keeps a list of them. The
 * credential string is stored and returned as given, with no masking or encoding here.
 */
package com.parablu.pcbd.domain;

public class CloudCredentials {

	private String cloudName;
	private String provider;
	private String containerName;
	private String identity;
	private String credential;
	private String endPointUrl;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}

}
