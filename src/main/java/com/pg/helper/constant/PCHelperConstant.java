/*
 * Keeps process-wide settings in static fields. Setters store raw strings or flags, and getters
 * return them as stored, parsed to int, long or boolean, or replaced by a default when null.
 * Numeric text is parsed on every read rather than when set, so a malformed value is accepted and
 * fails only at the getter that parses it. The URL builders join either the Graph base or a
 * caller-given SharePoint root with path pieces and an account segment made from the account id.
 * This yields REST addresses for files and folders in a user's personal site.
 */
package com.pg.helper.constant;

import java.util.Map;

/**
 * Static holder of the component settings that InitiateSettings loads at start, and the URL builders based on them.
 */
public final class PCHelperConstant {

	public enum EVENTHUB_ACTION_STATUS {
		RESTORE_CREATED
	}

	/**
	 * Fallbacks used while the matching override is null. The Google base ends with a slash
	 * because GoogleDriveUtil appends oauth2/v4/token directly, so an override must keep that
	 * slash. The Graph base has none because getGraphLibraryDownloadUrl supplies its own leading
	 * slash.
	 */
	private static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com/v1.0";
	private static final String DEFAULT_LOGIN_URL = "https://login.microsoftonline.com/";
	private static final String DEFAULT_GOOGLE_API_URL = "https://www.googleapis.com/";

	/**
	 * Each field keeps its Java default, false or null, until its setter runs; setters do no
	 * checks, so whatever text the loader passes is stored unchanged.
	 */
	private static boolean brevityLogging;
	private static boolean globalCheckForLocalStorage;
	private static boolean muxedEnabled;
	private static String componentName;
	private static String propertyFileValueParacloudMountPoint;
	private static String propertyFileValueSslAuthEnabled;
	private static String searchExclusionExtName;
	private static String propertyFileValueEncryptionEnabled;
	private static String syncFtpHostProperty;
	private static String propertyFileValueSyncUploadPath;
	private static String propertyFileValueSyncFtpEnabled;
	private static String propertyFileValueLocalStorageEnabled;
	private static String syncFtpUserProperty;
	private static String syncFtpPwdProperty;
	private static String odbCallFrequency;
	private static String queryLimit;
	private static String proxyPassword;
	private static String propertyFileValueParacloudUrl;
	private static String propertyFileValueGatewayname;
	private static String odbDecorationValue;
	private static String retryOdbFolderValue;
	private static String backupCollectionQueryRequired;
	private static String chunkCollectionQueryRequired;
	private static String chunkTotalBuckets;
	private static String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	private static String propertyFileValueDeleteBkptblWhenChunksNotFound;
	private static String jobThreadLimit;
	private static String maxRetryForChunkUpdate;
	private static String proxyHost;
	private static String proxyPort;
	private static String proxyUserName;
	private static String pgOverloadLimit;
	private static String pgOverLoadInactivityPeriod;
	private static String restoreQueryLimit;
	private static String jobsStopEnabled;
	private static String threadLimit;
	private static String delayInUploadInSec;
	private static String delayIn429CaseInSec;
	private static String countOfContinuous429;
	private static String countOfODBFiles;
	private static String addn429WaitMultiplier;
	private static Map<String, String> jobConfig;
	private static String odbDownloadPriorityTimeStamp;
	private static String moveFileFromBkpToLocalInterval;
	private static String graphUrl;
	private static String loginUrl;
	private static String googleApiUrl;

	private PCHelperConstant() {
	}

	public static void setBrevityLogging(boolean brevityLogging) {
		PCHelperConstant.brevityLogging = brevityLogging;
	}

