/*
 * Reads the ODB folder name, refreshes OAuth tokens, stores refreshed service account tokens,
 * checks over HTTP whether a folder exists, and fetches MSG tokens either as stored documents or
 * as token elements.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.MSGTokens;
import com.pg.element.PciAuthorizationTokenElement;

public interface Office365Dao {

	String getOdbFolderName(int cloudId);

	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement token);

	void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken);

	boolean isFolderExists(String folderUrl, String accessToken);

	PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userNameOrAccountId);

	MSGTokens getMSGTokens(int cloudId);

}
