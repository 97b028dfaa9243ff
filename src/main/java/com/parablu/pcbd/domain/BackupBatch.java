/*
 * Mutable pair of an ObjectId id and a jobType string, both null until set.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupBatch {

	private ObjectId id;
	private String jobType;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

}
