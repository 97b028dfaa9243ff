/*
 * Contract for reading a Components document by name and recording its thread count.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Components;

public interface ComponentDao {

	Components getComponents(String componentName, int cloudId);

	void updateComponentProperties(String gatewayName, int cloudId, long noOfThreadsUsed);

}
