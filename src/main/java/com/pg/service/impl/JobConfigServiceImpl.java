/*
 * Returns the config map of the first JobConfig document whose serverName matches, or null when
 * none does, querying through BaseDao's collection helper.
 */
package com.pg.service.impl;

import static com.mongodb.client.model.Filters.eq;

import java.util.Map;

import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.JobConfig;
import com.pg.service.JobConfigService;

public class JobConfigServiceImpl extends BaseDao implements JobConfigService {

	@Override
	public Map<String, String> getJobConfigByServerName(int cloudId, String serverName) {
		JobConfig jobConfig = collection(JobConfig.class).find(eq("serverName", serverName)).first();
		return jobConfig == null ? null : jobConfig.getConfig();
	}
}
