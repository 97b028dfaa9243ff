/*
 * Contract for reading and saving RetryPolicyTable entries keyed by policy name.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.RetryPolicyTable;

public interface RetryPolicyDao {

	RetryPolicyTable getRetryPolicy(int cloudId, String policyName);

	void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicyTable);

}
