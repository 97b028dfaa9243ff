/*
 * Downloads a stored chunk file from a OneDrive/SharePoint document library through Microsoft
 * Graph and returns a BufferedInputStream over the HTTP response body, or null when no attempt
 * returns 200. downloadFileFromOneDriveWithPriority1 sends its requests through Failsafe retry
 * policies and keeps the token, drive id, device and URL of the current attempt in one
 * Office365DownloadServiceImplData per call. downloadFileFromOneDrive makes direct calls instead
 * and falls through to downloadFileFromOneDriveWithFailedCase and then
 * retryDownloadFileFromOneDrive. On 404 both flows try the folders of the user's other devices,
 * then a fixed sequence of alternative folder numbers built from the chunk's cloud storage path
 * and PCHelperConstant.getRetryOdbFolderValue(). Device folder names are hashed from the device
 * UUID, and the drive used is the user drive whose webUrl ends in "PB".
 */
package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.parablu.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.GraphDownloadService;
import com.pg.service.RetryService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.event.ExecutionAttemptedEvent;
import net.jodah.failsafe.function.CheckedSupplier;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean, so one instance serves every caller; its fields are
 * injected collaborators and constants, and each download keeps its paths, flags and tokens in
 * local variables.
 */
@Service
// This is used to retry based on the response code
public class GraphDownloadServiceImpl implements GraphDownloadService {

	private static Logger logger = LoggerFactory.getLogger(GraphDownloadServiceImpl.class);

	/**
	 * Internal buffer size in bytes for each BufferedInputStream returned over a response body; it
	 * does not limit how much the caller can read.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	// variable office365Dao, used to get the data from the database.
	@Autowired
	private Office365Dao office365Dao;

	// variable utilDao used to read encryption keys from the database.
	@Autowired
	private UtilDao utilDao;

	/**
	 * Gives all devices registered to a user name, so a 404 can be retried against each device's
	 * folder.
	 */
	@Autowired
	private DeviceDao deviceDao;

	/**
	 * Supplies the retry policy table and turns it into the Failsafe RetryPolicy objects that the
	 * Failsafe-based download uses.
	 */
	@Autowired
	private RetryService retryService;

	/**
	 * Prefix for the Authorization header value; the trailing space separates it from the access
	 * token.
	 */
	private static final String BEARER = "Bearer ";

