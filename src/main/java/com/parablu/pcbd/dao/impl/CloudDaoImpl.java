/*
 * Returns the first CloudProperties document, whatever cloudId is given, or null when the
 * collection is empty.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.domain.CloudProperties;

public class CloudDaoImpl extends BaseDao implements CloudDao {

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		return collection(CloudProperties.class).find().first();
	}
}
