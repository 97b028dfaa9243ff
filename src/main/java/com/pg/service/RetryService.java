/*
 * Loads and saves named retry settings per organisation, and turns a stored RetryPolicyTable into
 * a Failsafe RetryPolicy.
 */
package com.pg.service;

import com.parablu.pcbd.domain.RetryPolicyTable;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {


	RetryPolicyTable getRetryPolicyTable(int orgId, String retryPolicyName);

	void saveRetryPolicy(int organizationId, RetryPolicyTable retryPolicyTable);

	RetryPolicy valueOf(RetryPolicyTable retryPolicyTable);

}