	/**
	 * setters for autowired references
	 */
	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	/**
	 * This method return the salt key by cloud ID
	 * 
	 * @param cloudId
	 * @param timeStamp
	 * @return
	 */
	public String getKeyForDecrypt(int cloudId, long timeStamp) {
		// The third argument is an empty string. When no key matches cloudId and timeStamp, the
		// method returns "" instead of null, so callers must treat an empty string as "no key".
		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId, timeStamp, "");
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;
	}

	private IGraphServiceClient getGraphClient(String accessToken) {
		// Each call builds a new client around the given access token, with Graph.getInstance as
		// the SDK's authentication provider; code that reloads a token calls this method again
		// rather than reusing an older client.
		Graph graph = Graph.getInstance(accessToken);
		// create the Graph service client instance
		IGraphServiceClient graphClient = GraphServiceClient.builder().authenticationProvider(graph).buildClient();
		// The service root comes from configuration, so the relative custom request paths used
		// below, such as "/drives/...", resolve against it.
		graphClient.setServiceRoot(PCHelperConstant.getGraphUrl());
		return graphClient;
	}

	/**
	 * True only when the drive JSON has a string webUrl whose last path segment equals "PB"
	 * ignoring case. A webUrl ending in "/sites/team/PB" gives "PB" and true; one ending in "/PB/"
	 * gives an empty segment and false.
	 */
	private static boolean isPBDrive(String json) {
		boolean pbDrive = false;
		String webUrl = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			webUrl = (String) jsonObject.get("webUrl");
			String docLibraryName = webUrl.substring((webUrl.lastIndexOf("/") + 1));
			if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
				pbDrive = true;
			}
		} catch (Exception e) {
			// A missing or non-string webUrl (JSONException or ClassCastException) ends up here,
			// so such a drive is treated as not matching.
			logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
			pbDrive = false;
		}

		return pbDrive;
	}

	/**
	 * Lists the drives of the user addressed by emailId and returns the id of a drive that
	 * isPBDrive accepts. It returns "" when none matches or when Graph throws
	 * GraphServiceException; other exceptions reach the caller.
	 */
	public static String getPBFolderItemId(IGraphServiceClient graphClient, String emailId) {
		String pbFolderItemId = "";
		try {
			IUserRequestBuilder users = graphClient.users(emailId);
			IDriveCollectionRequestBuilder drives = users.drives();
			IDriveCollectionRequest buildRequests = drives.buildRequest();
			IDriveCollectionPage iDriveCollectionPages = buildRequests.get();
			// Only the first page of the drive collection is examined. If several drives match,
			// the last one wins, because the loop does not stop at the first match.
			for (Drive drive : iDriveCollectionPages.getCurrentPage()) {
				if (isPBDrive(drive.getRawObject().toString())) {

					pbFolderItemId = drive.id;
				}
			}
		} catch (GraphServiceException e) {
			// Graph errors are logged and swallowed, so callers get an empty drive id and build
			// URLs with it instead of failing here.
			logger.error("GraphServiceException", e);

		}
		return pbFolderItemId;
	}

	/*
	 * This method used for retry new approach
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDriveWithPriority1(
			PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile,
			String deviceUUID, String userName, String driveId, User user) {

		// Works in two phases. First it builds the Graph URL for the starting device folder and
		// resolves the drive id. Then a do-while loop downloads through Failsafe and, on each 404,
		// picks one new device or one new fallback path before the next pass.
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;

		BufferedInputStream bufferedInputStream = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		// The data object receives the proxy settings and, through setters, the token, drive id,
		// device UUID and download URL. The Failsafe supplier and both retry predicates work on
		// this same object, so a token the 401 predicate stores with setToken sits on the object
		// the next attempt runs against.
		Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData(proxyUserName,
				password, host, port);
		setToken(authorizationTokenElementTemp, downloadServiceImplData);
		logger.debug("....using new restore retries ....... driveId:" + driveId);

		try {
			// Each flag marks one fallback branch as used. On every 404 pass the else chain below
			// tests the flags in a fixed order and takes the first unused branch.
			boolean incrementPath = false;
			boolean decrementPath = false;
			boolean newPathCheck = false;
			boolean newRetryPathCheck = false;
			boolean oldStylePath = false;
			boolean customOldStylePath = false;
			boolean increOldStylePath = false;
			boolean decreOldStylePath = false;
			boolean newPathCheckOnly = false;

			// Reset to true at the top of each pass. A 404 branch that picks a new URL sets it
			// false to ask for one more pass. The loop therefore ends on a 200, on any other final
			// status, or on a 404 with nothing left to try.
			boolean breakLoop = true;
			// newRetryPath is the offset added to the configured retry folder value when probing
			// numbered folders. It starts at 1 and grows while probed folders exist; maxRetryCount
			// grows with it.
			int newRetryPath = 1;
			int maxRetryCount = 9;

			// Seeded with the starting device so it is not picked again.
			List<String> triedDeviceUUIDs = new ArrayList<String>();
			triedDeviceUUIDs.add(deviceUUID);

			CloseableHttpResponse result = null;
			// Policy table 1, with an empty second argument, is read once and converted twice.
			// This gives one policy typed for HTTP responses and one for drive id strings.
			RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
			RetryPolicy<CloseableHttpResponse> retryPolicy = retryService.valueOf(policyTable);

			RetryPolicy<String> getDriveId = retryService.valueOf(policyTable);

			// Order matters here: the drive id policy gets its predicates first, because the
			// download policy's 401 handler calls getDriveIdWithFailSafe with that policy.
			setRetriesToGetDriveId(getDriveId, downloadServiceImplData, user);
			// setting retries when token expires or requests are throttled
			setRetriesToExecuteDownload(downloadServiceImplData, retryPolicy, getDriveId, user);

			String pbFolderName = office365Dao.getOdbFolderName(1);
			String userNameInPath = "";
			if (!StringUtils.isEmpty(deviceUUID)) {
				userNameInPath = getUniqueODUserFolder(deviceUUID);
				logger.debug(deviceUUID + "....device unique id ....... " + userNameInPath);
			}
			String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
					downloadServiceImplData.getToken().getSharePointUrl(), fileNameTemp,
					downloadServiceImplData.getToken().getAccountId(), userNameInPath,
					chunkFile.getCloudStoragePath(), pbFolderName);
			// For a migrated user the device folder is nested under the migrated folder name, for
			// example "migrated/abc123". The token's account id also switches to the destination
			// login, and later drive lookups use it.
			if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
				userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
				downloadServiceImplData.getToken().setAccountId(user.getDestOdbLoginId());
				downloadurl = PCHelperConstant.getLibraryDownloadUrl(
						downloadServiceImplData.getToken().getSharePointUrl(), fileNameTemp,
						downloadServiceImplData.getToken().getAccountId(), userNameInPath,
						chunkFile.getCloudStoragePath(), pbFolderName);
				logger.debug("....migrated user.... " + userNameInPath);

			} else {
				downloadurl = PCHelperConstant.getLibraryDownloadUrl(
						downloadServiceImplData.getToken().getSharePointUrl(), fileNameTemp,
						downloadServiceImplData.getToken().getAccountId(), userNameInPath,
						chunkFile.getCloudStoragePath(), pbFolderName);
			}

			// Records the starting device on the data object before the first request.
			downloadServiceImplData.setDeviceUUID(deviceUUID);

			// resolve the drive id only when the caller did not pass one
			if (StringUtils.isEmpty(driveId)) {
				// Resolves the drive through Failsafe with the drive id policy, so an empty or
				// "401" result is retried. Afterwards the caller reads the resolved id from
				// downloadServiceImplData, not from a return value.
				getDriveIdWithFailSafe(downloadServiceImplData, getDriveId);
				driveId = downloadServiceImplData.getDriveId();
				logger.debug("...driveid is empty so assigning...:" + driveId);
			} else {
				setDriveId(driveId, downloadServiceImplData);
			}

			// From here on only the Graph URL form is used, made of drive id, device folder, cloud
			// storage path and file name.
			downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
					chunkFile.getCloudStoragePath(), fileNameTemp);
			downloadServiceImplData.setDownloadUrl(downloadurl);
			do {

				// Read again on every pass, because the 401 handler inside the download policy
				// resolves the drive id again through downloadServiceImplData.
				driveId = downloadServiceImplData.getDriveId();
				breakLoop = true;
				// Failsafe repeats the request on null, 401, 429, 503 and any status other than
				// 200 or 404, within the limits of the configured policy. The code below only
				// branches on what finally comes back.
				executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);

				result = downloadServiceImplData.getResult();
				// The status comes from downloadServiceImplData.getResult(), read after the
				// Failsafe run has returned.
				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug("Retry Response status code: " + responseCode);
				// On 200 the entity stream is wrapped and the loop ends, because breakLoop is
				// still true. The response is not closed here, so the caller can read the body.
				if (responseCode == 200) {
					InputStream inputStream = result.getEntity().getContent();
					result.getEntity().getContentLength();
					bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);

				} else if (responseCode == 404) {

					logger.debug("Response code is 404");
					// Closes the data object's HTTP client before the next attempt opens another
					// request.
					downloadServiceImplData.closeHttpClient();
					// The device list is re-read on every 404 pass. Other devices are tried only
					// while one of the user's devices has not been tried yet, and only when the
					// starting deviceUUID is non-empty, one new device per pass.
					List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
					if (!StringUtils.isEmpty(deviceUUID) && allDeviceByUserName.stream()
							.anyMatch(d -> d != null && !triedDeviceUUIDs.contains(d.getDeviceUUID()))) {
						for (Device device : allDeviceByUserName) {

							if (device != null && !StringUtils.isEmpty(deviceUUID)
									&& !triedDeviceUUIDs.contains(device.getDeviceUUID())) {
								// Picks the first untried device in list order and points the data
								// object and the folder name at it. driveId and the cloud path
								// stay as they are, and the migrated-folder prefix is not applied
								// to this folder.
								breakLoop = false;
								logger.debug("Retry with other deviceUUID " + device.getDeviceUUID());
								triedDeviceUUIDs.add(device.getDeviceUUID());
								downloadServiceImplData.setDeviceUUID(device.getDeviceUUID());
								userNameInPath = getUniqueODUserFolder(device.getDeviceUUID());
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
										chunkFile.getCloudStoragePath(), fileNameTemp);
								break;
							}
						}

					} else {
						// With no untried device left, one fallback is taken per pass, in this
						// order. For cloud path "7" and retry value 100: "8" with an empty device
						// folder, then "100", "107", then "101" and upward while such folders
						// exist, then "6" and "8", then with an empty device folder "7", "107" and
						// "6". Branches that need the retry value are skipped when it is zero or
						// less.
						if (!increOldStylePath) {
							breakLoop = false;
							// Goes back to the starting device and its folder, because the device
							// loop above may have switched both; the migrated-folder prefix is not
							// restored.
							downloadServiceImplData.setDeviceUUID(deviceUUID);
							userNameInPath = "";
							if (!StringUtils.isEmpty(deviceUUID)) {
								userNameInPath = getUniqueODUserFolder(deviceUUID);
								logger.debug(deviceUUID + "....device unique id ....... " + userNameInPath);
							}
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								// Integer.parseInt needs a numeric cloud storage path. A
								// non-numeric path throws NumberFormatException, which the outer
								// catch turns into BaseException. An empty path is used unchanged.
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}

							// Uses an empty device folder, so the file is looked for directly
							// under the cloud path number, here "8" for path "7".
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
							logger.debug("...increOldStylePath..." + cloudPath);
							increOldStylePath = true;
						} else if (!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							// The chunk's own path is ignored here; the folder is the configured
							// retry value itself, for example "100".
							cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							newPathCheckOnly = true;
							logger.debug("...newPathCheck ..." + cloudPath);

						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								// For example, path "7" plus retry value 100 gives "107", under
								// the device folder.
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							newPathCheck = true;
							logger.debug("...newPathCheck ..." + cloudPath);

						} else if (!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {

							breakLoop = false;
							logger.debug("...Inside new logic...");
							// Probes folder retryValue + n under the device folder: 101 first,
							// then 102 on a later pass if 101 existed. Each folder found also
							// raises maxRetryCount by one.
							int retryPath = PCHelperConstant.getRetryOdbFolderValue() + newRetryPath;

							String cloudPath = "" + retryPath;
							logger.debug("...retryPath..." + retryPath);
							logger.debug("...downloadurl..." + downloadurl);
							// isFolderExists asks Graph for the item at this path and returns true
							// only when that item is a folder.
							String folderExistsPath = userNameInPath + "/" + retryPath;
							boolean isFolderExists = isFolderExists(folderExistsPath,
									downloadServiceImplData.getToken());
							logger.debug(isFolderExists + "...isFolderExists..." + folderExistsPath);
							if (isFolderExists) {

								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
										cloudPath, fileName);
								newRetryPath++;
								maxRetryCount++;
							} else {
								// newRetryPath and maxRetryCount start at 1 and 9 and only rise
								// together, so this test holds and the branch is closed. The URL
								// is left as it was, so the next pass requests it again.
								if (newRetryPath < maxRetryCount)
									newRetryPathCheck = true;
								logger.debug("...Folder not exists....");
							}
							logger.debug("...newPathCheck ..." + cloudPath);

						} else if (!decrementPath) {
							// Path one below the chunk's, under the device folder: "7" becomes
							// "6".
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							decrementPath = true;
							logger.debug("...decre new path..." + cloudPath);
						} else if (!incrementPath) {
							// Path one above the chunk's, under the device folder: "7" becomes
							// "8".
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							logger.debug("...incre new path..." + cloudPath);
							incrementPath = true;
						} else if (!oldStylePath) {
							// The chunk's own path with an empty device folder.
							breakLoop = false;
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "",
									chunkFile.getCloudStoragePath(), fileName);
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// Path plus retry value with an empty device folder: "7" and 100 give
							// "107".
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
							customOldStylePath = true;
							logger.debug("...customOldStylePath retryodbValue ..." + cloudPath);
						} else if (!decreOldStylePath) {
							// Path one below with an empty device folder; this is the last branch
							// in the chain.
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
							decreOldStylePath = true;
							logger.debug("...decreOldStylePath..." + cloudPath);
						}
					}
					// Stores the chosen URL. If no branch ran, this is the previous URL, but
					// breakLoop is then still true and the loop ends.
					downloadServiceImplData.setDownloadUrl(downloadurl);
					// checking all possibilities have been tried or not
					if (incrementPath && decrementPath && newPathCheck && newRetryPathCheck && oldStylePath
							&& customOldStylePath && increOldStylePath && decreOldStylePath && newPathCheckOnly) {
						// All nine flags can only be set when the retry value is positive. Without
						// it, the loop ends on the first 404 pass that finds no unused branch.
						logger.debug("All possibilities have been tried so break the loop");
						breakLoop = true;
					}

				}

			} while (!breakLoop);
		} catch (Exception e) {
			// Any failure is logged with its stack trace and replaced by a BaseException carrying
			// only a fixed message. This includes a non-numeric path, a Graph or HTTP error that
			// escapes Failsafe, or an interrupted sleep.
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :", e);
			throw new BaseException("exception retrycount reaches max try");
		}
		// Null when the loop ends without a 200, for example after a final status other than 200
		// or 404, or when every fallback returned 404.
		return bufferedInputStream;
	}

	// setting retries when token expires or requests are throttled
	private void setRetriesToExecuteDownload(Office365DownloadServiceImplData downloadServiceImplData,
			RetryPolicy<CloseableHttpResponse> retryPolicy, RetryPolicy<String> getDriveId, User user) {
		// Logs each retry together with the attempt count that Failsafe reports in the event.
		retryPolicy.onRetry((ExecutionAttemptedEvent<CloseableHttpResponse> event) -> {
			Throwable failure = event.getLastFailure();
			logger.debug("Connection error encountered {}", failure.getMessage(), failure);
			logger.debug("Retrying Count: {}", event.getAttemptCount());
		});
		// The predicate decides which responses count as failures to retry. It also does the
		// recovery for them, by sleeping, reloading the token or closing the client, before
		// Failsafe runs the next attempt.
		retryPolicy.handleResultIf((res) -> {
			logger.debug("inside retry handleResultIf...........");
			if (res == null) {
				logger.debug("Result is null so retry...........");
				return true;
			} else if (res instanceof CloseableHttpResponse) {
				CloseableHttpResponse response = res;

				int statusCode = response.getStatusLine().getStatusCode();
				// On 401 it waits one minute, then loads the stored token for the current token's
				// user name. It points that token at this user's OneDrive login, or at the email
				// address when the login is empty.
				if (statusCode == 401) {
					sleepForGivenTime(60000);
					PciAuthorizationTokenElement token = office365Dao.getMSGTokenElement(1,
							downloadServiceImplData.getToken().getUserName());
					if (user != null) {
						if (StringUtils.isEmpty(user.getOdbLoginId())) {
							token.setAccountId(user.getEmailId());
						} else {
							token.setAccountId(user.getOdbLoginId());
						}
						token.setUserName(user.getUserName());
					}
					setToken(token, downloadServiceImplData);
					// Resolves the drive id again with the fresh token through the drive id
					// policy; this nested Failsafe run may itself sleep and retry.
					getDriveIdWithFailSafe(downloadServiceImplData, getDriveId);
					downloadServiceImplData.closeHttpClient();
					return true;
				} else if (statusCode == 429 || statusCode == 503) {
					String value = "3"; // default
					logger.debug("inside retry.... response code:" + statusCode);
					// Retry-After is read as whole seconds: "10" waits 10000 ms, and with no
					// header the default "3" waits 3000 ms. A non-numeric value such as an HTTP
					// date makes Long.parseLong throw NumberFormatException.
					if (response.getFirstHeader("Retry-After") != null) {
						value = response.getFirstHeader("Retry-After").getValue();
						logger.debug("Retry-After ..." + value);
					}
					downloadServiceImplData.closeHttpClient();
					logger.debug("After getting the sleep value:" + value);
					long waitTime = Long.parseLong(value);
					long millis = waitTime * 1000L;
					// Each throttled attempt waits exactly the computed time; the doubled value
					// sleepForGivenTime returns is not fed back here.
					sleepForGivenTime(millis);
					return true;

				} else if (statusCode == 200 || statusCode == 404) {
					// 200 and 404 count as final results. The caller's loop handles a 404 by
					// changing the URL.
					return false;
				} else {
					// Any other code closes the client and is retried against the same URL.
					downloadServiceImplData.closeHttpClient();
					logger.debug("the status code is neither 200 nor 404 nor 429 401 503 so retry : " + statusCode);
					return true;
				}

			} else {
				return false;
			}

		});
	}

	/**
	 * Sets up the drive id policy. A null or empty id is retried. The string "401" causes a
	 * 30-second wait and a token reload before the retry. Any other string is accepted as the
	 * drive id.
	 */
	private void setRetriesToGetDriveId(RetryPolicy<String> getDriveId,
			Office365DownloadServiceImplData downloadServiceImplData, User user) {
		getDriveId.onRetry((ExecutionAttemptedEvent<String> event) -> {
			Throwable failure = event.getLastFailure();
			logger.debug("Connection error encountered {}", failure.getMessage(), failure);
			logger.debug("Retrying Count: {}", event.getAttemptCount());
		});
		getDriveId.handleResultIf((res) -> {
			logger.debug("inside retry handleResultIf...........");
			if (res == null) {
				logger.debug("Result is null so retry...........");
				return true;
			} else if (res instanceof String) {
				if (StringUtils.isEmpty(res)) {
					logger.error("get drive id String is empty so retry true");
					return true;
				} else if (res.equalsIgnoreCase("401")) {
					logger.debug("401 case drive id inside fail safe:" + res);
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e1) {
						logger.error("InterruptedException:" + e1);
						Thread.currentThread().interrupt();
						throw new BaseException("Thread interupted");
					}
					// This reload looks up the token by the current token's account id, while the
					// download policy looks it up by user name.
					PciAuthorizationTokenElement element = office365Dao.getMSGTokenElement(1,
							downloadServiceImplData.getToken().getAccountId());
					if (user != null) {
						if (StringUtils.isEmpty(user.getOdbLoginId())) {
							element.setAccountId(user.getEmailId());
						} else {
							element.setAccountId(user.getOdbLoginId());
						}
						element.setUserName(user.getUserName());
					}
					setToken(element, downloadServiceImplData);
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}

		});
	}

	private void executeDownloadWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData,
			RetryPolicy<CloseableHttpResponse> retryPolicy) {
		@SuppressWarnings("unchecked")
		CheckedSupplier<CloseableHttpResponse> checkedSupplier = new CheckedSupplier<CloseableHttpResponse>() {
			@Override
			public CloseableHttpResponse get() throws Throwable {

				// Each Failsafe attempt calls executeDownloadUsingGraph again on the same data
				// object, and the handleResultIf predicate inspects the response it returns.
				return downloadServiceImplData.executeDownloadUsingGraph();
			}
		};
		// Callers read the outcome afterwards from downloadServiceImplData.getResult().
		Failsafe.with(retryPolicy).get(checkedSupplier);
	}

	private void getDriveIdWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData,
			RetryPolicy<String> retryPolicy) {
		@SuppressWarnings("unchecked")
		CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
			@Override
			public String get() throws Throwable {

				// The returned string is what the drive id predicate checks for empty or "401".
				return downloadServiceImplData.getPBFolderItemId();
			}
		};

		// As with the download, the caller reads the drive id afterwards from
		// downloadServiceImplData.
		Failsafe.with(retryPolicy).get(checkedSupplier);

	}

	private void setToken(PciAuthorizationTokenElement authorizationTokenElementTemp,
			Office365DownloadServiceImplData downloadServiceImplData) {
		logger.debug("Setting the msg auth token...");
		downloadServiceImplData.setToken(authorizationTokenElementTemp);

	}

	private void setDriveId(String driveId, Office365DownloadServiceImplData downloadServiceImplData) {
		logger.debug("Setting the drive id...");
		downloadServiceImplData.setDriveId(driveId);
	}

	/**
	 * Direct flow: one Graph request, and one token refresh on 401. On 404 it tries the other
	 * devices, then no device folder, then the retry routine. Any other status, or any exception,
	 * goes straight to retryDownloadFileFromOneDrive.
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user) {
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		InputStream stream = null;
		HttpResponse result = null;
		// modified path
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
				fileNameTemp, authorizationTokenElementTemp.getAccountId(), userNameInPath,
				chunkFile.getCloudStoragePath(), pbFolderName);
		// authorizationTokenElementTemp refers to the caller's object, so setAccountId changes the
		// token passed in. Later drive lookups, and nested calls that receive
		// authorizationTokenElement, then see the destination login.
		if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
			userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
			authorizationTokenElementTemp.setAccountId(user.getDestOdbLoginId());
			downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
					fileNameTemp, authorizationTokenElementTemp.getAccountId(), userNameInPath,
					chunkFile.getCloudStoragePath(), pbFolderName);
			logger.debug("....migrated user.... " + userNameInPath);

		} else {
			downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
					fileNameTemp, authorizationTokenElementTemp.getAccountId(), userNameInPath,
					chunkFile.getCloudStoragePath(), pbFolderName);
		}
		logger.debug(chunkFile.getFileName() + " .........old style...new path................." + downloadurl);
		BufferedInputStream bufferedInputStream = null;
		try {
			// When no drive id is given, one lookup runs without retry. A failed lookup returns
			// "", and the request is then sent with an empty drive id.
			if (StringUtils.isEmpty(driveId)) {
				IGraphServiceClient graphClient = getGraphClient(authorizationTokenElementTemp.getAccessToken());
				driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
				logger.debug("...driveid is empty so assigning...");

			}
			// modified path
			downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
					chunkFile.getCloudStoragePath(), fileNameTemp);
			logger.debug(" .........graph api new download url from helper................." + downloadurl);

			result = executeDownload(proxyUserName, password, host, port, downloadurl,
					authorizationTokenElementTemp);
			String tokenUserName = authorizationTokenElementTemp.getUserName();
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug(" Response status code: " + responseCode);
			// Only one refresh happens. After a minute the token is reloaded by the original user
			// name and the same URL is requested once more; if no token is stored, the 401
			// response stays.
			if (responseCode == 401) {
				logger.debug("inside 401...");
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					// thread sleep
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new BaseException("Thread interupted");
				}
				authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
						authorizationTokenElement.getUserName());
				if (authorizationTokenElementTemp != null) {
					result = executeDownload(proxyUserName, password, host, port, downloadurl,
							authorizationTokenElementTemp);
					responseCode = result.getStatusLine().getStatusCode();
				}
			}

			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				result.getEntity().getContentLength();
				bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
				logger.debug(tokenUserName + "download url : " + downloadurl);
			} else if (responseCode == 404) {
				logger.debug("Response code is 404");
				// Every other device is tried in list order, each with a full single request and
				// its own drive lookup, stopping at the first stream. A device UUID equal to the
				// starting one, ignoring case, is skipped.
				List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);

				for (Device device : allDeviceByUserName) {
					if (device != null && !StringUtils.isEmpty(deviceUUID)
							&& !device.getDeviceUUID().equalsIgnoreCase(deviceUUID)) {
						logger.debug("Retry with other deviceUUID " + device.getDeviceUUID());
						// The original token object is passed here, not the one reloaded after a
						// 401.
						bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement,
								fileName, chunkFile, device.getDeviceUUID());
						if (bufferedInputStream != null)
							break;
					}
				}

				if (bufferedInputStream == null) {
					logger.debug(
							"After checking in all devices for user stream is null so check without deviceUUID");
					// An empty device UUID gives an empty folder, so this attempt looks for the
					// chunk directly under its cloud path.
					bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement,
							fileName, chunkFile, "");
				} else {
					return bufferedInputStream;
				}
				if (bufferedInputStream == null) {
					logger.debug("After checking without deviceUUID stream is empty "
							+ "so call retryDownloadFileFromOneDrive");
					// Last resort after 404: the multi-path retry loop, with the reloaded token
					// and the starting device.
					bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp,
							chunkFile, deviceUUID);
					return bufferedInputStream;
				}
			} else {
				// Any status other than 200 or 404, including a 401 that came back again after the
				// refresh, goes to the retry loop.
				bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp,
						chunkFile, deviceUUID);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
			bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile,
					deviceUUID);
		}
		// Also reached with the stream from the no-device attempt when that attempt succeeded.
		return bufferedInputStream;
	}

	/**
	 * Sends one direct request to the literal path, then falls back to SDK downloads. After a
	 * GraphServiceException with 401 it waits a minute and calls downloadFile. On 404 it uses
	 * downloadFileFromOneDriveWithFailedCase. Otherwise, while stream is still null, it calls
	 * downloadFile once more.
	 */
	private InputStream graphapi(ChunkFile chunkFile, String deviceUUID, String fileNameTemp,
			PciAuthorizationTokenElement authorizationTokenElementTemp, String userNameInPath, String proxyUserName,
			String password, String host, int port, InputStream stream, HttpResponse result) throws IOException {
		int responseCode;
		try {
			String downloadurl = "/me/drive/root:/{item-path}:/content";

			// Protocol and IO errors are only logged, which leaves result as the value passed in;
			// the status read that follows uses that value.
			try {
				result = executeDownload(proxyUserName, password, host, port, downloadurl,
						authorizationTokenElementTemp);
			} catch (ClientProtocolException e) {

				logger.error(".... exception......" + e.getMessage());
			} catch (IOException e) {
				logger.error(".... exception......" + e.getMessage());
			}

			responseCode = result.getStatusLine().getStatusCode();

			// The entity content is read here without being assigned to stream. stream keeps the
			// value passed in, and when that is null the last-attempt branch downloads again
			// through the SDK.
			if (responseCode == 200) {

				result.getEntity().getContent();
				result.getEntity().getContentLength();

			}

		} catch (GraphServiceException e) {
			responseCode = e.getResponseCode();
			logger.error(" ... error trying to download file ..." + e.getResponseCode());
			if (responseCode == 401) {
				// token expired
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					// thread sleep
					Thread.sleep(60000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw new BaseException("Thread interupted");
				}
				try {
					stream = downloadFile(chunkFile, fileNameTemp, authorizationTokenElementTemp, userNameInPath);
				} catch (GraphServiceException ee) {
					logger.error("... unable to download file after token expiry... " + ee.getResponseCode());
				}
			}
		}

		// A 404 from either the request or a GraphServiceException switches to the failed-case
		// download for the same device.
		if (responseCode == 404) {
			stream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElementTemp, fileNameTemp, chunkFile,
					deviceUUID);
		} else if (stream == null) {
			logger.debug(".. last attempt ... for download .." + responseCode);
			try {
				stream = downloadFile(chunkFile, fileNameTemp, authorizationTokenElementTemp, userNameInPath);
			} catch (GraphServiceException ee) {
				logger.error("... unable to download file after token expiry... " + ee.getResponseCode());
			}
		}
		return stream;
	}

	/**
	 * Downloads through the Graph SDK instead of a raw HTTP GET. It resolves the drive, fetches
	 * the item metadata at "/drives/{drive}/root:/{folder}/{cloud path}/{file name}", then
	 * requests the content by item id. A GraphServiceException is passed on to the caller.
	 */
	private InputStream downloadFile(ChunkFile chunkFile, String fileNameTemp,
			PciAuthorizationTokenElement authorizationTokenElementTemp, String userNameInPath) {
		IGraphServiceClient graphClient = getGraphClient(authorizationTokenElementTemp.getAccessToken());
		InputStream stream;
		String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
		String itemId = "";
		// itemId is set to empty just above, so the path lookup branch is the one that runs.
		if (StringUtils.isEmpty(itemId)) {
			String path = "/drives/" + driveId + "/root:/" + userNameInPath + "/" + chunkFile.getCloudStoragePath()
					+ "/" + fileNameTemp;
			logger.debug("....empty id... " + path);
			// This takes two round trips: the metadata request supplies item.id, which the content
			// request needs.
			DriveItem item = graphClient.customRequest(path, DriveItem.class).buildRequest().get();
			stream = graphClient.drives(driveId).items(item.id).content().buildRequest().get();

		} else {
			stream = graphClient.drives(driveId).items(itemId).content().buildRequest().get();
			System.out.println("...." + stream);
		}

		return stream;
	}

	/**
	 * Sends one authenticated GET. The proxy is used only when user name, password and host are
	 * all non-empty and the port is positive.
	 */
	private HttpResponse executeDownload(String proxyUserName, String password, String host, int port,
			String downloadurl, PciAuthorizationTokenElement authorizationTokenElement)
			throws IOException, ClientProtocolException {
		HttpResponse result;
		try {
			HttpGet httpGet = new HttpGet(downloadurl);
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type", "*/*");
			// When a decoration value is configured, it is sent as the User-Agent header on every
			// request.
			if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
			}
			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				logger.debug(" without proxy ....");
				HttpClient httpclient = HttpClientUtil.getSSlConnection();

				result = httpclient.execute(httpGet);
				// On a non-200 status the body is consumed so the connection is released. On 200
				// it is left unread for the caller's stream.
				if (result.getStatusLine().getStatusCode() != 200)
					EntityUtils.consumeQuietly(result.getEntity());
			} else {
				logger.debug(" using proxy ....");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				// In the proxy case a new client is built on every call. It is closed on non-200
				// and kept open on 200, because closing it would cut off the response stream the
				// caller reads.
				CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
						.build();
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
				if (result.getStatusLine().getStatusCode() != 200)
					HttpClientUtils.closeQuietly(httpclient);

			}
			logger.debug("...Inside execute..." + result.getStatusLine().getStatusCode());
		} catch (GraphServiceException e) {
			logger.error("... failed graph exception ... " + e.getResponseCode());

			// A Graph error becomes a synthetic response with the same status code and no entity,
			// so callers branch on the status the same way in both cases.
			HttpResponseFactory factory = new DefaultHttpResponseFactory();
			result = factory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, e.getResponseCode(), null),
					null);

		}

		return result;
	}

	/**
	 * Makes a single attempt for one device folder, or for no folder when deviceUUID is empty,
	 * with a fresh drive lookup. 200 returns the stream, and 404 returns null so the caller can
	 * try the next device. 401 and any other outcome hand over to retryDownloadFileFromOneDrive.
	 */
	private BufferedInputStream downloadFileFromOneDriveWithFailedCase(int cloudId,
			PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile,
			String deviceUUID) {
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		// modified path
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
				fileNameTemp, authorizationTokenElementTemp.getAccountId(), userNameInPath,
				chunkFile.getCloudStoragePath(), pbFolderName);
		IGraphServiceClient graphClient = getGraphClient(authorizationTokenElementTemp.getAccessToken());
		String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
		downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
				chunkFile.getCloudStoragePath(), fileNameTemp);
		logger.debug(chunkFile.getFileName() + " ............new path................." + downloadurl);
		BufferedInputStream bufferedInputStream = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		HttpResponse result = null;
		try {
			result = executeDownload(proxyUserName, password, host, port, downloadurl,
					authorizationTokenElementTemp);
			String tokenUserName = authorizationTokenElementTemp.getUserName();
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Retry Response status code: " + responseCode);
			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				result.getEntity().getContentLength();
				bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
				logger.debug(tokenUserName + "download url : " + downloadurl);
				return bufferedInputStream;
			} else if (responseCode == 401) {
				// After a minute the token is reloaded by the original user name. If none is
				// stored, the method returns null without further attempts.
				logger.debug("inside 401...");
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					// thread sleep
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new BaseException("Thread interupted");
				}
				authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
						authorizationTokenElement.getUserName());
				if (authorizationTokenElementTemp != null) {
					// The retry loop runs for this same device with the reloaded token.
					bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp,
							chunkFile, deviceUUID);
				}
				return bufferedInputStream;

			} else if (responseCode == 404) {
				logger.debug("404 in downloadFileFromOneDriveWithFailedCase for deviceUUID " + deviceUUID
						+ " so return null");
				return null;
			} else {
				bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp,
						chunkFile, deviceUUID);
				return bufferedInputStream;
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
			bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile,
					deviceUUID);
			return bufferedInputStream;
		}

	}

	/**
	 * This method is used to retry to down load the file if the initial request
	 * failed.
	 * 
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @param deviceUUID
	 */
	public BufferedInputStream retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID) {
		// Each pass sends one GET and returns on 200. On 401 and other errors it backs off and
		// retries. On 404 it moves to the next alternative path in a fixed order. It stops when
		// retryCount reaches maxRetryCount and returns null if no 200 arrived.
		logger.debug("Retrying file download form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		// modified path
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
				fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath,
				chunkFile.getCloudStoragePath(), pbFolderName);
		IGraphServiceClient graphClient = getGraphClient(authorizationTokenElementTemp.getAccessToken());
		String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
		downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
				chunkFile.getCloudStoragePath(), fileName);

		// Kept so the final else branch can go back to the first URL once every alternative has
		// been used.
		String initialDownloadUrl = downloadurl;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		BufferedInputStream bufferedInputStream = null;
		// here path also used when retry
		String originalPath = chunkFile.getCloudStoragePath();
		boolean retry;
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean newRetryPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		boolean newPathCheckOnly = false;
		// retryCount counts every failed pass, 404s included. With the limit of 9 the loop sends
		// at most nine requests, unless probed folders existed and raised the limit.
		int retryCount = 0;
		int newRetryPath = 1;
		int maxRetryCount = 9;
		// Back-off starts at 5000 ms. Each sleepForGivenTime call returns the next value, so 401s
		// and non-404 errors wait 5000, 10000, 20000 ms and so on.
		int sleepMultiplier = 1;
		long sleepTime = 5000 * sleepMultiplier;
		do {
			retry = false;
			HttpGet httpGet = null;
			// Reset on every pass to the chunk's own path. The 404 branch below overwrites it with
			// the alternative it picks, for logging.
			String modifiedPath = chunkFile.getCloudStoragePath();
			try {
				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type", "*/*");
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug(
							"..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				HttpResponse result;
				// Uses the same proxy rule and per-status cleanup as executeDownload.
				if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
						|| port <= 0) {
					logger.debug(" without proxy ...");
					HttpClient httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
					if (result.getStatusLine().getStatusCode() != 200)
						EntityUtils.consumeQuietly(result.getEntity());
				} else {
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					CloseableHttpClient httpclient = HttpClients.custom()
							.setDefaultCredentialsProvider(credsProvider).build();
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);

					result = httpclient.execute(httpGet);
					if (result.getStatusLine().getStatusCode() != 200)
						HttpClientUtils.closeQuietly(httpclient);

				}
				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug("Retry Response status code: " + responseCode);
				if (responseCode == 200) {
					InputStream inputStream = result.getEntity().getContent();
					bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
					logger.debug(originalPath + "...Retry download url : " + downloadurl);
					if (!originalPath.equals(modifiedPath)) {
						logger.debug("....path modified......");
					}
					break;
				} else if (responseCode == 401) {
					// A 401 waits twice, first the doubling back-off and then a fixed minute,
					// before reloading the token by the original user name. A null token makes the
					// next pass's getAccessToken throw, and the catch counts that as another
					// failure.
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					logger.debug("inside 401...");
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						// thread sleep
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new BaseException("Thread interupted");
					}
					authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
							authorizationTokenElement.getUserName());
				} else if (responseCode != 200) {
					retry = true;
					retryCount++;
					// A 404 resets sleepTime to 0, so any later back-off in this call also waits 0
					// ms, since 0 doubled stays 0. The 404 itself waits a fixed 2 seconds below.
					if (responseCode != 404) {
						sleepTime = sleepForGivenTime(sleepTime);
					} else {
						// in case of 404 here sleep removed
						sleepTime = 0;
					}
					logger.debug("..retry attempt for response code ...." + responseCode + "...." + retryCount
							+ "....." + authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...." + downloadurl);
					if (responseCode == 404) {
						logger.debug("response code is 404 so sleep for 2 sec..");
						sleepForGivenTime(2000);
						logger.debug("sleep for 2 sec completed..");
						// assigning modified path and resetting download url.
						if (!increOldStylePath) {
							// Same order as the Failsafe flow. For path "7" and retry value 100:
							// "8" with no device folder, then "100", "107", "101" upward, "6",
							// "8", then with no device folder "7", "107" and "6".
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}

							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
							// This first alternative rebuilds the client and resolves the drive id
							// again with the current, possibly reloaded, token; later branches
							// reuse that drive id.
							graphClient = getGraphClient(authorizationTokenElementTemp.getAccessToken());
							driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
							modifiedPath = cloudPath;
							logger.debug("...increOldStylePath..." + modifiedPath);
							increOldStylePath = true;
						} else if (!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFile.getCloudStoragePath();
							// The chunk's own path is ignored; the folder is the retry value
							// itself, for example "100".
							cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							newPathCheckOnly = true;
							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							newPathCheck = true;
							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							logger.debug("...Inside new logic...");
							// If the probed folder, say 101, exists, it is requested next and
							// maxRetryCount rises by one, which leaves the same number of passes
							// for the remaining alternatives. A missing folder closes this branch
							// and leaves the URL unchanged, so the next pass repeats the previous
							// request.
							int retryPath = PCHelperConstant.getRetryOdbFolderValue() + newRetryPath;

							String cloudPath = "" + retryPath;
							logger.debug("...retryPath..." + retryPath);
							logger.debug("...downloadurl..." + downloadurl);
							String folderExistsPath = userNameInPath + "/" + retryPath;
							boolean isFolderExists = isFolderExists(folderExistsPath,
									authorizationTokenElementTemp);
							logger.debug(isFolderExists + "...isFolderExists..." + folderExistsPath);
							if (isFolderExists) {
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath,
										cloudPath, fileName);
								modifiedPath = cloudPath;
								newRetryPath++;
								maxRetryCount++;
							} else {
								newRetryPathCheck = true;
								logger.debug("...Folder not exists....");
							}
							logger.debug("...newPathCheck ..." + modifiedPath);

						} else if (!decrementPath) {
							// Path one below, under the device folder: "7" becomes "6".
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							decrementPath = true;
							modifiedPath = cloudPath;
							logger.debug("...decre new path..." + modifiedPath);
						} else if (!incrementPath) {
							// Path one above, under the device folder: "7" becomes "8".
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath,
									fileName);
							modifiedPath = cloudPath;
							logger.debug("...incre new path..." + modifiedPath);
							incrementPath = true;
						} else if (!oldStylePath) {
							// old style path has no device folder, so look directly under the library
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "",
									chunkFile.getCloudStoragePath(), fileName);
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// Path plus retry value with no device folder: "7" and 100 give "107".
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
							customOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
						} else if (!decreOldStylePath) {
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
							decreOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...decreOldStylePath..." + modifiedPath);
						} else {
							// Every alternative has been used, so each remaining pass requests the
							// first URL again until the retry limit is reached.
							logger.debug("file find in any where so attempt once in initial path");
							downloadurl = initialDownloadUrl;
							logger.debug("...initialDownloadUrl..." + initialDownloadUrl);
						}
					}

				}

			} catch (Exception e) {
				// Any exception counts as a failed pass with a back-off sleep, for example a
				// connection failure, a non-numeric cloud path or a null token.
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			}
		}

		while (retry && retryCount < maxRetryCount); // Maintaining max retry limit
		// Null unless some pass got 200. In that case the response is not closed, so the caller
		// can read the body.
		return bufferedInputStream;
	}

	/**
	 * Resolves the drive id again from the token's account and asks Graph for the item at
	 * "/drives/{drive}/root:/{folderExistsPath}". It returns true only when an item comes back
	 * with a folder facet, and false when Graph reports an error such as not found.
	 */
	private boolean isFolderExists(String folderExistsPath,
			PciAuthorizationTokenElement authorizationTokenElementTemp) {
		boolean isFolderExists = false;
		try {
			IGraphServiceClient graphClient = getGraphClient(authorizationTokenElementTemp.getAccessToken());
			String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());

			DriveItem driveItem = graphClient
					.customRequest("/drives/" + driveId + "/root:/" + folderExistsPath, DriveItem.class).buildRequest()
					.get();
			if (null != driveItem && driveItem.folder != null) {
				isFolderExists = true;
			}
		} catch (GraphServiceException e) {
			logger.error("..unable to check if folder exists ..." + e.getMessage());

		}
		return isFolderExists;
	}

	/**
	 * Builds the per-device folder name from the string that MD5Generator.generateMD5OfString
	 * returns for the UUID. Its first eight bytes are read as a signed long and written in base
	 * 36, so 1295 becomes "zz" and a negative value gets a leading "-". An empty UUID gives "".
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// getBytes uses the platform default charset, and ByteBuffer reads big-endian. The
			// string must give at least eight bytes, otherwise getLong throws
			// BufferUnderflowException.
			Long md5Prefix = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			// radix 36 keeps the folder name alphanumeric
			convertedString = Long.toString(md5Prefix, 36);
		}

		return convertedString;
	}

	/**
	 * Sleeps for the given time and returns it doubled, for example 5000 to 10000. If interrupted,
	 * it sets the interrupt flag again and throws BaseException, so the retries stop.
	 */
	private long sleepForGivenTime(long sleepTime) {
		// A sleep of 0 returns 0, so a zero value never grows. A caller that ignores the return
		// value gets the same wait every time.
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier; // double the wait for the next attempt
		} catch (InterruptedException e1) {
			// The interrupt flag is set again before BaseException is thrown, so code further up
			// can still see that the thread was interrupted.
			logger.error("Thread interupted error");
			Thread.currentThread().interrupt();
			throw new BaseException("Thread interupted");
		}
		return sleepTimeTemp;
	}
}
