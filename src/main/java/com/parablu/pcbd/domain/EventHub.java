/*
 * Holds one action: who took it, what it was, its status, the target user and device, and a
 * separate odStatus string.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EventHub {

	private ObjectId id;
	private String actionBy;
	private String action;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;
	private String odStatus;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	/**
	 * ODSTATUS has a single constant, RESTORE_STARTED. odStatus is a String, so storing the enum
	 * means passing ODSTATUS.RESTORE_STARTED.name() or another string, and nothing ties the field
	 * to the enum's values.
	 */
	public enum ODSTATUS {
		RESTORE_STARTED
	}

}
