/*
 * Document class for application credentials and tokens: access and refresh tokens, client id and
 * secret, redirect URI, account id, SharePoint URL and cloud name. PciAuthorizationTokensDaoImpl
 * reads the first document of its collection.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class MSGTokens {

	private ObjectId id;
	/**
	 * Tokens and secrets are plain strings, stored and returned as given. Nothing here refreshes,
	 * expires or encodes them, so a new token takes effect only after the caller sets it and the
	 * document is saved.
	 */
	private String accessToken;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String refreshToken;
	private String accountId;
	private String sharePointUrl;
	private String cloudName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

}
