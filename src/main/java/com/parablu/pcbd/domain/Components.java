/*
 * Document class that ComponentDaoImpl finds by componentName. Its properties map holds string
 * values, such as noOfThreadsUsed.
 */
package com.parablu.pcbd.domain;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class Components {

	private ObjectId id;
	private String componentName;
	/**
	 * The map starts empty, and the setter turns null into a new empty map, so the getter never
	 * returns null. A non-null map passed in is kept by reference.
	 */
	private Map<String, String> componentsProperties = new HashMap<String, String>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Map<String, String> getComponentsProperties() {
		return componentsProperties;
	}

	public void setComponentsProperties(Map<String, String> componentsProperties) {
		this.componentsProperties = componentsProperties == null ? new HashMap<String, String>() : componentsProperties;
	}

}
