/*
 * Contract for reading the CloudProperties document for a cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.CloudProperties;

public interface CloudDao {

	CloudProperties getCloudProperties(int cloudId);

}
