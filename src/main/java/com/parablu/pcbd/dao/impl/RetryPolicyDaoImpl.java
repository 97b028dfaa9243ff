/*
 * Stores and looks up RetryPolicyTable documents keyed by policyName.
 */
package com.parablu.pcbd.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import com.mongodb.client.model.ReplaceOptions;
import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;

public class RetryPolicyDaoImpl extends BaseDao implements RetryPolicyDao {

	@Override
	public RetryPolicyTable getRetryPolicy(int cloudId, String policyName) {
		return collection(RetryPolicyTable.class).find(eq("policyName", policyName)).first();
	}

	@Override
	public void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicyTable) {
		// Replaces the whole stored document with that policyName, so any fields the argument
		// lacks are dropped. With upsert, the argument is inserted when no document has that name.
		collection(RetryPolicyTable.class).replaceOne(eq("policyName", retryPolicyTable.getPolicyName()),
				retryPolicyTable, new ReplaceOptions().upsert(true));
	}
}
