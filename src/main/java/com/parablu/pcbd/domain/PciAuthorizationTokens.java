/*
 * Mutable stored form of one set of OAuth credentials: client id and secret, redirect URI, and
 * access and refresh tokens, plus the account, SharePoint URL and cloud they apply to. UtilDaoImpl
 * looks these documents up by userName. The one whose userName is null is the cloud-level service
 * account entry, which Office365DaoImpl.updatePciAuthorizationTokensForServiceAcct rewrites.
 * PciAuthorizationTokenElement carries the same credential names without the two ObjectIds.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class PciAuthorizationTokens {

	private ObjectId id;
	private ObjectId userId;
	private String userName;
	private String accessToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String emailId;
	private String redirectUri;
	/**
	 * Replaced together with accessToken on a refresh; when the token response has no new refresh
	 * token, the old one is kept.
	 */
	private String refreshToken;
	/**
	 * An enum here but a String in PciAuthorizationTokenElement; Spring BeanUtils.copyProperties
	 * skips properties whose types do not match, so a copy by name leaves it unset.
	 */
	private CloudStorageType cloudStorageType;
	private String accountId;
	private String sharePointUrl;
	private String cloudName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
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

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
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

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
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
