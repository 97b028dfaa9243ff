package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.domain.MSGTokens;

public class PciAuthorizationTokensDaoImpl extends BaseDao implements PciAuthorizationTokensDao {

	/** The cloud-wide Graph application tokens: one document for the one cloud. */
	@Override
	public MSGTokens getMSGTokens(int cloudId) {
		return collection(MSGTokens.class).find().first();
	}
}
