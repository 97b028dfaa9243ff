/*
 * Finds a Components document by componentName and writes its noOfThreadsUsed property.
 */
package com.parablu.pcbd.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import com.mongodb.client.model.Updates;
import com.parablu.pcbd.dao.ComponentDao;
import com.parablu.pcbd.domain.Components;

public class ComponentDaoImpl extends BaseDao implements ComponentDao {

	@Override
	public Components getComponents(String componentName, int cloudId) {
		return collection(Components.class).find(eq("componentName", componentName)).first();
	}

	@Override
	public void updateComponentProperties(String gatewayName, int cloudId, long noOfThreadsUsed) {
		// The dotted path sets one key inside the componentsProperties map. The value is stored as
		// a string to fit Map<String,String>, so 8 becomes "8". No upsert is used, so an unknown
		// name changes nothing.
		collection(Components.class).updateOne(eq("componentName", gatewayName),
				Updates.set("componentsProperties.noOfThreadsUsed", String.valueOf(noOfThreadsUsed)));
	}
}
