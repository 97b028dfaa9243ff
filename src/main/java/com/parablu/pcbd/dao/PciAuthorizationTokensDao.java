/*
 * Contract for reading the MSGTokens document for a cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.MSGTokens;

public interface PciAuthorizationTokensDao {

	MSGTokens getMSGTokens(int cloudId);

}
