/*
 * Contract for reading a component's settings and a cloud's properties by cloud id, and for
 * recording a gateway's thread use.
 */
package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;

public interface ComponentSettingService {

	Components getComponents(String componentName, int cloudId);

	CloudPropertyElement getCloudPropertyElement(int cloudId);

	void updateComponentProperties(String gatewayName, int cloudId, long noOfThreadsUsed);

}
