/*
 * Holds one cloud: an ObjectId id and a numeric cloudId, a name, lists of CloudCredentials and
 * CloudCustomisableDetails, a graphApiEnabled int and a folder name. The two list fields get
 * null-safe setters.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class Cloud {

	private ObjectId id;
	private int cloudId;
	private String cloudName;
	/**
	 * Both lists start empty, and their setters turn null into a new empty list, so the getters
	 * never return null for them. A non-null list passed in is kept by reference, not copied.
	 */
	private List<CloudCredentials> cloudCredentials = new ArrayList<CloudCredentials>();
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<CloudCustomisableDetails>();
	/**
	 * graphApiEnabled is an int, not a boolean. It starts at 0 and accepts any value, and nothing
	 * here limits it to 0 or 1.
	 */
	private int graphApiEnabled;
	private String odbFolderName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<CloudCredentials> cloudCredentials) {
		this.cloudCredentials = cloudCredentials == null ? new ArrayList<CloudCredentials>() : cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails == null ? new ArrayList<CloudCustomisableDetails>() : cloudCustomisableDetails;
	}

	public int getGraphApiEnabled() {
		return graphApiEnabled;
	}

	public void setGraphApiEnabled(int graphApiEnabled) {
		this.graphApiEnabled = graphApiEnabled;
	}

	public String getOdbFolderName() {
		return odbFolderName;
	}

	public void setOdbFolderName(String odbFolderName) {
		this.odbFolderName = odbFolderName;
	}
}
