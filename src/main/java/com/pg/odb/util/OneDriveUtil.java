/*
 * Places each user's uploads to OneDrive for Business into numbered folders that hold at most
 * MAX_FILE_COUNT files, moving on to the next folder when one fills; it also passes uploads,
 * deletes and backup-size updates on to the services. The shared state is userCountMap. It is
 * keyed by actual user name and holds the tracked file count, a creation timestamp and the current
 * folder path. On first use an upload method creates an entry by counting the files on the server.
 * Later calls advance the count, now and then checking it against the server, and then the file is
 * uploaded to the chosen folder; a failed upload lowers the count again. There are two parallel
 * paths: one counts through Office365UploadService, the other queries Microsoft Graph directly and
 * uploads through GraphUploadService. Map changes run in synchronized methods or under per-email
 * lock objects, and when the map grows past 500 entries, one entry created more than five minutes
 * earlier is dropped on each upload.
 */
package com.pg.odb.util;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class OneDriveUtil {

	/**
	 * A folder holding this many files or more counts as full; when a user's tracked count reaches
	 * it, the next upload goes to the next numbered folder.
	 */
	private static final int MAX_FILE_COUNT = 4000;
	@Autowired
	private UtilService utilService;

	@Autowired
	private Office365UploadService office365UploadService;

	@Autowired
	private GraphUploadService graphUploadService;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	/**
	 * Built eagerly by the private constructor and handed out by getInstance; the two setters
	 * below are the shown way to supply utilService and office365UploadService to this instance.
	 */
	private static OneDriveUtil singleton = new OneDriveUtil();

	private static Logger logger = Logger.getLogger(OneDriveUtil.class);

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setOffice365UploadService(Office365UploadService office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	private OneDriveUtil() {
	}

	/**
	 * Per actual user name: files placed in the current folder, the time the entry was made, and
	 * the folder path such as 5 or 5/8; removeOldUser evicts from it by that time.
	 */
	Map<String, UserOdbElement> userCountMap = new ConcurrentHashMap<String, UserOdbElement>();

	/**
	 * Lock objects keyed by emailId, so that concurrent uploads for the same account serialise
	 * their server count checks in setCountForUser and setCountForUserUsingGraph.
	 */
	Map<String, Object> userObjectMap = new ConcurrentHashMap<String, Object>();

	public static OneDriveUtil getInstance() {
		return singleton;
	}

	private synchronized void setUserElementUsingGraph(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			String emailId, User user, String deviceUUID, String actualUserName) {
		
		logger.error("MAP-VAL................" + userCountMap+"...."+emailId);
		// Callers test for a missing entry without holding the lock, so the test is repeated here
		// under the instance lock; without it, two threads could both count the server folder and
		// overwrite each other's entry.
		if (userCountMap.get(actualUserName) == null) {
			
			logger.debug("inside getUserElement nulll "+actualUserName);
			// The starting folder is the user's stored sync or backup path, or 1 when none is
			// stored.
			String lastCloudStoragePath = checkOneDriveStoragePath(pciTokenElement.getCloudName(),
					pciTokenElement.getUserName(), isSync, user);
			
			int count = getCountOFFilesInFolderUsingGraph(pciTokenElement, emailId, deviceUUID,
					lastCloudStoragePath);

			logger.debug(".......folder count before assigning setuserElement..... " + count);

			// Walks forward through the folders until one has room; for example, if folder 5
			// reports 4000 files and folder 6 reports 120, the entry is made with path 6 and count
			// 120.
			while (count >= MAX_FILE_COUNT) {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, count);
				count = getCountOFFilesInFolderUsingGraph(pciTokenElement, emailId, deviceUUID, lastCloudStoragePath);

				if (count < MAX_FILE_COUNT) {
					break;
				}
			}
			logger.debug(".......folder count after assigning setuserElement..... " + count + "......."
					+ lastCloudStoragePath);
			// The timestamp is taken when the entry is made, and removeOldUser compares it to
			// decide eviction.
			UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
	}

	/**
	 * Returns the child count of the folder at path, under the device folder in the PB drive. A
	 * missing folder (404) or a path that is a file gives 0, which callers treat as an empty
	 * folder; any other Graph error is thrown, so that the upload fails instead.
	 */
	public static int getCountOFFilesInFolderUsingGraph(PciAuthorizationTokenElement pciTokenElement,
			String emailId, String deviceUUID, String path) {
		int countVal = 0;
		// A new Graph client is built on each call from the token's access token.
		IGraphServiceClient graphClient = getGraphClient(pciTokenElement.getAccessToken());
		// getPBFolderItemId returns an empty string when no drive matches or the lookup fails, and
		// the request below is then made with that empty id.
		String driveId = getPBFolderItemId(pciTokenElement.getAccessToken(), emailId);
		String userNameToGetUrl = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		}
		DriveItem item = null;
		try {
			// The item is addressed relative to the drive root as device folder, then the numbered
			// path, e.g. a path of 5/8 under the device's base-36 folder name.
			item = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameToGetUrl + "/" + path, DriveItem.class)
				    .buildRequest().get();
		} catch (GraphServiceException e) {
			// a folder that does not exist yet in OneDrive is reported as 404
			logger.error("....excep..."+e.getResponseCode());
			if(e.getResponseCode()==404)
				return 0;
			throw e;
		}
		
		if (item != null && item.folder != null) {
			// Graph's childCount counts every direct child of the folder, files and subfolders
			// alike.
			countVal = item.folder.childCount;
		}
		return countVal;
	}

	public static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			// The MD5 of the device UUID string is turned into a short folder name; an empty or
			// null UUID gives an empty name instead.
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// The first eight bytes of the digest string, in the platform charset, are read as one
			// big-endian long; a string shorter than eight bytes would make getLong throw
			// BufferUnderflowException.
			Long md5Prefix = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			// Base 36 uses digits and lowercase letters, and a negative long keeps its leading
			// minus sign.
			convertedString = Long.toString(md5Prefix, Character.MAX_RADIX);
		}
		return convertedString;
	}

	public static IGraphServiceClient getGraphClient(String accessToken) {
		// The Graph instance for this token serves as the client's authentication provider.
		Graph graph = Graph.getInstance(accessToken);
		IGraphServiceClient graphClient =
		          GraphServiceClient
		              .builder()
		              .authenticationProvider(graph)
		              .buildClient();
		// The service root is replaced with the configured Graph URL, so all request paths built
		// on this client are resolved against it.
		graphClient.setServiceRoot(PCHelperConstant.getGraphUrl());
		return graphClient;
	}
	
	private static boolean isPBDrive(String json) {
		boolean pbDrive = false;
		String webUrl="";
		try {
			JSONObject jsonObject = new JSONObject(json);
			// A missing webUrl or one that is not a string throws, which the catch turns into
			// false.
			webUrl = (String) jsonObject.get("webUrl");
			// The last segment after the final slash is the document library name; a webUrl ending
			// in /PB or /pb makes this drive the PB drive.
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB"))
				pbDrive = true;
		} catch (Exception e) {
			logger.error(webUrl+"...unable to get drive .... "+e.getMessage());
			pbDrive = false;
		}
		return pbDrive;
	}
	
	
	public static String getPBFolderItemId(String accessToken, String emailId) {
		String pbFolderItemId = "";
		try {
			IGraphServiceClient graphClient = OneDriveUtil.getGraphClient(accessToken);
		    
			IUserRequestBuilder users = graphClient.users(emailId);
			
			IDriveCollectionRequestBuilder drives = users.drives();
			IDriveCollectionRequest buildRequests = drives.buildRequest();
			// Only the first page of the user's drives is read; later pages are not requested.
			IDriveCollectionPage iDriveCollectionPages = buildRequests.get();
			
			for (Drive drive : iDriveCollectionPages.getCurrentPage()) {
				if(isPBDrive(drive.getRawObject().toString())){
					// When several drives match, the one listed last wins, since the loop keeps
					// overwriting the id.
					pbFolderItemId = drive.id;
				}
			}
		} catch (Exception e) {
			logger.error("error getting drive id for one drive upload", e);
		}
		return pbFolderItemId;
	}
	
	/**
	 * Same as setUserElementUsingGraph, except that folder counts come from
	 * office365UploadService.
	 */
	private synchronized void setUserElement(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			String emailId, User user, String deviceUUID, String actualUserName) {
		logger.error("MAP-VAL................" + userCountMap+"...."+emailId);
		// Repeated under the instance lock for the same reason as in setUserElementUsingGraph.
		if (userCountMap.get(actualUserName) == null) {
			
			logger.debug("inside getUserElement nulll "+actualUserName);
			String lastCloudStoragePath = checkOneDriveStoragePath(pciTokenElement.getCloudName(),
					pciTokenElement.getUserName(), isSync, user);
			
			int count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID);

			logger.debug(".......folder count before assigning setuserElement..... " + count);

			while (count >= MAX_FILE_COUNT) {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, count);
				count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID);

				if (count < MAX_FILE_COUNT) {
					break;
				}
			}
			logger.debug(".......folder count after assigning setuserElement..... " + count + "......."
					+ lastCloudStoragePath);
			UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
	}

	/**
	 * Advances the user's tracked count by one upload and, once the current folder is full, moves
	 * the entry to the next folder with room and saves that path to the user record.
	 */
	private synchronized void updateOdbCount(boolean isSync, String userName, int count, String emailId,
			PciAuthorizationTokenElement pciTokenElement, String deviceUUID, String actualUserName) {
		String cloudStoragePath = "";
		// Only a cached count at or above the limit triggers a folder change; below it, the else
		// branch just adds one.
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList,
					userCountMap.get(actualUserName).getCount());

			int filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);

			logger.debug(
					".......folder count before assigning..... " + cloudStoragePath + "....." + "filescount...." + filesInFoldercount);

			// An empty next folder or a full one both lead here; a full one is skipped forward
			// until a folder reports under 4000. For example, cached 4000 at 5, folder 6 empty,
			// gives count 1 at path 6.
			if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... " + emailId);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);

					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
					}
				}
				logger.debug(".......folder count after finding correct path..... " + cloudStoragePath + "....."
						+ "filescount...." + filesInFoldercount);
				// Set to 1 because the upload about to run is the first file counted in the new
				// folder.
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				// The new path is saved for the user under cloud id 1, so a fresh entry made after
				// eviction starts from it.
				utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
				
				Collection<String> values = userCountMap.keySet();
				for (String user : values) {
					logger.debug(".................users in memcached...." + user);
				}
				return;
			} else {
				// The next folder already holds files, so uploads move there, the count continues
				// from what the server reports, and the new path is saved for the user.
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, cloudStoragePath, isSync);
			}
		} else {
			// Uses the count passed in, which may be the server count from setCountForUser rather
			// than the cached one. For example, cached 100 and a server count of 97 leave 98.
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}

	/**
	 * The same logic as updateOdbCount, with folder counts read directly through Graph.
	 */
	private synchronized void updateOdbCountUsingGraph(boolean isSync, String userName, int count, String emailId,
			PciAuthorizationTokenElement pciTokenElement, String deviceUUID, String actualUserName) {
		String cloudStoragePath = "";
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList,
					userCountMap.get(actualUserName).getCount());

			int filesInFoldercount = getCountOFFilesInFolderUsingGraph(pciTokenElement, emailId, deviceUUID,
					cloudStoragePath);

			logger.debug(
					".......folder count before assigning..... " + cloudStoragePath + "....." + "filescount...." + filesInFoldercount);

			if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... " + emailId);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolderUsingGraph(pciTokenElement, emailId, deviceUUID,
							cloudStoragePath);

					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
					}
				}
				logger.debug(".......folder count after finding correct path..... " + cloudStoragePath + "....."
						+ "filescount...." + filesInFoldercount);
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
				
				Collection<String> values = userCountMap.keySet();
				for (String user : values) {
					logger.debug(".................users in memcached...." + user);
				}
				return;
			} else {
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, cloudStoragePath, isSync);
			}
		} else {
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}

	public boolean isODBCountApiCallReq(String userName) {
		boolean isODBCountApiCallReq = true;
		// An API count check is skipped only for a known user whose count is below the limit and
		// is not a multiple of the configured frequency; e.g. with frequency 50, counts 50 and 100
		// return true and 51 returns false.
		if (userCountMap.get(userName) != null
				&& userCountMap.get(userName).getCount() < MAX_FILE_COUNT
				&& userCountMap.get(userName).getCount() % PCHelperConstant.getODBCallFrequency() != 0) {
			isODBCountApiCallReq = false;
		}

		return isODBCountApiCallReq;
	}

	/**
	 * This method is responsible for uploading file to ODB.
	 * 
	 * @return fileStatusElement
	 */
	public FileStatusElement uploadToODB(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile,
			String deviceUUID, String actualUserName, String gateWayName, String uplodingFileName, boolean isChunkDeleteProcessStarted) {

		// User details are read for cloud id 1, as are all the storage-path and status updates in
		// this class.
		User user = utilService.getUserInfoByName(1, pciTokenElement.getUserName());
		String emailId = user.getOdbLoginId();
		boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
		/*
		 * In case the muxed flag is on then the value from "odblogin" column is used
		 * instead of "email_id" column. If "odblogin" column is empty then the backup
		 * process fails.
		 */
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			// Status 204 is recorded as the user's backup-target status, and the file is reported
			// as not uploaded.
			utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		if (StringUtils.isEmpty(emailId))
			emailId = user.getEmailId();

		logger.debug("Email Id>>>>>" + emailId + "....user name:" + user.getUserName());
		// This decision looks up userCountMap by emailId, whereas the Graph variant passes
		// actualUserName.
		boolean isOdbApiCallRequired = isODBCountApiCallReq(emailId);

		// A first upload builds the entry from the server; later uploads advance the existing
		// entry, possibly moving it to a new folder.
		if (userCountMap.get(actualUserName) == null) {
			setUserElement(pciTokenElement, isSync, emailId, user, deviceUUID, actualUserName);
		} else {
			setCountForUser(pciTokenElement, isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId,
					deviceUUID, actualUserName);
		}
		logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired);
		// Another upload's removeOldUser can evict this entry meanwhile; its empty path then
		// falls back to the stored one below.
		UserOdbElement userOdbElement = userCountMap.getOrDefault(actualUserName, new UserOdbElement(0, 0L, ""));
		String userStoragepath = userOdbElement.getPath();

		// With no path in memory, the stored sync or backup path is used, then 1, the same order
		// checkOneDriveStoragePath uses.
		if (StringUtils.isEmpty(userStoragepath)) {
			if (isSync)
				userStoragepath = user.getCloudSyncStoragePath();
			else
				userStoragepath = user.getCloudBkpStoragePath();

			if (StringUtils.isEmpty(userStoragepath))
				userStoragepath = "1";

			logger.debug("....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);
		}
		logger.error(
				userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userOdbElement.getCount());
		// The upload goes to the chosen numbered folder; its result only supplies the encoded
		// name, status code and login id copied below.
		FileStatusElement elementAfterUpload = office365UploadService.uploadFileToODB(pciTokenElement.getAccessToken(),
				pciTokenElement, encryptedFile, userStoragepath, deviceUUID, gateWayName, uplodingFileName, fileStatusElement, isChunkDeleteProcessStarted);
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId()))
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());

		logger.debug(" END OF next file ..... " + userStoragepath);

		fileStatusElement.setCloudStoragePath(userStoragepath);
		// Success is assumed here and reversed just below when no encoded file name came back.
		fileStatusElement.setUploadStatus(true);

		// An empty encoded name marks a failed upload, so the count taken for it is given back.
		if (StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
			
			logger.debug("...failed case .. " + deviceUUID + "..." + userOdbElement.getCount());
			if (userCountMap.get(actualUserName) != null) {
				logger.debug("...failed case .. " + deviceUUID + "..." + userOdbElement.getCount());
				decreOdbCount(userOdbElement.getCount(), actualUserName);
			}
		}
		// One eviction attempt per upload keeps the map near 500 entries; removeOldUser may remove
		// nothing if every entry is newer than five minutes.
		if (userCountMap.size() > 500) {
			removeOldUser();
		}
		return fileStatusElement;
	}

	/**
	 * Same flow as uploadToODB, but the count check uses actualUserName, folder counts come from
	 * Graph, and the caller's driveId is passed on to GraphUploadService.
	 */
	public FileStatusElement uploadToODBUsingGraph(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile,
			String deviceUUID, String actualUserName, String gateWayName, String uplodingFileName, String driveId) {

		User user = utilService.getUserInfoByName(1, pciTokenElement.getUserName());
		String emailId = user.getOdbLoginId();
		boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
		/*
		 * In case the muxed flag is on then the value from "odblogin" column is used
		 * instead of "email_id" column. If "odblogin" column is empty then the backup
		 * process fails.
		 */
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		if (StringUtils.isEmpty(emailId))
			emailId = user.getEmailId();

		logger.debug("Email Id>>>>>" + emailId + "....user name:" + user.getUserName());
		boolean isOdbApiCallRequired = isODBCountApiCallReq(actualUserName);

		if (userCountMap.get(actualUserName) == null) {
			setUserElementUsingGraph(pciTokenElement, isSync, emailId, user, deviceUUID, actualUserName);
		} else {
			setCountForUserUsingGraph(pciTokenElement, isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId,
					deviceUUID, actualUserName);
		}
		logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired);
		// Another upload's removeOldUser can evict this entry meanwhile; its empty path then
		// falls back to the stored one below.
		UserOdbElement userOdbElement = userCountMap.getOrDefault(actualUserName, new UserOdbElement(0, 0L, ""));
		String userStoragepath = userOdbElement.getPath();

		if (StringUtils.isEmpty(userStoragepath)) {
			if (isSync)
				userStoragepath = user.getCloudSyncStoragePath();
			else
				userStoragepath = user.getCloudBkpStoragePath();

			if (StringUtils.isEmpty(userStoragepath))
				userStoragepath = "1";

			logger.debug("....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);
		}
		logger.error(
				userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userOdbElement.getCount());
		FileStatusElement elementAfterUpload = graphUploadService.uploadFileToODB(pciTokenElement.getAccessToken(),
				pciTokenElement, encryptedFile, userStoragepath, deviceUUID, gateWayName, uplodingFileName, fileStatusElement, driveId);
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId()))
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());

		logger.debug(" END OF next file ..... " + userStoragepath);

		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);

		if (StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
			
			logger.debug("...failed case .. " + deviceUUID + "..." + userOdbElement.getCount());
			if (userCountMap.get(actualUserName) != null) {
				logger.debug("...failed case .. " + deviceUUID + "..." + userOdbElement.getCount());
				decreOdbCount(userOdbElement.getCount(), actualUserName);
			}
		}
		if (userCountMap.size() > 500) {
			removeOldUser();
		}
		return fileStatusElement;
	}
	
	
	/**
	 * Uploads straight to the given storage path, with no folder counting or rotation; the login
	 * id falls back to the email id as in the other upload methods.
	 */
	public FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement,
			File encryptedFile, String uplodingFileName, String driveId, String storagePath) {

		User user = utilService.getUserInfoByName(1, pciTokenElement.getUserName());
		String emailId = user.getOdbLoginId();
		if (StringUtils.isEmpty(emailId)) {
			emailId = user.getEmailId();
		}
		FileStatusElement elementAfterUpload = graphUploadService.uploadToOneDriveUsingGraph(pciTokenElement.getAccessToken(),
				pciTokenElement, encryptedFile, uplodingFileName, emailId, user.getUserName(), storagePath);

		return elementAfterUpload;
	}

	/**
	 * Sets the count to one less than the value passed in, which callers read from the entry's
	 * current count.
	 */
	private synchronized void decreOdbCount(int count, String actualUserName) {
		if (userCountMap.get(actualUserName) != null){
			userCountMap.get(actualUserName).setCount(count - 1);
		}
	}

	private void setCountForUser(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String userName,
			boolean isOdbApiCallRequired, String emailId, String deviceUUID, String actualUserName) {
		// One lock object per emailId (multiple instances of same user)
		if (!userObjectMap.containsKey(emailId)) {
			Object object = new Object();
			// putIfAbsent keeps the first object stored, so two threads racing past containsKey
			// still end up locking the same object.
			userObjectMap.putIfAbsent(emailId, object);
		}

		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId);

		// The first check was made without the lock; it is repeated inside so that, once one
		// thread has synced the count, others waiting on the same email do not query the server
		// again.
		if (isOdbApiCallRequired) {
			synchronized (obj) {
				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolder(pciTokenElement, userCountMap.get(actualUserName).getPath(), deviceUUID);
					// A zero or negative server count, which includes a missing folder, falls back
					// to the cached count, so the tracked count is not reset to zero.
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}
					updateOdbCount(isSync, userName, count, emailId, pciTokenElement, deviceUUID, actualUserName);
				} else {
					updateOdbCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement,
							deviceUUID, actualUserName);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			updateOdbCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement, deviceUUID,
					actualUserName);
		}
	}

	private void setCountForUserUsingGraph(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String userName,
			boolean isOdbApiCallRequired, String emailId, String deviceUUID, String actualUserName) {
		// One lock object per emailId (multiple instances of same user)
		if (!userObjectMap.containsKey(emailId)) {
			Object object = new Object();
			userObjectMap.putIfAbsent(emailId, object);
		}

		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId + "...odbcall required..." + isOdbApiCallRequired);

		if (isOdbApiCallRequired) {
			synchronized (obj) {
				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolderUsingGraph(pciTokenElement, emailId, deviceUUID,
							userCountMap.get(actualUserName).getPath());
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}
					updateOdbCountUsingGraph(isSync, userName, count, emailId, pciTokenElement, deviceUUID, actualUserName);
				} else {
					updateOdbCountUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId,
							pciTokenElement, deviceUUID, actualUserName);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			updateOdbCountUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement,
					deviceUUID, actualUserName);
		}
	}

	/**
	 * Drops at most one entry: the one with the oldest creation time, and only if it is more than
	 * five minutes old.
	 */
	private void removeOldUser() {
		Map<String, Long> userMap = new HashMap<String, Long>();
		for (Map.Entry<String, UserOdbElement> entry : userCountMap.entrySet()) {
			String key = entry.getKey();
			UserOdbElement userOdbElement = entry.getValue();
			userMap.put(key, userOdbElement.getTimeMillis());
		}

		// The timestamps are copied first so that the minimum is found over a fixed snapshot while
		// other threads may change the map.
		String userToBeRemoved = Collections.min(userMap.entrySet(), new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
				return Long.compare(o1.getValue(), o2.getValue());
			}
		}).getKey();

		if (!StringUtils.isEmpty(userToBeRemoved)) {
			Long oldestTimeStamp = userMap.get(userToBeRemoved);
			// remove the key that has been inactive for 5 min
			int fiveMinsInactivePeriod = 5 * 60 * 1000; // 5 mins
			// Five minutes is 300000 ms; an entry created 200000 ms ago stays in the map.
			if (oldestTimeStamp != null && System.currentTimeMillis() > (oldestTimeStamp + (fiveMinsInactivePeriod))) {
				logger.debug("removing user .... " + userToBeRemoved);
				userCountMap.remove(userToBeRemoved);
			}
		}
	}

	private int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String lastCloudStoragePath,
			String deviceUUID) {
		// Delegates the count to office365UploadService for the device's folder at the given path.
		return office365UploadService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID);
	}

	/**
	 * Picks the stored sync path for sync uploads and the backup path otherwise, with 1 whenever
	 * the chosen one is empty.
	 */
	private synchronized String checkOneDriveStoragePath(String cloudName, String userName, boolean isSync, User user) {
		String cloudStoragePath = "1";

		if (isSync) {
			if (!StringUtils.isEmpty(user.getCloudSyncStoragePath()))
				cloudStoragePath = user.getCloudSyncStoragePath();
		} else {
			if (!StringUtils.isEmpty(user.getCloudBkpStoragePath()))
				cloudStoragePath = user.getCloudBkpStoragePath();
		}
		if (StringUtils.isEmpty(cloudStoragePath))
			cloudStoragePath = "1";

		logger.debug(userName + "Inside check onedrivepath>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;
	}

	/**
	 * Returns the folder to use given the current path segments and count: below the limit the
	 * same folder, otherwise the next one. Single-level folders run 1 to 900 and then move to 1/1;
	 * for two levels the last segment runs to 900, then the first goes up by one and the last
	 * restarts at 1. The list is updated in place to match.
	 */
	private String checkOneDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		int folderValue = folderNameList.get(0);
		// Example: [5] with count 4000 gives 6; [900] with count 4000 gives 1/1; [5] with count
		// 300 gives 5.
		if (folderDepthSize == 1 && folderValue <= 900) {
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (countTemp < MAX_FILE_COUNT) {
				cloudStoragePath = String.valueOf(folderValue);
				logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
			} else if (folderValue<900) {
				countTemp = 0;
				folderNameList.set(0, folderValue+1) ;
				cloudStoragePath = String.valueOf(folderValue+1);
				logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
			} else if (folderValue >= 900) {
				folderNameList.clear();
				countTemp = 0;
				folderNameList.add(0, 1);
				folderNameList.add(1, 1);
				cloudStoragePath = "1/1";
				logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
			}
			countTemp++;
		} else {
			// path like 5/8/8
			int lastFolder = folderNameList.get(folderDepthSize-1);
			// checking the folder only for the last depth of the path, if all are less than
			// 900 then update last folder count
			int previousFolder = 0;
			if (folderDepthSize > 1) {
				previousFolder = folderNameList.get(folderDepthSize-2);
			}
			// countTemp is 4000 that means usercount is MAX_FILE_COUNT and
			// moves to next value (ie)6 for last folder and if that is more than 900 then
			// add value for previous folder and set last one as '1
			if (lastFolder <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(previousFolder+"/"+lastFolder);
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder < 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize-1, lastFolder + 1);
					cloudStoragePath = String.valueOf(previousFolder+"/"+(lastFolder+1));
					logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder >= 900) {
					countTemp = 0;
					//Added current last folder as 1 then preivous folder value should get incremented
					folderNameList.set(folderDepthSize-1, 1);
					if (folderDepthSize > 1) {
						folderNameList.set(folderDepthSize-2, previousFolder+1);
					}
					cloudStoragePath = String.valueOf((previousFolder+1)+"/"+1);
					logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
				}
			} else if (lastFolder >= 900) {
				countTemp = 0;
				folderNameList.set(folderDepthSize-1, 1);
				if (folderDepthSize > 1) {
					folderNameList.set(folderDepthSize-2, previousFolder+1);
				}
				cloudStoragePath = String.valueOf((previousFolder+1)+"/"+1);
				logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
			}
			countTemp++;
		}
		logger.debug("4000 max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

	/**
	 * Turns 5/8 into [5, 8], and an empty path into [1]; a segment that is not an integer makes
	 * parseInt throw NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<Integer>();

		if (!StringUtils.isEmpty(cloudStoragePath)) {
			// Split the folder path and get the path depth
			String pathList[] = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		} else {
			// Create initial path as 1 if nothing found
			pathListNumbers.add(1);
		}
		return pathListNumbers;
	}

	public FileStatusElement deleteFromODB(PciAuthorizationTokenElement pciTokenElement, String fileNameTodownload,
			String lastStoragePathForSameFile, String deviceUUID) {
		// Deletion is delegated as is, using the caller's storage path and device UUID.
		return office365UploadService.deleteFileFromODB(pciTokenElement, fileNameTodownload, lastStoragePathForSameFile,
				deviceUUID);
	}

	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long deletedFileSize) {
		logger.debug(".....processing for thread...." + Thread.currentThread().getName());

		try {
			// The size is passed as a negative change to the backup overview; a null size throws
			// NullPointerException on unboxing, which the catch logs.
			long updatedSize = -deletedFileSize;
			logger.debug(deviceUUID+"....updateBkpOverviewForDeletedFiles%%......"+updatedSize+"...rem..."+updatedSize);

			backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, updatedSize,null,null,null);

		} catch (Exception e) {
			logger.error("...Exception :" + e.getMessage());
		} catch (Error ee) {
			logger.error("...Exception :" + ee.getMessage());
		}
	}

	public void updateSizeInDeviceBackupOverview(int cloudId, String deviceUUID, Long sizeToUpdatePG, 
			Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize) {
		logger.debug(".....processing for thread...." + Thread.currentThread().getName()+" sizeToUpdatePG "+sizeToUpdatePG
				+" sizeToUpdateInCloud "+sizeToUpdateInCloud+" latestVersionSize "+latestVersionSize
				+" pgCompressedSize "+pgCompressedSize);

		// Unlike updateBkpOverviewForDeletedFiles, failures here are not caught and reach the
		// caller.
		backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, sizeToUpdatePG, sizeToUpdateInCloud, 
				latestVersionSize, pgCompressedSize);
	}

	/**
	 * The mutable per-user entry held in userCountMap; its setters are not synchronized, and in
	 * this class they are called from synchronized methods or code holding the per-email lock.
	 */
	public class UserOdbElement {
		Integer count;
		Long timeMillis;
		String path;

		public UserOdbElement(Integer count, Long timeMillis, String path) {
			super();
			this.count = count;
			this.timeMillis = timeMillis;
			this.path = path;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Long getTimeMillis() {
			return timeMillis;
		}

		public void setTimeMillis(Long timeMillis) {
			this.timeMillis = timeMillis;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

	public FileStatusElement deleteFromODBUsingGraph(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID, String driveId) {
		// Graph counterpart of deleteFromODB, with the target drive id passed through.
		return graphUploadService.deleteFileFromODB(pciTokenElement, fileName,
				cloudStoragePath, deviceUUID, driveId);
	}
}
