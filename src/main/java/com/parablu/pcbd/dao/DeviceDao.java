/*
 * Contract for listing every Device stored under a user name.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Device;

import java.util.List;

public interface DeviceDao {

	List<Device> getAllDeviceByUserName(int cloudId, String userName);

}
