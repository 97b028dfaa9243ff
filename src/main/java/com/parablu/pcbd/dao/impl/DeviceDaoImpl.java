/*
 * Lists devices by matching on userName only.
 */
package com.parablu.pcbd.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import java.util.ArrayList;
import java.util.List;

import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.domain.Device;

public class DeviceDaoImpl extends BaseDao implements DeviceDao {

	@Override
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		// Collects all matches into a new list. The list is empty, not null, when the user has no
		// devices.
		return collection(Device.class).find(eq("userName", userName)).into(new ArrayList<Device>());
	}
}
