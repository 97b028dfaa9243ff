package com.parablu.pcbd.domain;

/** Storage type of a PciAuthorizationTokens document; only getName() is used. */
public class CloudStorageType {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
