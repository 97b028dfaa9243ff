/*
 * Holds one audited action: what was done, which user did it, the objects it acted on and used, a
 * numeric action type and a long timestamp. Every accessor stores and returns its value unchanged,
 * with no checks.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class AuditHistory {

	/**
	 * The id is null until it is set or assigned when the record is stored.
	 */
	private ObjectId id;
	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private String actionUsingObject;
	/**
	 * actionType is a plain int that starts at 0. Nothing here maps its values to the action
	 * string, so an unset record reads 0.
	 */
	private int actionType;
	private long timestamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public String getActionOnObject() {
		return actionOnObject;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public String getActionUsingObject() {
		return actionUsingObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
