/*
 * Contract for saving, finding, deleting and tagging blacklist entries keyed by user name and
 * local host. Each call takes a cloudId.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.BlackListUser;

public interface BlackListUserDao {

	void deleteBlackListUserByUserName(int cloudId, String userName);

	BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost);

	void saveBlackListUser(int cloudId, BlackListUser blackListUser);

	void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode);

}
