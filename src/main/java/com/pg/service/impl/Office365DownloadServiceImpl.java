/*
 * Fetches a stored chunk file from a OneDrive for Business document library as a buffered stream.
 * It sends a bearer token and, when all proxy settings are present, goes through an authenticated
 * proxy. downloadFileFromOneDrive uses the upload time to decide whether the path includes a
 * per-device folder, then calls downloadFileFromOneDriveWithPriority1. That method runs the
 * request under a Failsafe retry policy whose result predicate refreshes tokens and waits out
 * throttling. On 404 it walks the user's other devices and then a fixed series of shifted cloud
 * paths. downloadFileFromOneDriveWithPriority, downloadFileFromOneDriveWithFailedCase and
 * retryDownloadFileFromOneDrive cover similar outcomes with hand-counted recursion and loops, and
 * sleepForGivenTime supplies every wait.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.parablu.pcbd.domain.User;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.Office365DownloadService;
import com.pg.service.RetryService;
import com.pg.service.UtilService;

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
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose collaborators are field-injected; setOffice365Dao and setDeviceDao let a
 * caller replace the two DAOs used for token refresh, folder names and device lists.
 */
@Service
public class Office365DownloadServiceImpl implements Office365DownloadService {
	
	private static Logger logger = LoggerFactory.getLogger(Office365DownloadServiceImpl.class);
	/**
	 * Size in bytes of the internal buffer of each returned BufferedInputStream; it does not limit
	 * how much of the response body can be read.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;
	
	/**
	 * Stores a refreshed token for accounts that are not service accounts, keyed by the user name
	 * of the token that failed.
	 */
	@Autowired
	private UtilService utilService;
	/**
	 * Supplies the library folder name, refreshes access tokens, stores service-account tokens and
	 * answers folder-existence checks.
	 */
	@Autowired
	private Office365Dao office365Dao;
	/**
	 * Read only by getKeyForDecrypt.
	 */
	@Autowired
	private UtilDao utilDao;
	/**
	 * Lists a user's devices so a 404 can be retried under another device's folder.
	 */
	@Autowired
	private DeviceDao deviceDao;
	/**
	 * Builds the Failsafe retry policy from the stored retry policy table used by
	 * downloadFileFromOneDriveWithPriority1.
	 */
	@Autowired
	private RetryService retryService;
	
	
	public void setBackupFileDao(BackupFileDao backupFileDao) {
	} 
	public void setFileDao(FileDao fileDao) {
	} 
	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	} 
	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
	} 
	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
	} 
	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	} 
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
	}
	/**
	 * Get encryption key
	 * 
	 * @param cloudId
	 * @param timeStamp
	 * @return String
	 */
	public String getKeyForDecrypt(int cloudId, long timeStamp) {
		// Looks up the key for the cloud id and timestamp, passing an empty string as the third
		// argument, and takes the salt key from it.
		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId, timeStamp, "");
		// An empty string, not null, is returned when no key matches, so callers can test the
		// result with isEmpty.
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;
	}
	
	
	/**
	 * Authorization scheme prefix; the trailing space separates it from the access token appended
	 * to it in each request.
	 */
	private static final String BEARER = "Bearer ";
	/**
	 * 
	 * Downloads file from OneDrive
	 * 
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @return BufferedInputStream
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID, User user, long uploadedTimeStamp) {
		
		// Cutoff read as a decimal string. A file whose upload timestamp is nonzero and at or
		// before it is fetched from the path without the device folder. Example: cutoff "1000"
		// with uploadedTimeStamp 900 gives the plain path, while 1100, 0 or an empty cutoff give
		// the device-folder path.
		String odbDownloadPriorityTimeStamp = PCHelperConstant.getODBDownloadPriorityTimeStamp();
		// Both counters start at zero and are handed on as the starting values of the retry-count
		// arguments.
		int retryCountFor429=0;
		int retryCountForException=0;
		// Starts false and is set true only in the else branch below, where the device folder must
		// be part of the path.
		boolean priorityWithDeviceUUID=false;
		BufferedInputStream bufferedInputStream = null;

		try{
			logger.debug("........file uploaded time stamp....."+uploadedTimeStamp+".....odbDownloadPriorityTimeStamp..."+odbDownloadPriorityTimeStamp);
			// An uploadedTimeStamp of 0 cannot satisfy this test, so such a file always takes the
			// device-folder branch.
			if(!StringUtils.isEmpty(odbDownloadPriorityTimeStamp) && uploadedTimeStamp !=0 && uploadedTimeStamp <= Long.parseLong(odbDownloadPriorityTimeStamp)){
				logger.debug("...file is older than given date so attempt without deviceUUID logic...");
				bufferedInputStream = downloadFileFromOneDriveWithPriority1(authorizationTokenElement, fileName, chunkFile,
						deviceUUID, user.getUserName(), priorityWithDeviceUUID,uploadedTimeStamp,retryCountFor429,retryCountForException);
			}else{
				logger.debug("...file is not older than given date so attempt with deviceUUID logic...");
				priorityWithDeviceUUID=true;
				bufferedInputStream =downloadFileFromOneDriveWithPriority1(authorizationTokenElement, fileName, chunkFile,
						deviceUUID, user.getUserName(), priorityWithDeviceUUID,uploadedTimeStamp,retryCountFor429,retryCountForException);
			}
		}catch(BaseException e){
			logger.debug("Exception :"+e.getMessage());
		}
		// Null when no attempt returned 200; otherwise it wraps the body of the 200 response,
		// still unread.
		return bufferedInputStream;
	}
	
	/**
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @param deviceUUID
	 * @param userName
	 * @param priorityWithDeviceUUID
	 * @param uploadedTimeStamp
	 * @return
	 */
	public BufferedInputStream downloadFileFromOneDriveWithPriority(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, boolean priorityWithDeviceUUID,long uploadedTimeStamp,int retryCount, int retryCountForException) {
		// Sends one GET and counts retries by recursion. A 429 or 503 waits the Retry-After
		// seconds and calls itself with retryCount plus one; any exception waits 2 seconds and
		// calls itself with retryCountForException plus one; each counter allows three retries. A
		// 401 gets one token refresh and one resend. A 404 goes to
		// downloadFileFromOneDriveWithFailedCase for each other device of the user, then for no
		// device, then to retryDownloadFileFromOneDrive, which also takes every other status.
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		// Library folder name from the DAO, passed to every URL built below.
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			// Device folder derived from a hash of the UUID; an empty UUID leaves the path without
			// a device folder.
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug(deviceUUID + "....device unique id ....... " + userNameInPath);
		}
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
				authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);

		// When the device folder is not wanted the URL is rebuilt with an empty folder, so the
		// first build counts only when priorityWithDeviceUUID is true.
		if(!priorityWithDeviceUUID){
			logger.debug("...without deviceUUID......");
			downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
					authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(),pbFolderName); 
		}
		
		logger.debug(chunkFile.getFileName() + " ............new path................." + downloadurl);
		BufferedInputStream bufferedInputStream = null;

		HttpResponse result = null;
		// Proxy settings are read on every call; executeDownload uses the proxy only when user
		// name, password and host are non-empty and the port is above zero.
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		try {
			result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);

			// Read before any refresh, so a non-service-account token is stored under the user
			// name that owned the failing token.
			String tokenUserName = authorizationTokenElementTemp.getUserName();
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Retry Response status code: " + result.getStatusLine().getStatusCode());

			// A 401 triggers one refresh; if getAccessToken returns null the status stays 401 and
			// ends in the final else branch.
			if (responseCode == 401) {
				logger.debug("inside 401...");
				authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				if (authorizationTokenElementTemp != null) {
					// Service-account status is read from the original element and copied onto the
					// refreshed one.
					if (authorizationTokenElement.isServiceAcct()) {
						authorizationTokenElementTemp.setServiceAcct(true);
						office365Dao.updatePciAuthorizationTokensForServiceAcct(1,authorizationTokenElementTemp.getAccessToken(),
								authorizationTokenElementTemp.getRefreshToken());
					} else {
						utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, tokenUserName);
					}
					// Only one resend with the new token; a second 401 is passed on to the
					// branches below.
					result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
					responseCode = result.getStatusLine().getStatusCode();
				}
			}
			
			// 429 and 503 are handled alike and share retryCount.
			if (responseCode == 429 || responseCode == 503) {
				retryCount++;
				logger.debug("Reponse code is "+responseCode+" retryCount " + retryCount);
				if(retryCount <= 3){
					// Retry-After is read as whole seconds, and a missing header means 3. Example:
					// "5" gives 5 * 1000 = 5000 ms of sleep before the next call.
					String value = result.getFirstHeader("Retry-After") != null ? result.getFirstHeader("Retry-After").getValue() : "";
					logger.debug("Retry-After ..." + value);
					if (StringUtils.isEmpty(value)) {
						logger.debug("..Retry-After is empty so set retry value as 3");
						value = "3";
					}
					long waitTime = Long.parseLong(value);
					long millis = waitTime * 1000;
					logger.debug("millis .." + millis);
					sleepForGivenTime(millis);
					// The recursive call starts again from the original token element, rebuilds
					// the URL and keeps retryCountForException as it is.
					return downloadFileFromOneDriveWithPriority(authorizationTokenElement, fileName, chunkFile,deviceUUID, userName, priorityWithDeviceUUID, uploadedTimeStamp, retryCount,retryCountForException);
				}else{
					logger.debug("Response code is 429/503 reaches max retry so return");
					// This BaseException is thrown inside the try, so the catch below receives it
					// and counts it as one exception retry; reaching the 429/503 limit alone does
					// not end the method.
					throw new BaseException("Response code is 429/503 reaches max retry");
				}
			}
			
			// The stream wraps the entity content of the still-open response; nothing is read
			// here.
			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				result.getEntity().getContentLength();
				bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
				logger.debug(tokenUserName + "download url : " + downloadurl);
			}else if(responseCode == 404){
				logger.debug("Response code is 404");
				//get all device for the user
				List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
				// Each device of the user except the one already tried gets one attempt, and the
				// loop stops at the first non-null stream. No device is tried when deviceUUID is
				// empty.
				for (Device device : allDeviceByUserName) {
					if(device !=null && !StringUtils.isEmpty(deviceUUID) ){
						if(device.getDeviceUUID().equalsIgnoreCase(deviceUUID)){
							continue;
						}
						logger.debug("Retry with other deviceUUID " +device.getDeviceUUID());
						// downloadFileFromOneDriveWithFailedCase returns null on 404, which lets
						// the loop move to the next device. When priorityWithDeviceUUID is false
						// that method drops the device folder, so every attempt here requests the
						// same path.
						bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement, fileName,
								chunkFile, device.getDeviceUUID(), priorityWithDeviceUUID, userName, uploadedTimeStamp, 0,0);
						if (bufferedInputStream != null)
							break;
					}
					
				}
				// After the other devices, the path without a device folder is tried. Then comes
				// the multi-path retry under the original device with the token as it stands after
				// any refresh.
				if(bufferedInputStream == null){
					logger.debug("After checking in all devices for user stream is null so check without deviceUUID");
					bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement, fileName,
							chunkFile, "", priorityWithDeviceUUID, userName, uploadedTimeStamp, 0,0);
					if(bufferedInputStream == null){
						logger.debug("After checking without deviceUUID stream is empty so call retryDownloadFileFromOneDrive");
						bufferedInputStream =retryDownloadFileFromOneDrive(authorizationTokenElementTemp,
								fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName, uploadedTimeStamp, 0);
					}
				}
			}else {
				// Any other status, including a second 401, goes straight to
				// retryDownloadFileFromOneDrive with a 429 count of zero.
				bufferedInputStream =retryDownloadFileFromOneDrive(authorizationTokenElementTemp,
						fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName, uploadedTimeStamp, 0);
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
			logger.error("...retryCountForException.."+retryCountForException);
			// Example: the first exception makes the counter 1 and retries after 2000 ms; the
			// fourth makes it 4 and throws instead, so a chain of calls makes at most three
			// exception retries.
			++retryCountForException;
			if(retryCountForException <= 3){
				
				long millis = 2000;
				logger.debug("sleep for 2 sec ");
				sleepForGivenTime(millis);
				bufferedInputStream = downloadFileFromOneDriveWithPriority(authorizationTokenElement, fileName, chunkFile,deviceUUID, userName, priorityWithDeviceUUID, uploadedTimeStamp, retryCount,retryCountForException);
			}else{
				logger.debug("exception retrycount reaches max try so terminate");
				throw new BaseException("exception retrycount reaches max try");
			}
				
		}
		return bufferedInputStream;

	}
	
	
	/**  This method is "Retry" + "Failsafe" integration
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @param deviceUUID
	 * @param userName
	 * @param priorityWithDeviceUUID
	 * @param uploadedTimeStamp
	 * @param retryCount
	 * @param retryCountForException
	 * @return InputStream
	 */
	public BufferedInputStream downloadFileFromOneDriveWithPriority1(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, boolean priorityWithDeviceUUID,long uploadedTimeStamp,int retryCount, int retryCountForException) {
		// Runs the download through Failsafe in a loop. In each pass the retry policy repeats the
		// request until its predicate accepts a 200 or 404 or the policy stops. A 200 then yields
		// the stream, while a 404 chooses the next URL and starts another pass. After a 404 the
		// method first tries every untried device folder of the user. It then tries a series of
		// cloud-path variants, each used at most once except the checked retry-folder step.
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		BufferedInputStream bufferedInputStream = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		
		// Receives the proxy settings now and the URL, device UUID and token through setters. The
		// retry predicate and the loop both update it between attempts, and the response is read
		// back with getResult.
		Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData(proxyUserName, password, host, port);

		try {
			// One flag per cloud-path variant tried after a 404; each is set when its variant is
			// chosen, so no variant is chosen twice in one call.
			boolean incrementPath = false;
			boolean decrementPath = false;
			boolean newPathCheck = false;
			boolean newRetryPathCheck = false;
			boolean oldStylePath = false;
			boolean customOldStylePath = false;
			boolean increOldStylePath = false;
			boolean decreOldStylePath = false;
			boolean newPathCheckOnly = false;
			// Reset to true at the start of every pass; only a 404 branch that has chosen a new
			// URL sets it false to go round again.
			boolean breakLoop = true;
			// Offset added to the configured retry folder value R for the folder-existence step;
			// it grows by one for each folder found, so successive 404s try R+1, R+2 and so on.
			int newRetryPath = 1;
			int maxRetryCount = 9;
			// Seeded with the starting device so it is not picked again as an alternative device.
			List<String> triedDeviceUUIDs = new ArrayList<String>();
			triedDeviceUUIDs.add(deviceUUID);
			HttpResponse result = null;
			// Retry limits and delays come from the stored policy table through retryService; the
			// handlers below add the status-based decisions.
			RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
			RetryPolicy<HttpResponse> retryPolicy = retryService.valueOf(policyTable);

			retryPolicy.onRetry((ExecutionAttemptedEvent<HttpResponse> event) -> {
				Throwable failure = event.getLastFailure();
				logger.debug("Connection error encountered {}", failure.getMessage(), failure);
				logger.debug("Retrying Count:", event.getAttemptCount());
			});
			
			// Decides which responses are failures to retry. A null response is retried, a 401
			// after refreshing the token, and a 429 or 503 after sleeping the Retry-After seconds.
			// Every other status except 200 and 404 is also retried. A 200 or 404 is returned to
			// the loop below.
			retryPolicy.handleResultIf((res) -> {
				logger.debug("inside retry handleResultIf...........");
				if (res == null) {
					logger.debug("Result is null so retry...........");
					return true;
				} else if (res instanceof HttpResponse) {
					HttpResponse response = res;
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						// authorizationTokenElementTemp is captured by the lambda and never
						// reassigned, so each 401 refreshes starting from the element passed in;
						// updateToken returns that same element when the refresh yields nothing.
						PciAuthorizationTokenElement tokenElement = updateToken(authorizationTokenElementTemp);
						setToken(tokenElement,downloadServiceImplData );
						downloadServiceImplData.closeHttpClient();
						return true;
					} else if (statusCode == 429 || statusCode == 503) {
						// Default wait of 3 seconds. With a header of "10" the predicate itself
						// sleeps 10000 ms, on top of any delay the policy applies.
						String value = "3";
						logger.debug("inside retry.... response code:"+statusCode);
						if (response.getFirstHeader("Retry-After") != null) {
							value = response.getFirstHeader("Retry-After").getValue();
							logger.debug("Retry-After ..." + value);
						}
						downloadServiceImplData.closeHttpClient();
						logger.debug("After getting the sleep value:"+value);
						long waitTime = Long.parseLong(value);
						long millis = waitTime * 1000;
						sleepForGivenTime(millis);
						return true;
					} else if(statusCode == 200 || statusCode == 404){
						return false;
					}else{
						//other possible responses 
						downloadServiceImplData.closeHttpClient();
						logger.debug("the status code is neither 200 nor 404 nor 429 401 503 so retry : " +statusCode);
						return true;
					}
				}
				return false;
			});
			

			String pbFolderName = office365Dao.getOdbFolderName(1);
			String userNameInPath = "";
			if (!StringUtils.isEmpty(deviceUUID)) {
				userNameInPath = getUniqueODUserFolder(deviceUUID);
				logger.debug(deviceUUID + "....device unique id ....... " + userNameInPath);
			}
			String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
					authorizationTokenElement.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
	
			if(!priorityWithDeviceUUID){
				logger.debug("...without deviceUUID......");
				downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
						authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(),pbFolderName); 
			}
			
			// Seeds the holder before the first attempt; later passes replace only the URL and,
			// when switching device, the UUID.
			downloadServiceImplData.setDeviceUUID(deviceUUID);
			downloadServiceImplData.setDownloadUrl(downloadurl);
			setToken(authorizationTokenElementTemp,downloadServiceImplData );

			do {
				breakLoop = true;
				// The return value is discarded; the response is read back from the holder on the
				// next line.
				executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);
				result = downloadServiceImplData.getResult();// Get the result
																// back in the
																// caller
				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug("Retry Response status code: " + responseCode);
	
				// Success download with status code 200
				if (responseCode == 200) {
					// Wraps the open response body; the loop then ends because breakLoop is still
					// true.
					InputStream inputStream = result.getEntity().getContent();
					result.getEntity().getContentLength();
					bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
				} else if (responseCode == 404) {
					logger.debug("Response code is 404");
					// Releases the failed attempt's client before a new URL is chosen.
					downloadServiceImplData.closeHttpClient();
					// get all device for the user
					List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
					// once every device folder has been tried, or without a starting device, fall
					// back to modified cloud paths
					if (StringUtils.isEmpty(deviceUUID) || allDeviceByUserName.stream()
							.noneMatch(d -> d != null && !triedDeviceUUIDs.contains(d.getDeviceUUID()))) {
						// only one chance to check incrementing cloudpath
						if (!increOldStylePath) {
							// Step 1: the stored cloud path plus one, with no device folder; a
							// stored "5" becomes "6". Every shifted step needs the cloud storage
							// path to parse as an int. A NumberFormatException reaches the outer
							// catch and becomes a BaseException.
							breakLoop = false;
							downloadServiceImplData.setDeviceUUID(deviceUUID);
							// Recomputed from the starting device, so the later device-folder
							// steps use its folder even after other devices were tried.
							userNameInPath = "";
							if (!StringUtils.isEmpty(deviceUUID)) {
								userNameInPath = getUniqueODUserFolder(deviceUUID);
								logger.debug(deviceUUID + "....device unique id ....... " + userNameInPath);
							}
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
							logger.debug("...increOldStylePath..." + cloudPath);
							increOldStylePath = true;
						} else if (!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// Step 2, only with a positive retry folder value R: the path is R
							// itself, with the device folder; R = 100 gives "100".
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							newPathCheckOnly = true;
							logger.debug("...newPathCheck ..." + cloudPath);
						
						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// Step 3: the stored path plus R with the device folder; "5" with R =
							// 100 gives "105".
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							newPathCheck = true;
							logger.debug("...newPathCheck ..." + cloudPath);
						} else if (!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
	
							// Step 4 checks that PB/<device folder>/<R + newRetryPath> exists
							// before using it, sending the access token of the element passed in.
							breakLoop = false;
							logger.debug("...Inside new logic...");
							int retryPath = PCHelperConstant.getRetryOdbFolderValue() + newRetryPath;
							String cloudPath = "" + retryPath;
							logger.debug("...retryPath..." + retryPath);
							logger.debug("...downloadurl..." + downloadurl);
							String folderExistsPath = PCHelperConstant.getParabluLibraryUrlForFolderCheck(
									authorizationTokenElementTemp.getSharePointUrl(),
									authorizationTokenElementTemp.getAccountId(),
									"PB/" + userNameInPath + "/" + retryPath);
							boolean isFolderExists = office365Dao.isFolderExists(folderExistsPath,
									authorizationTokenElementTemp.getAccessToken());
							logger.debug(isFolderExists + "...isFolderExists..." + folderExistsPath);
							// An existing folder keeps this branch active for the next 404, with
							// newRetryPath and maxRetryCount moved on by one, so a missing folder
							// always closes this step.
							if (isFolderExists) {
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(
										authorizationTokenElementTemp.getSharePointUrl(), fileName,
										authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								newRetryPath = newRetryPath + 1;
								maxRetryCount = maxRetryCount + 1;
							} else {
								if (newRetryPath < maxRetryCount) {
									newRetryPathCheck = true;
								}
								// A missing folder leaves downloadurl unchanged, so the next pass
								// repeats the previous request before a 404 reaches step 5.
								logger.debug("...Folder not exists....");
							}
							logger.debug("...newPathCheck ..." + cloudPath);
							
						} else if (!decrementPath) {
							// Step 5: the stored path minus one with the device folder; "5" gives
							// "4".
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							decrementPath = true;
							logger.debug("...decre new path..." + cloudPath);
							
						} else if (!incrementPath) {
							// Step 6: the stored path plus one with the device folder.
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							logger.debug("...incre new path..." + cloudPath);
							incrementPath = true;
							
						} else if (!oldStylePath) {
							// Step 7: the stored path unchanged, with no device folder.
							breakLoop = false;
							downloadurl = PCHelperConstant
									.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
											authorizationTokenElementTemp.getAccountId(), "",
											chunkFile.getCloudStoragePath(),pbFolderName);
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
							
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
	
							// Step 8: the stored path plus R with no device folder.
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant
									.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
											authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
							customOldStylePath = true;
							logger.debug("...customOldStylePath retryodbValue ..." + cloudPath);
							
						} else if (!decreOldStylePath) {
							
							// Step 9: the stored path minus one with no device folder.
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant
									.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
											authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
							decreOldStylePath = true;
							logger.debug("...decreOldStylePath..." + cloudPath);
							
						}
					} else { // looks for a device folder not tried yet
						// Picks the first device not yet tried; the check above makes sure there
						// is one.
						Device device = null;
						for (Device candidate : allDeviceByUserName) {
							if (candidate != null && !StringUtils.isEmpty(deviceUUID)
									&& !triedDeviceUUIDs.contains(candidate.getDeviceUUID())) {
								device = candidate;
								break;
							}
						}
						if (device != null) {
							breakLoop = false;
							logger.debug("Retry with other deviceUUID " + device.getDeviceUUID());

							// Recorded before the download so the check above moves on to the path
							// fallbacks once every device has been tried.
							triedDeviceUUIDs.add(device.getDeviceUUID());
							downloadServiceImplData.setDeviceUUID(device.getDeviceUUID());
							userNameInPath = getUniqueODUserFolder(device.getDeviceUUID());
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
									authorizationTokenElement.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
						}
					}
				}
				// Written on every pass; after a 200 or another status the URL is unchanged.
				downloadServiceImplData.setDownloadUrl(downloadurl);
				// Ends the loop as soon as all nine flags are set, in the pass that sets the last
				// one. With R of zero or less, steps 2, 3, 4 and 8 never run and this test never
				// holds. After step 9, though, a 404 matches no branch, so breakLoop keeps the
				// true set at the top of the pass and the loop still ends.
				if(incrementPath && decrementPath && newPathCheck && newRetryPathCheck && oldStylePath && customOldStylePath && increOldStylePath && decreOldStylePath && newPathCheckOnly){
					logger.debug("All possibilities have been tried so break the loop");
					breakLoop= true; 
				}
			} while (!breakLoop);

			
		}catch (Exception e) {
			// Every failure becomes a BaseException with one fixed message, including a null
			// response, a non-numeric cloud path or an exception the policy gives up on.
			// downloadFileFromOneDrive turns it into a null stream.
			logger.trace(""+e);
			logger.error("Exception While Downloading File From One Drive :" , e);
			throw new BaseException("exception retrycount reaches max try");
		}
		// Non-null only after a 200.
		return bufferedInputStream;
	}
	
	private void executeDownloadWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData,
			RetryPolicy<HttpResponse> retryPolicy) {

		// Failsafe calls the supplier once and again for every retry the policy allows, so each
		// attempt calls executeDownload on the holder with whatever URL and token it holds at that
		// moment.
		CheckedSupplier<HttpResponse> checkedSupplier = new CheckedSupplier<HttpResponse>() {
			@Override
			public HttpResponse get() throws Throwable {
				return downloadServiceImplData.executeDownload();
			}
	      };
	      Failsafe.with(retryPolicy).get(checkedSupplier);

	}

	private void setToken(PciAuthorizationTokenElement authorizationTokenElementTemp,
			Office365DownloadServiceImplData downloadServiceImplData) {
		// Called before the first attempt and after each 401 refresh, so the holder carries the
		// most recent token element.
		logger.debug("Setting the pci auth token...");
		downloadServiceImplData.setToken(authorizationTokenElementTemp);
	}
	
	private PciAuthorizationTokenElement updateToken(PciAuthorizationTokenElement authorizationTokenElementTemp) {
		// Refreshes through office365Dao and stores the result. Service accounts go through the
		// DAO with access and refresh tokens; other accounts go through utilService under the old
		// element's user name.
		PciAuthorizationTokenElement authorizationTokenElement = authorizationTokenElementTemp;
		authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElement);
		String tokenUserName = authorizationTokenElement.getUserName();
		if (authorizationTokenElementTemp != null) {
			if (authorizationTokenElement.isServiceAcct()) {
				authorizationTokenElementTemp.setServiceAcct(true);
				office365Dao.updatePciAuthorizationTokensForServiceAcct(1, authorizationTokenElementTemp.getAccessToken(),
						authorizationTokenElementTemp.getRefreshToken());
			} else {
				utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, tokenUserName);
			}
		} else {
			// no new token available, keep using the old one
			authorizationTokenElementTemp = authorizationTokenElement;
		}
		return authorizationTokenElementTemp;
	}

	/**
	 * @param proxyUserName
	 * @param password
	 * @param host
	 * @param port
	 * @param downloadurl
	 * @param authorizationTokenElement
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private HttpResponse executeDownload(String proxyUserName, String password, String host, int port, String downloadurl, PciAuthorizationTokenElement authorizationTokenElement)
			throws ClientProtocolException, IOException {
		// Builds one GET with the bearer token and fixed Accept and Content-Type headers; a
		// configured decoration value is also sent as User-Agent.
		HttpResponse result = null;
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
		}
		// Proxy path only when user name, password and host are non-empty and the port is
		// positive; a new client with credentials for that proxy is built on every call.
		if (!StringUtils.isEmpty(proxyUserName) &&
				!StringUtils.isEmpty(password) &&
				!StringUtils.isEmpty(host) &&	port > 0) {
			
			logger.debug(" using proxy ....");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
			CloseableHttpClient httpclient = HttpClients.custom()
					.setDefaultCredentialsProvider(credsProvider).build();
			HttpHost proxy = new HttpHost(host, port);
			RequestConfig config = RequestConfig.custom().setProxy(proxy)
					.build();
			httpGet.setConfig(config); // adding the proxy config to the http
			result = httpclient.execute(httpGet);
			// On 200 the client stays open because the returned body stream is read through its
			// connection; on any other status it is closed, and callers use only the status line
			// and headers.
			if (result.getStatusLine().getStatusCode() != 200)
				HttpClientUtils.closeQuietly(httpclient);
		}else{
			logger.debug(" without proxy ....");
			// Without a proxy the client comes from HttpClientUtil.getSSlConnection.
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpGet);
			// On a non-200 status the body is consumed and discarded, which frees the connection;
			// callers of such a response read only status and headers such as Retry-After.
			if (result.getStatusLine().getStatusCode() != 200)
				EntityUtils.consumeQuietly(result.getEntity());
		}
		logger.debug("...Inside execute..."+result.getStatusLine().getStatusCode());
		return result;
	}
	
	private BufferedInputStream downloadFileFromOneDriveWithFailedCase(int cloudId, PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, boolean priorityWithDeviceUUID,  String userName, long uploadedTimeStamp,int retryCount, int retryCountForException) {
		
		// Tries one device folder; downloadFileFromOneDriveWithPriority calls it for each of a
		// user's devices. A 200 returns the stream and a 404 returns null so the caller can move
		// on. A 429 or 503 recurses after the Retry-After wait and an exception after 2 seconds,
		// each up to three times. A 401 or any other status hands off to
		// retryDownloadFileFromOneDrive.
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		// With priorityWithDeviceUUID false the device folder is dropped whatever deviceUUID
		// holds.
		if (!priorityWithDeviceUUID) {
				logger.debug("...without deviceUUID......");
				userNameInPath = "";
		}
		// Built once; this method tries no alternative cloud path itself.
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
				authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);

		logger.debug(chunkFile.getFileName() + " ............new path................." + downloadurl);
		BufferedInputStream bufferedInputStream = null;

		HttpResponse result = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		try {
			result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);

			String tokenUserName = authorizationTokenElementTemp.getUserName();
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Retry Response status code: " + responseCode);

			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				result.getEntity().getContentLength();
				bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
				logger.debug(tokenUserName + "download url : " + downloadurl);
				return bufferedInputStream; 
			}
			
			if (responseCode == 429 || responseCode == 503) {
				retryCount++;
				logger.debug("responseCode is "+responseCode+" retryCount " + retryCount);
				if(retryCount <= 3){
					String value = result.getFirstHeader("Retry-After") != null ? result.getFirstHeader("Retry-After").getValue() : "";
					logger.debug("Retry-After ..." + value);
					if (StringUtils.isEmpty(value)) {
						logger.debug("..Retry-After is empty so set retry value as 3");
						value = "3";
					}
					long waitTime = Long.parseLong(value);
					long millis = waitTime * 1000; 
					logger.debug("millis .." + millis);
					sleepForGivenTime(millis);
					// The recursion rebuilds the URL from the original token element and keeps
					// retryCountForException unchanged.
					bufferedInputStream = downloadFileFromOneDriveWithFailedCase(cloudId, authorizationTokenElement, fileName, chunkFile,deviceUUID, priorityWithDeviceUUID,  userName, uploadedTimeStamp, retryCount,retryCountForException);
					return bufferedInputStream; 
				}else{
					logger.debug("Response code is 429/503 reaches max retry so return");
					// Thrown inside the try, so the catch below receives it and it becomes one of
					// the three exception retries.
					throw new BaseException("Response code is 429/503 reaches max retry");
				}
			}
			
			if (responseCode == 401) {
				// When the refresh returns null the stream stays null and the method returns null,
				// as it does for 404.
				authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				if (authorizationTokenElementTemp != null) {
					if (authorizationTokenElement.isServiceAcct()) {
						authorizationTokenElementTemp.setServiceAcct(true);
						office365Dao.updatePciAuthorizationTokensForServiceAcct(1,authorizationTokenElementTemp.getAccessToken(),
								authorizationTokenElementTemp.getRefreshToken());
					} else {
						utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, tokenUserName);
					}
					// The refreshed token goes to retryDownloadFileFromOneDrive with a 429 count
					// of zero; no resend happens here.
					bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp,
							fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName, uploadedTimeStamp, 0);
				}
			}else if(responseCode == 404){
				logger.debug("404 in downloadFileFromOneDriveWithFailedCase for deviceUUID "+deviceUUID+" so return null");
				return null;
			}else{
				bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp,
						fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName, uploadedTimeStamp, 0);
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
			retryCountForException++;
			// Example: the third exception makes retryCountForException 3 and allows one more
			// retry after 2000 ms; the fourth throws.
			if(retryCountForException<=3){
				long millis = 2000;
				logger.debug("sleep for 2 sec ");
				sleepForGivenTime(millis);
				bufferedInputStream = downloadFileFromOneDriveWithFailedCase(cloudId, authorizationTokenElement, fileName,
						chunkFile, deviceUUID, priorityWithDeviceUUID, userName, uploadedTimeStamp, retryCount, retryCountForException);
				return bufferedInputStream; 
			}else{
				logger.debug("exception retryCountForException reaches max try so terminate");
				throw new BaseException("exception retryCountForException reaches max try");
			}
				
		}
		return bufferedInputStream; 

	}
	
	
	/**
	 * If download fails this method is invoked to re-download the file
	 * 
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @param deviceUUID
	 * @param priorityWithDeviceUUID
	 * @param userName
	 * @param uploadedTimeStamp
	 * @param retryCountFor429
	 * @return BufferedInputStream
	 */
	public BufferedInputStream retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID, boolean priorityWithDeviceUUID, String userName, long uploadedTimeStamp, int retryCountFor429) {
		// Makes up to maxRetryCount requests in a loop with its own request code, using the same
		// headers and proxy rule as executeDownload. A 200 ends the loop with the stream, and a
		// 401 waits, then refreshes the token for later attempts. A 429 or 503 waits the
		// Retry-After seconds, up to three times. Any other status or exception retries, and a 404
		// also moves to the next cloud-path variant.
		logger.debug("Retrying file download form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
				authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
		// Kept so that, once every variant is used, further 404 retries go back to the first URL.
		String initialDownloadUrl = downloadurl;
		String proxyUserName = null;
		String password = null;
		String host = null;
		int port = 0;
		BufferedInputStream bufferedInputStream = null;
		proxyUserName = PCHelperConstant.getProxyUserName();
		password = PCHelperConstant.getProxyPassword();
		host = PCHelperConstant.getProxyHost();
		port = PCHelperConstant.getProxyPort();
		// Stored path at the start of the call, used only in the success log.
		String originalPath = chunkFile.getCloudStoragePath();
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean newRetryPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		boolean newPathCheckOnly = false;
		// Counts every retrying pass, whatever the cause; the loop stops when it reaches
		// maxRetryCount.
		int retryCount = 0;
		int newRetryPath = 1;
		// Starts at 9 and grows by one for each retry folder found, allowing one more pass each
		// time.
		int maxRetryCount = 9;
		int sleepMultiplier = 1;

		
		boolean retry;
		// Backoff shared by 401, non-404 statuses and exceptions; each stored use doubles it, so
		// the waits run 5000, 10000, 20000 ms. A 404 sets it to 0, and 0 doubled stays 0, so every
		// later backoff in the same call is zero.
		long sleepTime = 5000 * sleepMultiplier;
		// Example: with only 404s and no retry folder found, the passes raise retryCount from 1 to
		// 9 and the loop stops after the ninth request.
		do {
			retry = false;
			HttpGet httpGet = null;
			int retryCountFor503 = 0; 
			String modifiedPath = chunkFile.getCloudStoragePath();
			try {
				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type", "*/*");
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				HttpResponse result;
				// Same proxy rule as executeDownload: a new client with proxy credentials per
				// request when all proxy settings are present, otherwise the shared connection
				// from HttpClientUtil.
				if (!StringUtils.isEmpty(proxyUserName) &&
						!StringUtils.isEmpty(password) &&
						!StringUtils.isEmpty(host) &&	port > 0) {
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					CloseableHttpClient httpclient = HttpClients.custom()
							.setDefaultCredentialsProvider(credsProvider).build();
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy)
							.build();
					httpGet.setConfig(config); // adding the proxy config to the
												// http
					result = httpclient.execute(httpGet);
					if (result.getStatusLine().getStatusCode() != 200)
						HttpClientUtils.closeQuietly(httpclient);
				} else {
					logger.debug(" without proxy ...");
					HttpClient httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
					if (result.getStatusLine().getStatusCode() != 200)
						EntityUtils.consumeQuietly(result.getEntity());
				}
				int responseCode = result.getStatusLine().getStatusCode();

				logger.debug("Retry Response status code: " + responseCode);

				if (responseCode == 200) {
					InputStream inputStream = result.getEntity().getContent();
					bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
					logger.debug(originalPath + "...Retry download url : " + downloadurl);
					if(!originalPath.equals(modifiedPath)){
						logger.debug("....path modified......");
					}
				} else if (responseCode == 401) {
					
					
					// On a 401 the backoff sleep comes first and the refresh after it.
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					
					// The refreshed token is only used for the following attempts; it is not
					// stored here. A failed refresh keeps the old token.
					PciAuthorizationTokenElement refreshedToken = office365Dao.getAccessToken(authorizationTokenElementTemp);
					if (refreshedToken != null)
						authorizationTokenElementTemp = refreshedToken;
					
				}else if (responseCode == 429 || responseCode == 503) {
					// A fourth throttled response throws BaseException, which the catch just below
					// logs. retry is still false then, so the loop ends and the method returns
					// null.
					try {
						// Starts from the argument, so the caller decides how many throttled
						// responses are already spent; each caller here passes 0.
						retryCountFor429++;
						retryCount++;
						logger.debug("Reponse code is "+responseCode+" retryCountFor429 " + retryCountFor429+" retryCount " + retryCount);
						if(retryCountFor429 <= 3){
							String value = result.getFirstHeader("Retry-After") != null ? result.getFirstHeader("Retry-After").getValue() : "";
							logger.debug("Retry-After ..." + value);
							if (StringUtils.isEmpty(value)) {
								logger.debug("..Retry-After is empty so set retry value as 3");
								value = "3";
							}
							long waitTime = Long.parseLong(value);
							// Example: Retry-After "2" sleeps 2000 ms; this wait neither uses nor
							// changes sleepTime.
							long millis = waitTime * 1000; 
							logger.debug("millis .." + millis);
							sleepForGivenTime(millis);
							retry = true;
						}else{
							logger.debug("Response code is 429/503 reaches max retry so return");
							throw new BaseException("Response code is 429/503 reaches max retry");
						}
					} catch (Exception e) {
						logger.error("Exception :" + e.getMessage());
					}
					
				} else if (responseCode != 200) {
					retry = true;
					retryCount++;
					// A 404 skips the backoff and zeroes it; the 404 branch below sleeps a fixed
					// 2000 ms instead.
					if (responseCode != 404)
						sleepTime = sleepForGivenTime(sleepTime);
					else
						sleepTime = 0;
					logger.debug(
							".." + "retry attempt for response code ...." + responseCode + "...." + retryCount +"....."+authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...."+downloadurl);
					// on 404 try the alternative cloud paths one after another
					if (responseCode==404) {
						logger.debug("response code is 404 so sleep for 2 sec..");
						sleepForGivenTime(2000);
						logger.debug("sleep for 2 sec completed..");
						// The variants follow the same order as in
						// downloadFileFromOneDriveWithPriority1. First come the stored path plus
						// one with no device folder, then R and the stored path plus R, then the
						// checked retry folders. The stored path minus one and plus one follow
						// with the device folder. Last are the stored path, plus R and minus one
						// with no device folder. Steps that need R run only when R is positive.
						if (!increOldStylePath) {		
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
							modifiedPath = cloudPath; 
							logger.debug("...increOldStylePath..." + modifiedPath);
							increOldStylePath = true;
						}else if (!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFile.getCloudStoragePath();
								cloudPath = ""+ PCHelperConstant.getRetryOdbFolderValue();
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							newPathCheckOnly = true;
							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
									int path = Integer.parseInt(cloudPath);
									cloudPath = ""+ (path + PCHelperConstant.getRetryOdbFolderValue());
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(
										authorizationTokenElementTemp.getSharePointUrl(), fileName,
										authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								newPathCheck = true;
								modifiedPath = cloudPath;
								logger.debug("...newPathCheck ..." + modifiedPath);
						}else if(!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0){
							
							logger.debug("...Inside new logic..."); 
							int retryPath = PCHelperConstant.getRetryOdbFolderValue() +newRetryPath;
							String cloudPath = ""+ retryPath;
							logger.debug("...retryPath..."+retryPath);
							logger.debug("...downloadurl..."+downloadurl);
    							String folderExistsPath = PCHelperConstant.getParabluLibraryUrlForFolderCheck(
									authorizationTokenElementTemp.getSharePointUrl(),
									authorizationTokenElementTemp.getAccountId(),
									"PB/" + userNameInPath + "/" + retryPath);
							// A found folder is requested next and raises both newRetryPath and
							// maxRetryCount; a missing one ends this step and leaves the URL as it
							// was for the next pass.
							boolean isFolderExists = office365Dao.isFolderExists(folderExistsPath, authorizationTokenElementTemp.getAccessToken());
							logger.debug(isFolderExists+"...isFolderExists..."+folderExistsPath);
							if(isFolderExists){ 
								downloadurl = PCHelperConstant
										.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
												authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								modifiedPath = cloudPath;
								newRetryPath = newRetryPath +1;
								maxRetryCount = maxRetryCount+1;
							}else{ 
								newRetryPathCheck = true;
								logger.debug("...Folder not exists....");
							}
							logger.debug("...newPathCheck ..."+modifiedPath);
						} else if (!decrementPath) {
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							decrementPath = true;
							modifiedPath = cloudPath;
							logger.debug("...decre new path..." + modifiedPath);
						} else if (!incrementPath) {
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
							modifiedPath = cloudPath;
							logger.debug("...incre new path..." + modifiedPath);
							incrementPath = true;
						} else if (!oldStylePath) {
							downloadurl = PCHelperConstant
									.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
											authorizationTokenElementTemp.getAccountId(), "",
											chunkFile.getCloudStoragePath(),pbFolderName);
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {

							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = PCHelperConstant
									.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
											authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
							customOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
						} else if (!decreOldStylePath) {
							String cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = PCHelperConstant
									.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
											authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
							decreOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...decreOldStylePath..." + modifiedPath);
						}else{
							// Once every variant is used, each further 404 requests the first URL
							// again until retryCount reaches maxRetryCount.
							logger.debug("file find in any where so attempt once in initial path");
							downloadurl = initialDownloadUrl;
							logger.debug("...initialDownloadUrl..." + initialDownloadUrl);
						}
					}
				}

			} catch (Exception e) {
				// Any exception inside the try, such as a connection error or a non-numeric cloud
				// path, counts as a retrying pass and waits with the doubling backoff.
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace(""+e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			}
		} while (retry == true && retryCount < maxRetryCount);
		// Null unless a pass got 200.
		return bufferedInputStream;
	}
	
	/**
	 * Builds the per-device folder name: the first 8 bytes of the MD5 hex string of the
	 * device UUID, read as a long and written in base 36.
	 * 
	 * @param deviceUUID
	 * @return folder name, empty when no device UUID is given
	 */

	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		// A null or empty UUID gives the empty string, the same value callers pass when they want
		// no device folder.
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// ByteBuffer.getLong reads the first 8 bytes of the string's bytes, encoded with the
			// platform default charset, in big-endian order; fewer than 8 bytes would throw
			// BufferUnderflowException.
			Long md5Prefix = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			// The same UUID yields the same folder on every call, which lets the 404 fallbacks
			// rebuild another device's path; a negative long gives a leading minus sign in the
			// base-36 text.
			convertedString = Long.toString(md5Prefix, 36);
		}
		return convertedString;
	}
	
	
	/**
	 * Sleeps for the given milliseconds and returns twice that value. Callers that store the
	 * result get a doubling backoff, for example 5000, 10000, 20000 ms; callers that ignore it get
	 * one fixed wait. If interrupted, it sets the interrupt flag again and throws BaseException, so
	 * the retries stop.
	 */
	private long sleepForGivenTime(long sleepTime) {
		try {
			logger.debug("SleepTime is"+sleepTime);
			// A zero wait returns at once and doubles to zero; Thread.sleep throws
			// IllegalArgumentException for a negative value, which is not caught here.
			Thread.sleep(sleepTime);
			int sleepMultiplier = 2;
			sleepTime = sleepTime * sleepMultiplier;
		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
			Thread.currentThread().interrupt();
			throw new BaseException("Thread interupted");
		}
		return sleepTime;
	}
}
