/*
 * Data access for the Office365Dao contract, in two parts. MongoDB reads and writes cover the
 * cloud's ODB folder name, the service account tokens and the MSG tokens. HTTP calls go to the
 * login and folder endpoints through clients from HttpClientUtil.getSSlConnection. A token refresh
 * returns a new element and leaves the one passed in unchanged. The result can be stored with
 * updatePciAuthorizationTokensForServiceAcct, which matches the same null-userName document that
 * UtilDaoImpl.getPciAuthorizationTokens reads. Network failures are logged and returned as null or
 * false rather than thrown.
 */
package com.pg.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

import com.mongodb.client.model.Updates;
import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.MSGTokens;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

public class Office365DaoImpl extends BaseDao implements Office365Dao {

	private static Logger logger = LoggerFactory.getLogger(Office365DaoImpl.class);

	@Override
	public String getOdbFolderName(int cloudId) {
		Cloud cloud = collection(Cloud.class).find(eq("cloudId", cloudId)).first();
		// Falls back to "PB" both when no Cloud document matches cloudId and when its
		// odbFolderName is null or empty.
		return cloud == null || StringUtils.isEmpty(cloud.getOdbFolderName()) ? "PB" : cloud.getOdbFolderName();
	}

	/** OAuth refresh at the Microsoft token endpoint; the new element, or null when the refresh fails. */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement token) {
		// The token path is appended directly to getLoginUrl, so that value must end with a slash.
		HttpPost httpPost = new HttpPost(PCHelperConstant.getLoginUrl() + "common/oauth2/v2.0/token");
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "refresh_token"));
		form.add(new BasicNameValuePair("client_id", token.getClientId()));
		form.add(new BasicNameValuePair("client_secret", token.getClientSecret()));
		form.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));
		form.add(new BasicNameValuePair("redirect_uri", token.getRedirectUri()));
		httpPost.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		try (CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
				CloseableHttpResponse response = httpclient.execute(httpPost)) {
			// The body is read before the status check so that a failure's error text can be
			// logged.
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("Token refresh failed with " + response.getStatusLine().getStatusCode() + ": " + body);
				return null;
			}
			JSONObject json = new JSONObject(body);
			PciAuthorizationTokenElement refreshed = new PciAuthorizationTokenElement();
			// Copies every property of the input, such as client id, user name and service account
			// flag, so the new element differs from it only in the two tokens.
			BeanUtils.copyProperties(token, refreshed);
			// getString throws when access_token is missing, and the catch below turns that into
			// null.
			refreshed.setAccessToken(json.getString("access_token"));
			// The server may leave out a new refresh token; in that case the old one is kept.
			refreshed.setRefreshToken(json.optString("refresh_token", token.getRefreshToken()));
			return refreshed;
		} catch (Exception e) {
			logger.error("Exception While Refreshing Access Token :" + e.getMessage());
			return null;
		}
	}

	@Override
	public void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken) {
		// eq on null also matches documents with no userName field. updateOne changes only the
		// first such document and inserts nothing when none exists.
		collection(PciAuthorizationTokens.class).updateOne(eq("userName", null),
				Updates.combine(Updates.set("accessToken", accessToken), Updates.set("refreshToken", refreshToken)));
	}

	@Override
	public boolean isFolderExists(String folderUrl, String accessToken) {
		HttpGet httpGet = new HttpGet(folderUrl);
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		try (CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
				CloseableHttpResponse response = httpclient.execute(httpGet)) {
			// Any status other than 200, including one caused by an expired token, reads as a
			// missing folder.
			return response.getStatusLine().getStatusCode() == 200;
		} catch (IOException e) {
			logger.error("Exception While Checking Folder :" + e.getMessage());
			return false;
		}
	}

	@Override
	public PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userNameOrAccountId) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		MSGTokens msgTokens = getMSGTokens(cloudId);
		// When there is no MSGTokens document, the element carries only the user name.
		if (msgTokens != null)
			BeanUtils.copyProperties(msgTokens, tokenElement);
		tokenElement.setUserName(userNameOrAccountId);
		return tokenElement;
	}

	@Override
	public MSGTokens getMSGTokens(int cloudId) {
		// Takes the first document of the collection, with no filter.
		return collection(MSGTokens.class).find().first();
	}
}
