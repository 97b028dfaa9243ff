/*
 * Reads and writes BlackListUser documents by userName, or by userName and localHost together.
 * cloudId plays no part in any filter here.
 */
package com.parablu.pcbd.dao.impl;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.mongodb.client.model.Updates;
import com.parablu.pcbd.dao.BlackListUserDao;
import com.parablu.pcbd.domain.BlackListUser;

public class BlackListUserDaoImpl extends BaseDao implements BlackListUserDao {

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		// Removes every entry for this user on all hosts. It raises no error when there are none.
		collection(BlackListUser.class).deleteMany(eq("userName", userName));
	}

	@Override
	public BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost) {
		// Returns one matching entry, or null when there is none. If several match, which one
		// comes back depends on the server's order.
		return collection(BlackListUser.class).find(and(eq("userName", userName), eq("localHost", localHost))).first();
	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {
		collection(BlackListUser.class).insertOne(blackListUser);
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode) {
		// Sets responseCode on every entry that matches. No upsert is used, so nothing is inserted
		// when nothing matches.
		collection(BlackListUser.class).updateMany(and(eq("userName", userName), eq("localHost", localHost)),
				Updates.set("responseCode", responseCode));
	}
}
