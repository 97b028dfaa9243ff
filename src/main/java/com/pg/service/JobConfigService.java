/*
 * Contract returning a string-to-string job configuration for one server within a cloud.
 */
package com.pg.service;

import java.util.Map;

public interface JobConfigService {

	Map<String, String> getJobConfigByServerName(int cloudId, String serverName);

}