	public static boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public static void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		PCHelperConstant.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public static boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public static void setMuxedEnabled(boolean muxedEnabled) {
		PCHelperConstant.muxedEnabled = muxedEnabled;
	}

	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String componentName) {
		PCHelperConstant.componentName = componentName;
	}

	public static String getPropertyFileValueParacloudMountPoint() {
		return propertyFileValueParacloudMountPoint;
	}

	public static void setPropertyFileValueParacloudMountPoint(String propertyFileValueParacloudMountPoint) {
		PCHelperConstant.propertyFileValueParacloudMountPoint = propertyFileValueParacloudMountPoint;
	}

	/**
	 * Maps an unset value to an empty string, so callers can compare or call String methods on the
	 * result without a null check; any set value is returned untouched.
	 */
	public static String getPropertyFileValueSslAuthEnabled() {
		String value = propertyFileValueSslAuthEnabled;
		return value == null ? "" : value;
	}

	public static void setPropertyFileValueSslAuthEnabled(String propertyFileValueSslAuthEnabled) {
		PCHelperConstant.propertyFileValueSslAuthEnabled = propertyFileValueSslAuthEnabled;
	}

	public static void setSearchExclusionExtName(String searchExclusionExtName) {
		PCHelperConstant.searchExclusionExtName = searchExclusionExtName;
	}

	public static void setPropertyFileValueEncryptionEnabled(String propertyFileValueEncryptionEnabled) {
		PCHelperConstant.propertyFileValueEncryptionEnabled = propertyFileValueEncryptionEnabled;
	}

	public static String getSyncFtpHostProperty() {
		return syncFtpHostProperty;
	}

	public static void setSyncFtpHostProperty(String syncFtpHostProperty) {
		PCHelperConstant.syncFtpHostProperty = syncFtpHostProperty;
	}

	public static String getPropertyFileValueSyncUploadPath() {
		return propertyFileValueSyncUploadPath;
	}

	public static void setPropertyFileValueSyncUploadPath(String propertyFileValueSyncUploadPath) {
		PCHelperConstant.propertyFileValueSyncUploadPath = propertyFileValueSyncUploadPath;
	}

	/**
	 * Builds a per-cloud subfolder of the sync upload path with a trailing slash: path /data/up
	 * and cloudName c1 give /data/up/c1/. The path setter must run first, or string concatenation
	 * puts the text null at the front; a path already ending in a slash yields a doubled slash.
	 */
	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		return propertyFileValueSyncUploadPath + "/" + cloudName + "/";
	}

	/**
	 * Boolean.parseBoolean yields true only for the text true in any letter case; null, blank or
	 * anything else, such as yes or 1, yields false.
	 */
	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return Boolean.parseBoolean(propertyFileValueSyncFtpEnabled);
	}

	public static void setPropertyFileValueSyncFtpEnabled(String propertyFileValueSyncFtpEnabled) {
		PCHelperConstant.propertyFileValueSyncFtpEnabled = propertyFileValueSyncFtpEnabled;
	}

	/**
	 * Read the same way as the FTP flag, and separate from globalCheckForLocalStorage, which is
	 * stored as a boolean already.
	 */
	public static boolean getPropertyFileValueLocalStorageEnabled() {
		return Boolean.parseBoolean(propertyFileValueLocalStorageEnabled);
	}

	public static void setPropertyFileValueLocalStorageEnabled(String propertyFileValueLocalStorageEnabled) {
		PCHelperConstant.propertyFileValueLocalStorageEnabled = propertyFileValueLocalStorageEnabled;
	}

	public static String getSyncFtpUserProperty() {
		return syncFtpUserProperty;
	}

	public static void setSyncFtpUserProperty(String syncFtpUserProperty) {
		PCHelperConstant.syncFtpUserProperty = syncFtpUserProperty;
	}

	public static String getSyncFtpPwdProperty() {
		return syncFtpPwdProperty;
	}

	public static void setSyncFtpPwdProperty(String syncFtpPwdProperty) {
		PCHelperConstant.syncFtpPwdProperty = syncFtpPwdProperty;
	}

	/**
	 * Falls back to 1 only when nothing was set; any set text goes to Integer.parseInt on each
	 * call, so 5 returns 5 while 5s or surrounding spaces throw NumberFormatException here rather
	 * than at set time.
	 */
	public static int getODBCallFrequency() {
		return parseInt(odbCallFrequency, 1);
	}

	public static void setODBCallFrequency(String odbCallFrequency) {
		PCHelperConstant.odbCallFrequency = odbCallFrequency;
	}

	public static void setQueryLimit(String queryLimit) {
		PCHelperConstant.queryLimit = queryLimit;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String proxyPassword) {
		PCHelperConstant.proxyPassword = proxyPassword;
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueParacloudUrl(String propertyFileValueParacloudUrl) {
		PCHelperConstant.propertyFileValueParacloudUrl = propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueGatewayname(String propertyFileValueGatewayname) {
		PCHelperConstant.propertyFileValueGatewayname = propertyFileValueGatewayname;
	}

	public static String getODBDecorationValue() {
		return odbDecorationValue;
	}

	public static void setODBDecorationValue(String odbDecorationValue) {
		PCHelperConstant.odbDecorationValue = odbDecorationValue;
	}

	/**
	 * Same parsing rule as getODBCallFrequency, but an unset value yields 0.
	 */
	public static int getRetryOdbFolderValue() {
		return parseInt(retryOdbFolderValue, 0);
	}

	public static void setRetryOdbFolderValue(String retryOdbFolderValue) {
		PCHelperConstant.retryOdbFolderValue = retryOdbFolderValue;
	}

	public static void setBackupCollectionQueryRequired(String backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static void setChunkCollectionQueryRequired(String chunkCollectionQueryRequired) {
		PCHelperConstant.chunkCollectionQueryRequired = chunkCollectionQueryRequired;
	}

	public static void setChunkTotalBuckets(String chunkTotalBuckets) {
		PCHelperConstant.chunkTotalBuckets = chunkTotalBuckets;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(
			String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv) {
		PCHelperConstant.propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv =
				propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String propertyFileValueDeleteBkptblWhenChunksNotFound) {
		PCHelperConstant.propertyFileValueDeleteBkptblWhenChunksNotFound = propertyFileValueDeleteBkptblWhenChunksNotFound;
	}

	public static String getJobThreadLimit() {
		return jobThreadLimit;
	}

	public static void setJobThreadLimit(String jobThreadLimit) {
		PCHelperConstant.jobThreadLimit = jobThreadLimit;
	}

	public static void setMaxRetryForChunkUpdate(String maxRetryForChunkUpdate) {
		PCHelperConstant.maxRetryForChunkUpdate = maxRetryForChunkUpdate;
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String proxyHost) {
		PCHelperConstant.proxyHost = proxyHost;
	}

	/**
	 * Unset yields 0, so callers cannot tell an unset port from an explicit 0; non-numeric text
	 * throws NumberFormatException.
	 */
	public static int getProxyPort() {
		return parseInt(proxyPort, 0);
	}

	public static void setProxyPort(String proxyPort) {
		PCHelperConstant.proxyPort = proxyPort;
	}

	public static String getProxyUserName() {
		return proxyUserName;
	}

	public static void setProxyUserName(String proxyUserName) {
		PCHelperConstant.proxyUserName = proxyUserName;
	}

	public static void setPGOverloadLimit(String pgOverloadLimit) {
		PCHelperConstant.pgOverloadLimit = pgOverloadLimit;
	}

	public static void setPGOverLoadInactivityPeriod(String pgOverLoadInactivityPeriod) {
		PCHelperConstant.pgOverLoadInactivityPeriod = pgOverLoadInactivityPeriod;
	}

	public static void setRestoreQueryLimit(String restoreQueryLimit) {
		PCHelperConstant.restoreQueryLimit = restoreQueryLimit;
	}

	public static void setJobsStopEnabled(String jobsStopEnabled) {
		PCHelperConstant.jobsStopEnabled = jobsStopEnabled;
	}

	public static void setThreadLimit(String threadLimit) {
		PCHelperConstant.threadLimit = threadLimit;
	}

	public static void setDelayInUploadInSec(String delayInUploadInSec) {
		PCHelperConstant.delayInUploadInSec = delayInUploadInSec;
	}

	public static void setDelayIn429CaseInSec(String delayIn429CaseInSec) {
		PCHelperConstant.delayIn429CaseInSec = delayIn429CaseInSec;
	}

	public static void setCountOfContinuous429(String countOfContinuous429) {
		PCHelperConstant.countOfContinuous429 = countOfContinuous429;
	}

	/**
	 * Unset yields 0; parsed on each call like the other numeric getters.
	 */
	public static int getCountOfODBFiles() {
		return parseInt(countOfODBFiles, 0);
	}

	public static void setCountOfODBFiles(String countOfODBFiles) {
		PCHelperConstant.countOfODBFiles = countOfODBFiles;
	}

	/**
	 * Parsed with Long.parseLong; unset yields 1, a multiplier that leaves whatever it scales
	 * unchanged.
	 */
	public static long getAddn429WaitMultiplier() {
		return parseLong(addn429WaitMultiplier, 1L);
	}

	public static void setAddn429WaitMultiplier(String addn429WaitMultiplier) {
		PCHelperConstant.addn429WaitMultiplier = addn429WaitMultiplier;
	}

	public static void setJobConfig(Map<String, String> jobConfig) {
		PCHelperConstant.jobConfig = jobConfig;
	}

	public static String getODBDownloadPriorityTimeStamp() {
		return odbDownloadPriorityTimeStamp;
	}

	public static void setODBDownloadPriorityTimeStamp(String odbDownloadPriorityTimeStamp) {
		PCHelperConstant.odbDownloadPriorityTimeStamp = odbDownloadPriorityTimeStamp;
	}

	public static String getMoveFileFromBkpToLocalInterval() {
		return moveFileFromBkpToLocalInterval;
	}

	public static void setMoveFileFromBkpToLocalInterval(String moveFileFromBkpToLocalInterval) {
		PCHelperConstant.moveFileFromBkpToLocalInterval = moveFileFromBkpToLocalInterval;
	}

	/**
	 * Only null falls back to the default, so any set string, even one without a scheme, becomes
	 * the base of every Graph URL built here.
	 */
	public static String getGraphUrl() {
		return graphUrl == null ? DEFAULT_GRAPH_URL : graphUrl;
	}

	public static void setGraphUrl(String graphUrl) {
		PCHelperConstant.graphUrl = graphUrl;
	}

	public static String getLoginUrl() {
		return loginUrl == null ? DEFAULT_LOGIN_URL : loginUrl;
	}

	public static void setLoginUrl(String loginUrl) {
		PCHelperConstant.loginUrl = loginUrl;
	}

	/**
	 * GoogleDriveUtil starts both the Drive client root and its token endpoint from this value, so
	 * one override moves both.
	 */
	public static String getGoogleApiUrl() {
		return googleApiUrl == null ? DEFAULT_GOOGLE_API_URL : googleApiUrl;
	}

	public static void setGoogleApiUrl(String googleApiUrl) {
		PCHelperConstant.googleApiUrl = googleApiUrl;
	}

	/**
	 * Builds a Graph path-addressed content URL under the drive root: driveId d1, folder F, path 3
	 * and name n.bin give the Graph base plus /drives/d1/root:/F/3/n.bin:/content. Segments are
	 * joined as given with no URL encoding, so callers must pass names already fit for a URL.
	 */
	public static String getGraphLibraryDownloadUrl(String driveId, String folder, String cloudStoragePath, String fileName) {
		return getGraphUrl() + "/drives/" + driveId + "/root:/" + folder + "/" + cloudStoragePath + "/" + fileName + ":/content";
	}

	/**
	 * Builds a SharePoint REST file-content URL on the account's personal site. With root S,
	 * account a.b@c, library P, device D, path C and name N, the result is
	 * S/personal/a_b_c/_api/web/GetFileByServerRelativeUrl('/personal/a_b_c/P/D/C/N')/$value. The
	 * account segment appears twice, for the site and inside the server-relative path, both from
	 * the same conversion.
	 */
	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId, String deviceFolder,
			String cloudStoragePath, String pbFolderName) {
		String acct = toSharePointAccount(accountId);
		return sharePointSite(sharePointUrl, acct) + "/_api/web/GetFileByServerRelativeUrl('/personal/" + acct + "/"
				+ pbFolderName + "/" + deviceFolder + "/" + cloudStoragePath + "/" + fileName + "')/$value";
	}

	/**
	 * Same site and path layout as getLibraryDownloadUrl, but it addresses the folder D/C itself
	 * instead of a file's content.
	 */
	public static String getParabluLibraryUrl(String sharePointUrl, String accountId, String deviceFolder, String cloudStoragePath,
			String pbFolderName) {
		String acct = toSharePointAccount(accountId);
		return sharePointSite(sharePointUrl, acct) + "/_api/web/GetFolderByServerRelativeUrl('/personal/" + acct + "/"
				+ pbFolderName + "/" + deviceFolder + "/" + cloudStoragePath + "')";
	}

	/**
	 * Addresses a top-level library folder and asks, through OData select and expand options, for
	 * its StorageMetrics and its subfolders, so one request reports the library's size.
	 */
	public static String getParabluLibrarySizeUrl(String sharePointUrl, String accountId, String library) {
		String acct = toSharePointAccount(accountId);
		return sharePointSite(sharePointUrl, acct) + "/_api/web/GetFolderByServerRelativeUrl('/personal/" + acct + "/"
				+ library + "')?$select=StorageMetrics&$expand=Folders";
	}

	/**
	 * Takes a ready path under the personal site instead of separate library, device and storage
	 * pieces, so callers can check folders at any depth.
	 */
	public static String getParabluLibraryUrlForFolderCheck(String sharePointUrl, String accountId, String relativePath) {
		String acct = toSharePointAccount(accountId);
		return sharePointSite(sharePointUrl, acct) + "/_api/web/GetFolderByServerRelativeUrl('/personal/" + acct + "/"
				+ relativePath + "')";
	}

	/**
	 * Only builds the folders/add endpoint for the given path; creating the folder depends on the
	 * request the caller sends to it.
	 */
	public static String getLibraryFolderAddUrl(String sharePointUrl, String accountId, String relativePath) {
		String acct = toSharePointAccount(accountId);
		return sharePointSite(sharePointUrl, acct) + "/_api/web/folders/add('/personal/" + acct + "/" + relativePath + "')";
	}

	/**
	 * Root plus /personal/ plus the converted account, with no trailing slash, which is why every
	 * builder appends /_api next.
	 */
	private static String sharePointSite(String sharePointUrl, String acct) {
		return sharePointUrl + "/personal/" + acct;
	}

	private static String toSharePointAccount(String accountId) {
		if (accountId == null) {
			return "";
		}
		return accountId.replace("@", "_").replace(".", "_");
	}

	/**
	 * Only null selects the default; any other value, blank included, goes to Integer.parseInt and
	 * can throw NumberFormatException.
	 */
	private static int parseInt(String value, int defaultValue) {
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Long counterpart of parseInt with the same null-only fallback.
	 */
	private static long parseLong(String value, long defaultValue) {
		return value == null ? defaultValue : Long.parseLong(value);
	}
}
