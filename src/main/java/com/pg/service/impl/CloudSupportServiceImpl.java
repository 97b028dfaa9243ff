/*
 * Moves encrypted backup and sync chunks between this server and its storage targets: jclouds blob
 * stores (S3, Swift, Azure Blob, Backblaze B2, filesystem), a local storage folder tree, an FTP
 * server, OneDrive through either Microsoft Graph or the older token API, and Google Drive.
 * Upload, download and delete each start from a Cloud record. Its credential list, plus any
 * credential from the user's backup policy, and its customisable license entries decide which
 * targets are tried. Blob store calls build a BlobStoreContext, close it in a finally block, and
 * normalise container names through checkPreConditionForCreateContainer first. Object names must
 * agree across the flows: the "_1" suffix added while a chunk delete runs, the user-folder prefix
 * on S3 and B2 keys, and the MD5-Base64 names used for OneDrive lookups. Results and failure codes
 * go back to callers in FileStatusElement.
 */
package com.pg.service.impl;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.dao.BlackListUserDao;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCredentials;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.MSGTokens;
import com.parablu.pcbd.domain.MiniCloud;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.BackBlazeUtil;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.GraphDownloadService;
import com.pg.service.Office365DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.azureblob.AzureBlobApiMetadata;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.AzureBlob;
import org.jclouds.b2.B2Api;
import org.jclouds.b2.B2ApiMetadata;
import org.jclouds.b2.domain.B2Object;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.domain.Location;
import org.jclouds.http.options.GetOptions;
import org.jclouds.io.Payload;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.SwiftApiMetadata;
import org.jclouds.openstack.swift.v1.domain.SwiftObject;
import org.jclouds.openstack.swift.v1.features.ObjectApi;
import org.jclouds.s3.S3ApiMetadata;
import org.jclouds.s3.S3Client;
import org.jclouds.s3.domain.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * This class contains all methods to interact with cloud for purpose of upload and download.
 */
public class CloudSupportServiceImpl implements CloudSupportService {

	/**
	 * Provider id compared case-insensitively against credential providers. Together with s3 and
	 * aws-s3 it gets the lower-cased user folder as key prefix outside sync. Uploads to it above
	 * 5242880 bytes go through BackBlazeUtil instead of jclouds.
	 */
	public static final String BACK_BLAZE = "b2";
	/**
	 * Cloud name that marks a credential as the local storage target. That credential's endpoint
	 * URL is then the base folder, as resolved by getLocalStoragePath, and its presence also
	 * switches container naming to the stricter local rule.
	 */
	public static final String LOCAL_STORAGE = "localStorage";
	
	/**
	 * Multipart part size in bytes (1 MiB). It is kept as a string because it goes straight into
	 * the jclouds properties.
	 */
	private static final String MULTIPART_PART_SIZE = "1048576";
	private static final String UPLOADING_TO_CLOUD = " uploading to cloud .... ";
	private static final String CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE = " CONTAINER NAME IS EMPTY............ Remove this logic ... Testing purpose";

	private static final String FAILED = " failed.";
	private static final String AWS_S3 = "aws-s3";
	private static final String S3 = "s3";
	private static final String PARABLU = "ParaBlu";
	private static final String IN_CONTAINER = " in container ...";
	private static final String EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER = "Exception While Download File From Local Server :";
	/**
	 * Set only through setSyncFileDao, not autowired like the fields below. The sync paths read it
	 * for the mini cloud lookup and the last sync file, so it must be set before sync uploads,
	 * restores or local storage path checks run.
	 */
	private SyncFileDao syncFileDao;
	@Autowired
	private Office365DownloadService office365DownloadService;
	@Autowired
	private UtilDao utilDao;
	@Autowired
	private Office365UploadServiceImpl office365UploadService;
	@Autowired
	private GraphDownloadService graphDownloadService;

	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	@Autowired
	private BlackListUserDao blackListUserDao;

	private Logger logger = LoggerFactory.getLogger(CloudSupportServiceImpl.class);

	/**
	 * Buffer size given to every BufferedInputStream that downloadFile hands back, for both the
	 * blob store path and the local storage path.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	public CloudSupportServiceImpl() {
	}

	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	public void setOffice365DownloadService(Office365DownloadService office365DownloadService) {
		this.office365DownloadService = office365DownloadService;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	/**
	 * Identity and credential are only set when non-empty. The endpoint is applied for s3 and
	 * swift only, and is the base directory for filesystem; every other provider uses its own default.
	 */
	private BlobStoreContext getBlobStoreContext(String providerId, String identity, String passKey, String endpointUrl,
			String partSize, int numThreads) {

		Properties properties = new Properties();
		if (!StringUtils.isEmpty(identity)) {
			properties.setProperty(providerId + ".identity", identity);
		}

		if (!StringUtils.isEmpty(passKey)) {
			properties.setProperty(providerId + ".credential", passKey);
		}

		// Set the part size
		properties.setProperty("jclouds.mpu.parts.size", partSize);

		// Set number of threads.......
		properties.setProperty("jclouds.mpu.parallel.degree", Integer.toString(numThreads));
		if ("filesystem".equalsIgnoreCase(providerId)) {
			properties.setProperty("jclouds.filesystem.basedir", endpointUrl);
		}

		// Create the context.......
		ContextBuilder credentials = ContextBuilder.newBuilder(providerId).overrides(properties);

		if (S3.equalsIgnoreCase(providerId) || "swift".equalsIgnoreCase(providerId)) {
			credentials.endpoint(endpointUrl);
		}
		// The returned context holds provider connections. Every caller in this class closes it in
		// a finally block, so a new context is built per upload or delete call.
		return credentials.buildView(BlobStoreContext.class);
	}

	/**
	 * Uploads one file to one jclouds blob store and returns true only when the put, or the
	 * BackBlazeUtil upload, finished without throwing. It cleans the object name, normalises the
	 * container and creates it when missing, then builds the key: an optional "_1" suffix, then
	 * the user-folder prefix for S3, aws-s3 and b2 outside sync. A container that cannot be
	 * checked or created makes it return false before sending data. Every Exception and Error is
	 * caught and logged, and the context is closed in all cases.
	 */
	@Override
	public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, File file, String directoryName, boolean isSync, Cloud cloud,
			boolean isChunkDeleteProcessStarted) {

		boolean uploadSuccess = false;
		String containerNameTemp = containerName;

		String fileName = file.getName();
		logger.debug("...........$$$$$$$$$$$$$$$$$$$$..........." + fileName);
		try {

			// Drops the last underscore segment before the extension, so a local name like
			// abc_12.bin is stored as abc.bin. When the last underscore lies after the last dot,
			// as in a.b_c, substring throws and the catch leaves the name unchanged. An underscore
			// right before the dot gives an empty segment, and nothing is replaced.
			if (fileName.contains("_") && fileName.contains(".")) {
				String unwantedChar = fileName.substring(fileName.lastIndexOf("_"), fileName.lastIndexOf("."));
				if (!StringUtils.isEmpty(unwantedChar)) {
					fileName = fileName.replace(unwantedChar, "");
				}
			}
		} catch (Exception e1) {
			logger.trace("" + e1);
			logger.error(fileName + " ....unwantedChar.... " + e1.getMessage());
		}

		logger.debug("AFTER...&&&&&&&&&...........$$$$$$$$$$$$$$$$$$$$..........." + fileName);

		logger.error(" inside uploadtocloud..........." + provider);

		BlobStoreContext context = null;
		try {
			context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);

			// Normalisation runs before any container call, so the same name rules apply here as
			// in downloadFromCloud and the delete methods. Otherwise the stored and the requested
			// container would differ.
			containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();

			// Only Swift gets an explicit location for container creation, namely the first
			// assignable one. Other providers pass null and use their default location.
			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}

			boolean blobExists = createContainerIfNotExists(containerNameTemp, blobStore, location);
			logger.debug(provider + " blob exists vals......... " + blobExists);

			// The early return still runs the finally block, so the context is closed even when no
			// upload was attempted.
			if (!blobExists) {
				return false;
			}

			// The "_1" suffix must match the one added in the other uploadToCloud and in
			// uploadFileToLocalStorage, so the recorded name and the stored object stay the same.
			if (isChunkDeleteProcessStarted) {
				fileName = fileName + "_1";
			}

			// Example: provider s3, folder alice, name chunk gives the key alice/chunk. Sync
			// uploads keep the bare name. downloadFromCloud builds the same folder/name key from
			// its folderName argument.
			if ((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)
					|| CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(provider))
					&& !StringUtils.isEmpty(directoryName) && !isSync) {
				fileName = directoryName + "/" + fileName;
			}

			logger.debug(provider + " upload to dir ...." + directoryName + ". flag..." + isSync + "...filename..."
					+ fileName + "..blobexists .." + blobExists + "...file length..." + file.length());

			String putBlobStr = "";
			Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();

			// B2 files above 5242880 bytes (5 MiB) are sent by BackBlazeUtil with the normalised
			// container and the folder name. The blob built above is not sent in that case, and
			// putBlobStr stays empty.
			if ((file.length() > 5242880) && CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(provider)) {
				BackBlazeUtil backBlazeUtil = new BackBlazeUtil();
				backBlazeUtil.uploadToBlackBlaze(identity, passKey, containerNameTemp, file, directoryName);
			} else {
				logger.debug("upload @@SUCCESSFUL....without multipart..." + fileName);
			
					putBlobStr = blobStore.putBlob(containerNameTemp, blob);
				
			}

			logger.debug(putBlobStr + "...upload @@SUCCESSFUL......." + fileName);
			uploadSuccess = true;

		} catch (Error ee) {
			// Error subclasses are caught as well. A linkage or memory failure inside the provider
			// library therefore reports false to the caller instead of propagating. uploadSuccess
			// keeps its initial false.
			logger.error(fileName + " new......upload error .... " + ee.getMessage());

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(fileName + " ....upload failed .... " + e.getMessage());
			uploadSuccess = false;
		} finally {
			if (context != null) {
				context.close();
			}
		}

		return uploadSuccess;
	}

	/**
	 * Returns true when the container already exists or was just created. A create call that
	 * returns false, or any exception such as a refused connection, gives false, and uploadToCloud
	 * then stops before sending data.
	 */
	private boolean createContainerIfNotExists(String containerNameTemp, BlobStore blobStore, Location location) {
		boolean blobExists = false;
		try {
			boolean containerExists = blobStore.containerExists(containerNameTemp);
			if (containerExists) {
				blobExists = true;
			} else {

				boolean isContainerCreated = blobStore.createContainerInLocation(location, containerNameTemp);
				if (isContainerCreated) {
					blobExists = true;
				}

			}
		}

		catch (Exception ee) {
			logger.debug(" unable to connect to ccloud ... " + ee);
			logger.error("Exception while conecting cloud " + ee.getMessage());
			blobExists = false;
		}
		return blobExists;
	}

	/**
	 * Produces the container name used by every blob store call in this class. It lower-cases
	 * first and appends a fixed suffix when the name has fewer than 3 characters. With a
	 * localStorage credential on the cloud, every character other than letters, digits and commas
	 * becomes '-'. Otherwise spaces become '-', '.' becomes '-46', '@' becomes '-64' and '_'
	 * becomes '-95'. Example without local storage: 'John.Doe@x' becomes 'john-46doe-64x'. An
	 * empty name comes back unchanged.
	 */
	private String checkPreConditionForCreateContainer(String containerName, Cloud cloud) {
		String containerNameTemp = containerName;
		containerNameTemp = containerNameTemp.toLowerCase();

		StringBuilder sb = new StringBuilder();

		if (!StringUtils.isEmpty(containerNameTemp)) {
			if (containerNameTemp.length() < 3) {
				containerNameTemp = containerNameTemp + "-parablu";
			}

			boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);

			if (isLocalStorageEnabled) {
				containerNameTemp = containerNameTemp
						.replaceAll("[^A-Za-z0-9,]", "-");
				containerNameTemp = containerNameTemp.replaceAll(" ",
						"-");
			} else {
				containerNameTemp = containerNameTemp.replace(" ",
						"-");
				containerNameTemp = containerNameTemp.replace(".", "-46");
				containerNameTemp = containerNameTemp.replace("@", "-64");
				containerNameTemp = containerNameTemp.replace("_", "-95");
			}
			sb.append(containerNameTemp);
			return sb.toString();
		}

		return containerNameTemp;

	}

	/**
	 * This method is to perform upload operation to all cloud depending upon the preference avaialbale in cloud.
	 */
	@Override
	public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, String userName,
			boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter, BackupFile backupFile,
			String gateWayName, boolean isChunkDeleteProcessStarted) {

		// Copies are kept because the container and user name are reassigned per credential, and
		// for sync to a mini cloud owner, while the original userName still feeds the MemoryStore
		// key and the blacklist entries.
		String containerNameTemp = containerName;
		String userNameTemp = userName;

		// allCloudUploadSuccess ends up as the value from the last target that set it, in this
		// order: credential loop, FTP, local storage, OneDrive, Google Drive. If it is false at
		// the end, the returned status is forced to false, even when an earlier target set it
		// true.
		boolean allCloudUploadSuccess = false;
		FileStatusElement fileStatusElement = new FileStatusElement();

		String cloudName = "";
		// The user is looked up with cloud id 1, not with the passed cloud's id as in downloadFile
		// and deleteFromCloud.
		User userByName = utilDao.getUserForName(1, userNameTemp);

		try {

			// Sync uploads are never throttled. Each permit stands for about one KiB: a 10240-byte
			// file takes 10 permits, and anything below 1024 bytes takes the minimum of 1.
			if (null != rateLimiter && !isSync) {
				logger.debug("Inside rateLimiter not nulll>>>>>");
				// At least one permit, RateLimiter rejects zero permits
				rateLimiter.acquire(Math.max(1, (int) encryptedFile.length() / 1024));
			}
			
			// Fallback container for providers that keep the incoming name. S3, aws-s3 and b2
			// credentials replace it inside the loop with their own container, or with their
			// identity when that is empty.
			if (StringUtils.isEmpty(containerNameTemp)) {
				containerNameTemp = PARABLU.toLowerCase();
			}

			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();

			// A policy credential is appended to the list obtained from
			// cloud.getCloudCredentials(), so the loop below tries it after the cloud's own
			// credentials.
			if (null != userByName && !StringUtils.isEmpty(userByName.getPolicyName())) {
				BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), userByName.getPolicyName());
				if (null != backupPolicy) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (null != cloudCredentials) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}

			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}

			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

			boolean isODBEnabled = isODBEnabled(licenseDetails);

			boolean isGDEnabled = isGDEnabled(licenseDetails);
			boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);

			// With no credential, no OneDrive or Google Drive license and local storage switched
			// off in the properties, no target can take the file. The status is then false, and
			// the user is recorded in MemoryStore under "404_" plus the user name, with 1800000 as
			// the lifetime argument, but only when no entry exists yet.
			if (CollectionUtils.isEmpty(cloudCredentialsList) && !isODBEnabled && !isGDEnabled
					&& !PCHelperConstant.getPropertyFileValueLocalStorageEnabled()) {
				fileStatusElement.setUploadStatus(false);
				String userBlockedForWrite = "404_" + userName;
				Object obj = MemoryStore.get(userBlockedForWrite);
				if (null == obj) {
					MemoryStore.add(userBlockedForWrite, userName, 60 * 30 * 1000L);
				}
				return fileStatusElement;
			}

			boolean isLocalStorageEnabled = false;
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) {

				// Each non-null credential is tried in list order, and every result overwrites the
				// upload status and encoded name, so with several credentials the last one
				// decides. A localStorage credential also goes through the jclouds upload here
				// with its own provider, and in addition it turns on the local storage copy below.
				for (CloudCredentials cc : cloudCredentialsList) {
					if (null == cc) {
						continue;
					}

					logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());

					if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
						logger.debug(" local storage flag ..... ");
						isLocalStorageEnabled = true;
					}

					try {
						cloudName = cc.getCloudName();
						String directoryName = "";

						// For S3-style providers the object goes under a folder named after the
						// lower-cased user. An empty container name falls back to the credential
						// identity.
						if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
								|| CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
							directoryName = userNameTemp.toLowerCase();
							containerNameTemp = cc.getContainerName();
							if (StringUtils.isEmpty(cc.getContainerName())) {
								containerNameTemp = cc.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
										+ containerNameTemp);
							}
						}

						logger.debug("... trying to upload to cloud ..... " + cc.getCloudName());

						boolean uploadToCloud = uploadToCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
								cc.getEndPointUrl(), containerNameTemp, encryptedFile, directoryName, isSync, cloud,
								isChunkDeleteProcessStarted);

					
							fileStatusElement.setUploadStatus(uploadToCloud);
						

						// A failed B2 upload of a file above 5242880 bytes ends the whole method
						// at once with status code 6789. FTP, local storage, OneDrive and Google
						// Drive are then skipped.
						if (!uploadToCloud && encryptedFile.length() > 5242880
								&& CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
							logger.error("..... backblaze jcloud does not support large file so return false ....");
							fileStatusElement.setUploadStatus(uploadToCloud);
							fileStatusElement.setUploadStatuscode(6789);
							return fileStatusElement;
						}

						// The reported encoded name is the local file name, with the same "_1"
						// suffix the low-level upload adds to the stored object while a chunk
						// delete runs.
						String cloudUploadedName = encryptedFile.getName();
						if (isChunkDeleteProcessStarted) {
							cloudUploadedName = cloudUploadedName + "_1";
						}

						fileStatusElement.setEncodedFileName(cloudUploadedName);
						allCloudUploadSuccess = uploadToCloud;
						if (uploadToCloud) {
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed ..");
						} else {
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " failed ..");
						}

					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
						fileStatusElement.setUploadStatus(false);
					}
				}
			}

			// When FTP sync is enabled, its result replaces both the status and the overall flag,
			// whatever the blob stores reported.
			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
				
				cloudName = "Ftp-Server";
				boolean ftpUploadSuccess = uploadFileToFTPPath(encryptedFile);

				fileStatusElement.setUploadStatus(ftpUploadSuccess);
				allCloudUploadSuccess = ftpUploadSuccess;
			}

			// The local storage copy returns a new FileStatusElement, which discards the status
			// and encoded name set in the loop. allCloudUploadSuccess is set true so that the
			// final override keeps that element's own status.
			if (isLocalStorageEnabled) {
				logger.debug(" local storage flag ..... ");
				cloudName = "Local";

				boolean uploadSuccess = false;
				String cloudStoragePath = getLocalStoragePath(cloudCredentialsList);
				fileStatusElement = uploadFileToLocalStorage(encryptedFile, uploadSuccess, userNameTemp, isSync,
						lastStoragePathForSameFile, cloud.getCloudName(), cloudStoragePath, isChunkDeleteProcessStarted);

				allCloudUploadSuccess = true;
			}

			// OneDrive branch. For sync, a file inside a mini cloud is uploaded under the mini
			// cloud owner's name. Graph mode uses the cloud-wide MSG tokens and a drive id looked
			// up for the account. The older mode uses per-user tokens when the user-level license
			// is present, and otherwise the cloud's service account tokens.
			if (isODBEnabled) {
				logger.error(userNameTemp + " ISODB ENABLED ........ " + isODBEnabled + "......"
						+ userByName.getOdbLoginId());

				if (isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}

				if (cloud.getGraphApiEnabled() == 1) {
					MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloud.getCloudId());
					if (msgTokens != null) {
						PciAuthorizationTokenElement pciTokenElement = getMSGTokenElement(msgTokens, null);
						pciTokenElement.setUserName(userNameTemp);

						OneDriveUtil odbUtil = OneDriveUtil.getInstance();
						// The account id is the user's OneDrive login id when set, otherwise the
						// e-mail, both lower-cased. The same rule is used in the legacy branch, in
						// the delete paths, in getCountOfFilesInFolder and in uploadToOneDrive.
						if (StringUtils.isEmpty(userByName.getOdbLoginId())) {
							pciTokenElement.setAccountId(userByName.getEmailId().toLowerCase());
						} else {
							pciTokenElement.setAccountId(userByName.getOdbLoginId().toLowerCase());
						}

						boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
						logger.debug("...muxedEnabled......user OdbLoginId is empty or return..." + muxedEnabled);

						// In muxed mode a user without a OneDrive login id is not uploaded. The
						// user is saved with backup target unassigned and error code 204, and the
						// method returns a false status at once.
						if (null != userByName && muxedEnabled
								&& StringUtils.isEmpty(userByName.getOdbLoginId())) {
							fileStatusElement.setUploadStatus(false);
							logger.debug("...muxedEnabled..." + muxedEnabled
									+ "...user OdbLoginId is empty or return...");
							userByName.setBackupTargetAssigned(false);
							userByName.setBackupTargetErrorCode(204);
							utilDao.saveUser(1, userByName);
							return fileStatusElement;
						}
						String driveId = OneDriveUtil.getPBFolderItemId(pciTokenElement.getAccessToken(),
								pciTokenElement.getAccountId());
						// The OneDrive name drops the backup file id and any underscore suffix
						// from the local name. Example with id 77: 'abcd.77_2' becomes 'abcd'.
						String encryptedFileName = removeIdFromChunkName(backupFile.getId(), encryptedFile);
						fileStatusElement = odbUtil.uploadToODBUsingGraph(pciTokenElement, isSync, fileStatusElement,
								encryptedFile, lastStoragePathForSameFile, backupFile.getDeviceUUID(),
								userByName.getUserName(), gateWayName, encryptedFileName, driveId);

						// A successful upload marks the user's backup target as assigned again
						// when it was not. It also removes the user from the blacklist, and that
						// call runs on every success, whatever the flag was.
						if (null != userByName && !userByName.isBackupTargetAssigned()
								&& fileStatusElement.isUploadStatus()) {
							logger.debug(
									"...File uploaded but backup target assigned is false so update as true..."+userByName.getUserName());
							utilDao.updateBkpTargetStatus(cloud.getCloudId(),
									userByName.getUserName());

						}
						if (fileStatusElement.isUploadStatus()) {
							blackListUserDao.deleteBlackListUserByUserName(1, userByName.getUserName());
						}

						// Set true whenever tokens existed. The final override then leaves alone
						// the status that the OneDrive upload itself returned.
						allCloudUploadSuccess = true;
					} else {
						allCloudUploadSuccess = false;
						logger.error(
								" Onedrive account has expired or not configured for user ..msg tokens null.. "
										+ userNameTemp);
					}

				} else {
				PciAuthorizationTokens pciAuthorizationTokens = null;
				boolean isServiceAcct = false;
				if (isODBUserLevelEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
							userNameTemp);
				} else {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
					// Marks the token element as a service account element when the cloud-wide
					// tokens are used instead of the user's own.
					isServiceAcct = true;
				}
				if (pciAuthorizationTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					pciTokenElement.setServiceAcct(isServiceAcct);

					boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
					logger.debug("...muxedEnabled......user OdbLoginId is empty or return..." + muxedEnabled);

					if (null != userByName && muxedEnabled
							&& StringUtils.isEmpty(userByName.getOdbLoginId())) {
						fileStatusElement.setUploadStatus(false);
						logger.debug("...muxedEnabled..." + muxedEnabled
								+ "...user OdbLoginId is empty or return...");
						userByName.setBackupTargetAssigned(false);
						userByName.setBackupTargetErrorCode(204);
						utilDao.saveUser(1, userByName);
						return fileStatusElement;
					}

					OneDriveUtil odbUtil = OneDriveUtil.getInstance();
					if (StringUtils.isEmpty(userByName.getOdbLoginId())) {
						pciTokenElement.setAccountId(userByName.getEmailId().toLowerCase());
					} else {
						pciTokenElement.setAccountId(userByName.getOdbLoginId().toLowerCase());
					}

					logger.debug(userByName.getOdbLoginId()
							+ " ....uploading using odbutil for user login id....... " + userByName.getEmailId());

					String encryptedFileName = removeIdFromChunkName(backupFile.getId(), encryptedFile);
					// Unlike the Graph call, the legacy upload also receives
					// isChunkDeleteProcessStarted, so that path can apply the "_1" naming itself.
					fileStatusElement = odbUtil.uploadToODB(pciTokenElement, isSync, fileStatusElement, encryptedFile,
							lastStoragePathForSameFile, backupFile.getDeviceUUID(), userByName.getUserName(),
							gateWayName, encryptedFileName, isChunkDeleteProcessStarted);

					if (null != userByName && !userByName.isBackupTargetAssigned()
							&& fileStatusElement.isUploadStatus()) {

						logger.debug(
								"...File uploaded but backup target assigned is false so update as true..."+userByName.getUserName());
						utilDao.updateBkpTargetStatus(cloud.getCloudId(),
								userByName.getUserName());

					}
					if (fileStatusElement.isUploadStatus()) {
						blackListUserDao.deleteBlackListUserByUserName(1,
								userByName.getUserName());
						}

					allCloudUploadSuccess = true;
				} else {
					allCloudUploadSuccess = false;
					logger.error(
							" Onedrive account has expired or not configured for user ... " + userNameTemp);
				}

			}
			}

			// Google Drive branch: service account tokens when that license entry is present,
			// otherwise per-user tokens. The account id is the login id or e-mail without
			// lower-casing. The chunk keeps its full local file name, unlike the id-stripped
			// OneDrive name.
			if (isGDEnabled) {
				logger.error(userNameTemp + " Google drive ENABLED ........ " + isODBEnabled + "......"
						+ userByName.getOdbLoginId());

				if (isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
				PciAuthorizationTokens pciAuthorizationTokens = null;
				if (isGDServiceAcctEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				} else {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
							userNameTemp);
				}
				if (pciAuthorizationTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
					if (StringUtils.isEmpty(userByName.getOdbLoginId())) {
						pciTokenElement.setAccountId(userByName.getEmailId());
					} else {
						pciTokenElement.setAccountId(userByName.getOdbLoginId());
					}

					pciTokenElement.setCloudName(cloud.getCloudName());
					pciTokenElement.setServiceAcct(isGDServiceAcctEnabled);

					String cloudChunkName = encryptedFile.getName();
					
					logger.debug(userByName.getOdbLoginId()
							+ " ....uploading using googleDriveUtil for user login id....... " + userByName.getEmailId());
					fileStatusElement = googleDriveUtil.uploadToGD(pciTokenElement, isSync, fileStatusElement,
							encryptedFile, lastStoragePathForSameFile, cloudChunkName, backupFile.getDeviceUUID(),
							userByName);

									
					allCloudUploadSuccess = true;
				} else {
					allCloudUploadSuccess = false;
					logger.error(" Google drive account has expired or not configured for user ... " + userNameTemp);
				}

			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			// A failure whose message contains ResourceNotFound saves the user with backup target
			// unassigned and error code 404. It then adds a blacklist entry with response code
			// "404" for this component, or updates an existing entry that carries a different
			// code. Any other exception only forces the status to false.
			if(e.getMessage() != null && e.getMessage().contains("ResourceNotFound")) {
				fileStatusElement.setUploadStatus(false);
				logger.debug("URL not found of that user so make backupTargetAssigned as false for "+userByName.getUserName());
				userByName.setBackupTargetAssigned(false);
				userByName.setBackupTargetErrorCode(404);
				utilDao.saveUser(1, userByName);
				BlackListUser blackListUserObj = blackListUserDao.getBlackListUserbyName(1, userName, PCHelperConstant.getComponentName());
				if(null==blackListUserObj) {
					BlackListUser blackListUser = new BlackListUser();
				    blackListUser.setResponseCode("404");
					blackListUser.setUserName(userName);
					blackListUser.setLocalHost(PCHelperConstant.getComponentName());
					blackListUserDao.saveBlackListUser(1, blackListUser);
				}else if(!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
				  blackListUserDao.updateBlackListUserWithCode(1,userName,PCHelperConstant.getComponentName(),"404");
				}
			}
			allCloudUploadSuccess = false;
		}

		logger.debug(allCloudUploadSuccess + " upload variable ");

		if (!allCloudUploadSuccess) {
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}

	/**
	 * Example with id 77: 'abcd.77_2' loses '.77' and becomes 'abcd_2', then everything from the
	 * first underscore is cut, giving 'abcd'. On an exception, the name reached so far is
	 * returned.
	 */
	private String removeIdFromChunkName(String bkpFileId, File encryptedFile) {
		String encryptedFileName = encryptedFile.getName();

		try {
			logger.debug(encryptedFileName + ">>>>>>>>>>>>>>> BEFORE...." + encryptedFileName);
			if (encryptedFileName.contains("." + bkpFileId)) {
				encryptedFileName = encryptedFileName.replaceAll("." + bkpFileId, "");
			}
			logger.debug(encryptedFileName);

			if (encryptedFileName.contains("_")) {

				encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));

			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace("" + e);
		}
		return encryptedFileName;
	}

	/**
	 * To retrieve user name for sync, if sync share at mini cloud level and all users should restore file under the mini cloud then get mini cloud owner
	 * userName.
	 */
	private String getUserNameForSync(BackupFile backupFile, String userNameTemp) {
		// Reads all mini clouds of cloud 1 on each call. When the file path's mini cloud segment
		// names one of them, the owner replaces the user name. getMiniCloudOwner returns null only
		// when no name matches, and isPathInsideMC has just ruled that out.
		List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
		String mcNameForPath = getMCName(backupFile.getFilePath());
		boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
		if (isPathIsideMiniCloud) {
			return getMiniCloudOwner(miniCloudElementList, mcNameForPath);
		}
		return userNameTemp;
	}

	/**
	 * To retrieve cloud level is ODB enabled or not.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		// The four license checks share one rule: a case-insensitive match of an entry name
		// against a fixed label, skipping null entries. The first match wins, and an empty list
		// gives false.
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * To retrieve cloud level is ODB user level enabled or not.
	 */
	private boolean isODBUserLevelEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB User Level Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * To retrieve cloud level is GD enabled or not.
	 */
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "Google Drive Enabled".equalsIgnoreCase(license.getName())) {
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	/**
	 * To retrieve cloud level is GD Service account is enabled or not. If compnay uses service account credential then make it as true else, user level token used.
	 */
	private boolean isGDServiceAcctEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDServiceAcctEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "GD Service Account Enabled".equalsIgnoreCase(license.getName())) {
				isGDServiceAcctEnabled = true;
				break;
			}
		}
		return isGDServiceAcctEnabled;
	}

	/**
	 * Copies the stored tokens, client settings, storage type name, account id, SharePoint URL and
	 * cloud name into a transfer element. The user name comes from looking up the token's user id
	 * in cloud 1. Every caller in this class then sets its own user name, and most also set their
	 * own account id. A null argument gives an empty element.
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();

		if (pciAuthorizationTokens == null) {
			return tokenElement;
		}

		String accessToken = pciAuthorizationTokens.getAccessToken();
		String authenticationToken = pciAuthorizationTokens.getAuthenticationToken();
		String clientId = pciAuthorizationTokens.getClientId();
		String clientSecret = pciAuthorizationTokens.getClientSecret();
		String emailId = pciAuthorizationTokens.getEmailId();
		String redirectUri = pciAuthorizationTokens.getRedirectUri();
		String refreshToken = pciAuthorizationTokens.getRefreshToken();

		tokenElement.setAccessToken(accessToken);
		tokenElement.setAuthenticationToken(authenticationToken);
		tokenElement.setClientId(clientId);
		tokenElement.setClientSecret(clientSecret);
		tokenElement.setEmailId(emailId);
		tokenElement.setRedirectUri(redirectUri);
		tokenElement.setRefreshToken(refreshToken);
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
		User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
		if (null != user) {
			tokenElement.setUserName(user.getUserName());
		}

		return tokenElement;
	}

	/**
	 * This method is to perform upload operation to local storage.
	 */
	private FileStatusElement uploadFileToLocalStorage(File encryptedFile, boolean uploadSuccess, String userName,
			boolean isSync, String lastStoragePathForSameFile, String cloudName, String localStoragePath, boolean isChunkDeleteProcessStarted) {

		// The storage sub-folder is the caller's last path for the same file when given. Otherwise
		// it is the path of the newest chunk of the user's latest file, with "1" as default. Sync
		// uploads may move on to a new numbered folder through getSyncStoragePath, while backup
		// uploads keep the chosen path. The file is then copied to <base>/<sync or
		// backup>/<user>/<path>/<name>, for example /data/backup/alice/3/chunk, with "_1" appended
		// while a chunk delete runs.
		FileStatusElement fileStatusElement = new FileStatusElement();
		String lastCloudStoragePath = "";
		if (!StringUtils.isEmpty(lastStoragePathForSameFile)) {
			logger.error(" lastStoragePathForSameFile exists >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastStoragePathForSameFile); 
			lastCloudStoragePath = lastStoragePathForSameFile;
		}
		else {
			lastCloudStoragePath = checkDriveStoragePath(cloudName, userName, isSync);
		}

		ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);

		String containerName = "backup";

		Properties properties = new Properties();

		// The intermediate upload folder must exist. If it cannot be created,
		// ParacloudBackupException with code 500 leaves this method, and the caller's outer catch
		// turns it into a failed upload.
		String intermediateUploadFolder = PCHelperConstant.getPropertyFileValueSyncUploadPath();
		logger.debug(isSync + " local upload path for file@@@ .... " + intermediateUploadFolder + " ... storage path ...." + lastCloudStoragePath);

		File intermediateFolder = new File(intermediateUploadFolder);

		if (!intermediateFolder.exists()) {

			if (!intermediateFolder.mkdirs()) {
				throw new ParacloudBackupException("Folder Cannot be created",
						500);
			}

		}

		String bkpPath = null;
		if (isSync) {
			containerName = "sync";
			logger.debug(" ### inside sync path .......... " + containerName);
			try {
				lastCloudStoragePath = getSyncStoragePath(userName, fileStatusElement, lastCloudStoragePath, folderNameList,
						containerName, properties, localStoragePath);

				bkpPath = localStoragePath + "/sync";

			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File to Local Storage :" + e.getMessage());

			}
		} else {
			logger.debug(" ### inside backup path .......... " + containerName);

			try {

				bkpPath = localStoragePath + "/backup";

			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
			}
		}

		try {
			String cloudChunkName = encryptedFile.getName();

			if (isChunkDeleteProcessStarted) {
				cloudChunkName = cloudChunkName + "_1";
			}
			String bkpCompletePath = bkpPath + "/" + userName
					+ "/" + lastCloudStoragePath
					+ "/" + cloudChunkName;
			logger.debug("....................***************..............." + bkpCompletePath);
			// FileUtils.copyFile creates missing parent folders of the target and overwrites an
			// existing file, so a repeated upload of the same chunk replaces the earlier copy.
			FileUtils.copyFile(encryptedFile.getAbsoluteFile(), new File(bkpCompletePath));

			// For sync, getSyncStoragePath has already stored the same path on this element; for
			// backup, the path is recorded only here.
			fileStatusElement.setUploadStatus(true);
			fileStatusElement.setCloudStoragePath(lastCloudStoragePath);

			fileStatusElement.setEncodedFileName(cloudChunkName);
		} catch (IOException e) {
			logger.debug("..........Inside exception.........");
			logger.trace("" + e);
			logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
			fileStatusElement.setUploadStatus(false);

		}

		return fileStatusElement;
	}

	/**
	 * Counts the entries in <base>/<container>/<user>/<last path>, creating that folder first, and
	 * lets checkDriveStoragePathAndCount pick the folder for the next file. That folder is
	 * created, and its relative path is returned and stored in fileStatusElement. The method is
	 * synchronized on this service, so two uploads through one instance do not count the same
	 * folder at the same time.
	 */
	private synchronized String getSyncStoragePath(String userName, FileStatusElement fileStatusElement,
			String lastCloudStoragePath, ArrayList<Integer> folderNameList, String containerName,
			Properties properties, String localStoragePath) throws IOException {
		String containerNameTemp = containerName;
		String syncPath = localStoragePath + "/" + containerNameTemp + "/" + userName;
		File file = new File(syncPath + "/" + lastCloudStoragePath);
		if (!file.exists())
			file.mkdirs();

		// Files.list keeps a directory handle open, so the stream is closed right after counting.
		Stream<Path> list = Files.list(Paths.get(syncPath + "/" + lastCloudStoragePath));
		long count = list.count();
		list.close();

		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int) count);

		String syncNewPath = syncPath + "/" + cloudStoragePath;
		File newfile = new File(syncNewPath);
		if (!newfile.exists())
			newfile.mkdirs();

		containerNameTemp = cloudStoragePath;
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());

		fileStatusElement.setCloudStoragePath(containerNameTemp);
		logger.debug(cloudStoragePath + " .................sync................... " + count + "  .... containername .... "
				+ containerNameTemp);
		return containerNameTemp;
	}

	/**
	 * Same rollover as getSyncStoragePath, but under <bkpPath>/<user>. It returns and records only
	 * the last folder name instead of the relative path: for a chosen path 3/7 it yields 7.
	 */
	@SuppressWarnings("unused")
	private synchronized String getBkpCurrentStoragePath(String userName, FileStatusElement fileStatusElement,
			String lastCloudStoragePath, ArrayList<Integer> folderNameList, Properties properties, String bkpPath)
			throws IOException {
		String bkpCompletePath = bkpPath + "/" + userName
				+ "/" + lastCloudStoragePath;

		File file = new File(bkpCompletePath);
		if (!file.exists())
			file.mkdirs();

		Stream<Path> list = Files.list(Paths.get(bkpCompletePath));
		long count = list.count();
		list.close();

		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int) count);

		String bkpNewPath = bkpPath + "/" + userName
				+ "/" + cloudStoragePath;
		File newfile = new File(bkpNewPath);
		if (!newfile.exists())
			newfile.mkdirs();

		String containerName = newfile.getName();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());

		fileStatusElement.setCloudStoragePath(containerName);
		logger.debug(cloudStoragePath + " ............backup..........getBkpCurrentStoragePath.............. " + count
				+ "  .... containername .... " + containerName);
		return containerName;
	}

	/**
	 * Stores the file on the configured FTP host in binary mode, at the sync upload path plus the
	 * separator plus the file name. It returns false on a refused login, a rejected store or any
	 * exception. The connection is disconnected in finally, and disconnect errors are only logged.
	 */
	private boolean uploadFileToFTPPath(File file) {
		boolean success = true;
		FTPClient ftpClient = new FTPClient();

		try {

			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());

			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(),
					PCHelperConstant.getSyncFtpPwdProperty());
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			if (login) {
				logger.debug("Connection established...");
				boolean uploaded;
				try (FileInputStream inputStream = new FileInputStream(file)) {
					uploaded = ftpClient.storeFile(
						PCHelperConstant.getPropertyFileValueSyncUploadPath()
								+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + file.getName(),
						inputStream);
				}

				logger.debug(file.getPath() + " .....File path and file name....   " + file.getName());

				if (uploaded) {
					logger.debug("File uploaded successfully !");
				} else {
					success = false;
					logger.debug("Error in uploading file !!!!! " + ftpClient.getReplyCode());
				}

				boolean logout = ftpClient.logout();
				if (logout) {
					logger.debug("Connection close...");
				}

			} else {
				success = false;
				logger.debug("Connection fail...");
			}

		} catch (Exception e) {
			success = false;
			logger.trace("" + e);
			logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
		} finally {

			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
			}

		}

		return success;
	}

	/**
	 * Fetches the sync upload path plus the separator plus fileName from the FTP host into
	 * filePath/fileName, in binary passive mode. IO failures return false, and any other exception
	 * is rethrown as ParacloudBackupException with code 507. The output file is created only after
	 * the login succeeds.
	 */
	private boolean downloadFileFromLocalServer(String fileName, String filePath) {

		boolean success = false;
		File tempdownloadDir = new File(filePath);

		FTPClient ftpClient = new FTPClient();

		if (!tempdownloadDir.exists()) {
			// mkdir does not create parents; the caller has created this folder already.
			tempdownloadDir.mkdir();
		}
		try {
			String downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;

			FileOutputStream outputStream = null;

			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());

			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(),
					PCHelperConstant.getSyncFtpPwdProperty());

			if (login) {
				logger.debug("Connection established...");
				outputStream = new FileOutputStream(downloadFileName);
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
				ftpClient.setAutodetectUTF8(true);

				boolean downloaded;
				try {
					downloaded = ftpClient.retrieveFile(
						PCHelperConstant.getPropertyFileValueSyncUploadPath()
								+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName,
						outputStream);
				} finally {
					outputStream.close();
				}

				if (downloaded) {
					success = true;
					logger.debug("File downloaded successfully !");
				} else {
					logger.debug("Error in downloaded file !");
				}

				boolean logout = ftpClient.logout();
				if (logout) {
					logger.debug("Connection close...");
				}

			} else {
				logger.debug("Connection fail...");
			}
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
			throw new ParacloudBackupException("Azure download error",
					507);

		} finally {

			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.error("Exception while closing the Ftp connection..." + e.getMessage());
				logger.error("Exception while closing the Ftp connection..." + e);
			}

		}
		return success;
	}

	/**
	 * Opens the given file as a stream; returns null if the file does not exist.
	 */
	private InputStream convertFileToInputStream(String downloadFileName) {
		InputStream is = null;
		logger.debug("inside converting to file stream!!!!!!!!!!!!!!!!!1");

		try {
			is = new FileInputStream(downloadFileName);
		} catch (FileNotFoundException e) {
			logger.trace("" + e);
			logger.error("File does not exist in path ..... " + downloadFileName + e.getMessage());
		}
		return is;
	}

	/**
	 * Returns a buffered stream of one chunk, or null with code 507 when it cannot be found. A
	 * blob store credential downloads into a temp folder and then hands out a stream. A
	 * localStorage credential reads straight from the storage tree. The OneDrive and Google Drive
	 * branches run only when there is no credential or opening the local file threw. When Google
	 * Drive tokens exist, their result replaces the OneDrive one.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload,
			String userName, String deviceUUID, String containerName, ChunkFile chunkFile, boolean isSyncRequested,
			BackupFile backupFile, FileStatusElement fileStatusElement,String folderName,ChunkDetail chunkDetail, String driveId) {

		String containerNameTemp = containerName;
		String userNameTemp = userName;
		BufferedInputStream bufferedInputStream = null;

		String cloudName = cloud.getCloudName();
		boolean isSync = isSyncRequested;
		// Sync restores land directly in restorePathDir. Backup restores go to a
		// tempdownloadbackup folder under it.
		File tempdownloadDir = downloadPathDir(deviceUUID, cloudName, isSync, restorePathDir);

		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdirs();
		}
		String downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;

		logger.debug(" Before download .... " + downloadFileName);

		CloudCredentials cc = null;
		// The user lookup here uses the cloud's own id, while the upload path uses cloud 1.
		User user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
		if (null != user && !StringUtils.isEmpty(user.getPolicyName())) {
			BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());

			if (null != backupPolicy) {
				cc = backupPolicy.getCloudCredentials();
			}
		}
		// Reads use a single credential: the policy credential, or else the first entry of the
		// cloud's list. Uploads, by contrast, write to every credential.
		if (null == cc) {
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
				cc = cloudCredentialsList.get(0);
			}
		}

		logger.debug(isSync + "...cloud credentials...." + containerNameTemp);

		if (null != cc) {
			logger.debug(cc.getEndPointUrl() + "...cloud credentials nane...." + cc.getCloudName());

			if (!LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
						|| CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {

					containerNameTemp = cc.getContainerName();
					if (StringUtils.isEmpty(cc.getContainerName())) {
						containerNameTemp = cc.getIdentity();
						logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
					}
				}

				if (StringUtils.isEmpty(containerNameTemp)) {
					containerNameTemp = PARABLU.toLowerCase();
				}

				// Lower-cased to match the lower-cased folder prefix that uploads put on S3 and B2
				// keys.
				if(!StringUtils.isEmpty(folderName)) {
				folderName = folderName.toLowerCase();
			}
				boolean isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
						cc.getEndPointUrl(), containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
						tempdownloadDir.getPath(), fileNameToDownload, cloudName, deviceUUID, isSync, fileStatusElement,folderName,cloud);
				// A miss by the requested name is retried once with the chunk's encoded name when
				// one is recorded. If it is still missing, code 507 is set and null is returned.
				if (!isFileDownloaded ) {
					if(chunkDetail!=null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {	
						logger.debug("trying file name download in "+chunkDetail.getEncodedName());		
						isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
								cc.getEndPointUrl(), containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
								tempdownloadDir.getPath(), chunkDetail.getEncodedName(), cloudName, deviceUUID, isSync, fileStatusElement,folderName,cloud);			
						downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkDetail.getEncodedName();
					}
					
					if(!isFileDownloaded) {
						fileStatusElement.setUploadStatuscode(507);
						return null;
					}	
				}

				// getStream reads the path of the name that was downloaded.
				bufferedInputStream = getStream(bufferedInputStream, tempdownloadDir, downloadFileName);
				return bufferedInputStream;
			} else {

				// Local storage lookup. Example with endpoint /data and user alice: a sync read
				// (container equal to the PARABLU constant ignoring case, or empty with a sync
				// request) looks in /data/sync/alice/<path>/<name>. Any other container c looks in
				// /data/backup/c/<path>/<name>. Here <path> is the chunk's cloud storage path and
				// is left out when empty. isSync is recomputed from the container, not taken from
				// the request.
				String localStoragePath = cc.getEndPointUrl();
				String completeDownloadpath = localStoragePath + "/sync";

				completeDownloadpath = completeDownloadpath + "/"
						+ user.getUserName();

				if (StringUtils.isEmpty(containerNameTemp) && isSyncRequested) {
					containerNameTemp =PARABLU;
				}
				if (containerNameTemp.equalsIgnoreCase(PARABLU)) {
					isSync = true;
				} else {
					isSync = false;
				}

				logger.debug("Is Sync value inside local storage>>" + isSync + "cloudStorage path>>"
						+ chunkFile.getCloudStoragePath());
				if (!isSync) {
					completeDownloadpath = localStoragePath + "/backup"
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + containerNameTemp;
				}

				if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
					completeDownloadpath = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ chunkFile.getCloudStoragePath();
				}
				logger.debug(" download from local storage ....... " + completeDownloadpath);

				downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ fileNameToDownload;

				logger.debug(" @##@#@#@#@#download from local storage in path ....... " + downloadFileName);
				try {

					// Fallbacks run in order, each only while the file is still missing. First
					// folder 1 when no storage path was recorded, then the chunk's encoded name in
					// the current folder. Then, with the global check enabled, the first entry in
					// that folder whose name starts with the chunk's MD5.
					File file = new File(downloadFileName);
					if(!file.exists()) {
						logger.debug("File not exists...");
						if(StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
							logger.debug("Chunk storage path is empty to try in folder 1");
							completeDownloadpath= completeDownloadpath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+"1";
							downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
									+ fileNameToDownload;
							logger.debug(" @##@#@#@#@# retry download from local storage in path ....... " + downloadFileName);
							file = new File(downloadFileName);
						}}

					if(!file.exists()) {

						if(chunkDetail!=null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {	
							logger.debug("File not exists...");
                            logger.debug("Chunk storage path is empty to try in folder "+chunkDetail.getEncodedName());						
							downloadFileName= completeDownloadpath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkDetail.getEncodedName();
							logger.debug(" @##@#@#@#@# retry download from local storage in path ....... " + downloadFileName);
							file=new File(downloadFileName);
						}									
					}
					if(PCHelperConstant.isGlobalCheckForLocalStorage()){
						logger.debug("global check is enabled for restore ...");

					if(!file.exists()) {
						logger.debug(" @##@#@#@#@# retry file does not exist after adding cloud storage path and checking encoded name: so try brute force with md5"
								+ completeDownloadpath + "md5....." + chunkDetail.getMd5() );
						
						File dir = new File(completeDownloadpath);
						// dir.list returns null when the folder does not exist, and
						// ArrayUtils.isNotEmpty treats null as empty, so the file stays missing.
						// With several matches, the first one in listing order is taken, and that
						// order is not sorted.
						String[] destFiles = dir.list(new PrefixFileFilter(chunkDetail.getMd5()));
						logger.debug("Check file exist or not for after adding md5 prefix :"+completeDownloadpath);

                    
                        if (ArrayUtils.isNotEmpty(destFiles)) {
							file = new File(completeDownloadpath+"/"+destFiles[0]);

                        }
						logger.debug("End of brute force checking for local storage download....");
					}
					} 
						if(!PCHelperConstant.isGlobalCheckForLocalStorage()) {
							logger.debug("global check is disabled for restore ...");
						}

						if(!file.exists()) {
							fileStatusElement.setUploadStatuscode(507);
							return null;
						}	
				

					// Exceptions while opening are logged and leave the stream null. Control then
					// falls through to the OneDrive and Google Drive checks.
					bufferedInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_CHUNK_SIZE);
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(" FILE DOES NOT EXISTS IN LOCAL STORAGE ...." + fileNameToDownload + e.getMessage());
				}

				if (null != bufferedInputStream)
					return bufferedInputStream;
			}
		}

		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

		boolean isODBEnabled = isODBEnabled(licenseDetails);
		boolean isGDEnabled = isGDEnabled(licenseDetails);
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);

		logger.error(userNameTemp + " ISODB ENABLED .for Download....... " + isODBEnabled);

		// Sync restores from a mini cloud use the owner's name, as on upload. Graph mode builds
		// the token element from the cloud's MSG tokens and the user. The older mode picks
		// per-user or service tokens the same way as the upload does.
		if (isODBEnabled) {
			if (isSync) {
				List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
				String mcNameForPath = getMCName(backupFile.getFilePath());
				boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
				if (isPathIsideMiniCloud) {
					userNameTemp = getMiniCloudOwner(miniCloudElementList, mcNameForPath);
				}
			}

			if (cloud.getGraphApiEnabled() == 1) {
				logger.debug("...inside graph api.....");

				MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloud.getCloudId());
				PciAuthorizationTokenElement pciTokenElement = getMSGTokenElement(msgTokens, user);

				// The OneDrive name is the chunk's recorded encoded name when present, otherwise
				// the MD5-Base64 of the requested name. In both cases '/' becomes '_', since
				// Base64 output can contain '/'. A missing fsPath and storage path (set to "1")
				// are filled in on the passed ChunkFile, so the caller's object changes.
				if (null != chunkDetail && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
					fileNameToDownload =chunkDetail.getEncodedName().replaceAll("/", "_");
				}else {	
					fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
				}

				if (null == chunkFile.getfSPath())
					chunkFile.setfSPath(convertStringTOBase64(fileNameToDownload).replaceAll("/", "_"));

				if (null == chunkFile.getCloudStoragePath())
					chunkFile.setCloudStoragePath("1");

				bufferedInputStream = graphDownloadService.downloadFileFromOneDriveWithPriority1(pciTokenElement,
						fileNameToDownload, chunkFile, deviceUUID, user.getUserName(), driveId, user);
			} else {
				logger.debug("...inside sharepoint old api.....");

				PciAuthorizationTokens pciAuthorizationTokens = null;
				if (isODBUserLevelEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
							userNameTemp);
				} else {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				}
				if (pciAuthorizationTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);

					if (null != chunkDetail && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
						fileNameToDownload =chunkDetail.getEncodedName().replaceAll("/", "_");
					}else {
					fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
				}
				if (null == chunkFile.getfSPath()) {
					chunkFile.setfSPath(convertStringTOBase64(fileNameToDownload).replaceAll("/", "_"));
				}
				if (null == chunkFile.getCloudStoragePath()) {
					chunkFile.setCloudStoragePath("1");
				}

				logger.error(chunkFile.getfSPath() + " Try to download  from ODB..." + chunkFile.getCloudStoragePath());

				if (null != user) {
					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId());
					} else {
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
				}else if(null!=chunkDetail && !StringUtils.isEmpty(chunkDetail.getOdbLoginId())) {

					// With no user record but a login id on the chunk, an empty User is passed on
					// and the account id comes from the chunk.
					user = new User();
					pciTokenElement.setAccountId(chunkDetail.getOdbLoginId());
				}
				if (!isODBUserLevelEnabled) {
					pciTokenElement.setServiceAcct(true);
				}

				// The upload time given to the download comes from the chunk detail's id time when
				// present, otherwise from the backup file's backup id time. It stays 0 when
				// neither exists.
				long uploadedTimeStamp = 0;
				if (null != chunkDetail && !StringUtils.isEmpty(chunkDetail.getId())) {
					uploadedTimeStamp = chunkDetail.getId().getTime();
				} else if (null != backupFile && !StringUtils.isEmpty(backupFile.getId())) {
					uploadedTimeStamp = backupFile.getBackupId().getTime();
				}
					bufferedInputStream = office365DownloadService.downloadFileFromOneDrive(pciTokenElement, fileNameToDownload, chunkFile,
							deviceUUID, user, uploadedTimeStamp);

					if (bufferedInputStream == null) {
						fileStatusElement.setUploadStatuscode(507);
					}

					logger.error(" After down load from ODB..." + bufferedInputStream);
				}
			}
		}
		// Google Drive: tokens are chosen as on upload. The fsPath default is the MD5-Base64 of
		// the chunk file name with '/' as '_', while the download itself uses the requested name
		// unchanged.
		if (isGDEnabled) {
			if (isSync) {
				userNameTemp = getUserNameForSync(backupFile, userNameTemp);
			}
			boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
			PciAuthorizationTokens pciAuthorizationTokens = null;
			if (isGDServiceAcctEnabled) {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			} else {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
			}
			if (pciAuthorizationTokens != null) {
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);
				if (null == chunkFile.getfSPath())
					chunkFile.setfSPath(convertStringTOBase64(chunkFile.getFileName()).replaceAll("/", "_"));
				if (null == chunkFile.getCloudStoragePath())
					chunkFile.setCloudStoragePath("1");

				logger.error(chunkFile.getfSPath() + " Try to download  from GD..." + chunkFile.getCloudStoragePath());

				if (null != user) {
					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId());
					} else {
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}

					if (StringUtils.isEmpty(userNameTemp)) {
						pciTokenElement.setUserName(user.getUserName());
					} else {
						pciTokenElement.setUserName(userNameTemp);
					}
				}
				GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
				bufferedInputStream = googleDriveUtil.downloadFileFromGD(pciTokenElement, fileNameToDownload,
						isGDServiceAcctEnabled);
				if (bufferedInputStream == null) {
					fileStatusElement.setUploadStatuscode(507);
				}

				logger.error(" After down load from GD..." + bufferedInputStream);
			}
		}
		return bufferedInputStream;
	}

	/**
	 * Copies the Graph tokens into a transfer element and returns an empty one for null tokens.
	 * With a user, the account id becomes the login id or e-mail, not lower-cased, and the user
	 * name is set. The upload and delete paths pass null and set a lower-cased account id
	 * themselves.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(MSGTokens msgTokens, User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();

		if (msgTokens == null) {
			return tokenElement;
		}

		String accessToken = msgTokens.getAccessToken();
		String clientId = msgTokens.getClientId();
		String clientSecret = msgTokens.getClientSecret();
		String redirectUri = msgTokens.getRedirectUri();
		String refreshToken = msgTokens.getRefreshToken();

		tokenElement.setAccessToken(accessToken);
		tokenElement.setClientId(clientId);
		tokenElement.setClientSecret(clientSecret);
		tokenElement.setRedirectUri(redirectUri);
		tokenElement.setRefreshToken(refreshToken);
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());
		if (null != user) {
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				tokenElement.setAccountId(user.getEmailId());
			} else {
				tokenElement.setAccountId(user.getOdbLoginId());
			}
			tokenElement.setUserName(user.getUserName());
		}

		return tokenElement;
	}

	/**
	 * MD5 gives 16 bytes, which Base64 encodes as 24 characters ending in '=='. Dropping the last
	 * two leaves 22 characters. Null input gives null. The result can contain '/' and '+', which
	 * is why callers replace '/' with '_'.
	 */
	private String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);

		}
		return base64EncodeString;

	}

	private File downloadPathDir(String deviceUUID, String cloudName, boolean isSync, String restorePath) {
		File tempdownloadDir;
		if (isSync) {
			String path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(restorePath);
			logger.debug(tempdownloadDir.getPath() + " path inside sync ........... " + path);
			if (!tempdownloadDir.exists()) {
				tempdownloadDir.mkdirs();
			}
		} else {

			String path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

			tempdownloadDir = new File(
					path + "tempdownloadbackup");
			if (!tempdownloadDir.exists()) {
				tempdownloadDir.mkdirs();
			}
		}
		return tempdownloadDir;
	}

	/**
	 * Opens the downloaded file, then deletes it and tries to delete the temp folder. File.delete
	 * on a folder only succeeds when the folder is empty. If the file cannot be opened, the passed
	 * stream comes back, and downloadFile passes null.
	 */
	private BufferedInputStream getStream(BufferedInputStream bufferedInputStream, File tempdownloadDir,
			String downloadFileName) {
		BufferedInputStream bufferedInputStreamTemp = bufferedInputStream;
		InputStream inputStream = convertFileToInputStream(downloadFileName);
		if (null != inputStream) {
			logger.debug("inside change input stream..................");
			bufferedInputStreamTemp = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);

		}

		File file = new File(downloadFileName);
		if (file.exists()) {
			file.delete();
		}

		tempdownloadDir.delete();
		return bufferedInputStreamTemp;
	}

	/**
	 * Downloads one object into filePath/fileName through the provider's native jclouds API,
	 * chosen from the context's API metadata. Unlike the upload path, it passes the credentials
	 * straight to ContextBuilder, without the multipart or filesystem overrides. Providers other
	 * than S3, Swift, Azure Blob and B2 fall through with false. When FTP sync is enabled, the FTP
	 * result replaces whatever the cloud step returned.
	 */
	private boolean downloadFromCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, String userName, String filePath, String fileName, String cloudName,
			String deviceUUID, boolean isSync, FileStatusElement fileStatusElement,String folderName,Cloud cloud) {

		String containerNameTemp = containerName;
		boolean isFileDownloaded = false;
		ContextBuilder credentials = ContextBuilder.newBuilder(provider).credentials(identity, passKey);

		if ("swift".equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)) {
			credentials.endpoint(endpointUrl);
		}

		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

		BlobStoreContext context = credentials.buildView(BlobStoreContext.class);
		try {
			if (StringUtils.isEmpty(containerNameTemp)) {
				containerNameTemp = PARABLU.toLowerCase();
			}

			containerNameTemp = containerNameTemp.replaceAll(" ", "-");

			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();

			if (apiMetadata instanceof S3ApiMetadata) {
				logger.debug(folderName + " downloading  from S3 .... " + fileName + IN_CONTAINER + containerNameTemp);
				S3Client api = context.unwrapApi(S3Client.class);
				
				// Outside sync, S3 keys are folderName/fileName, mirroring the user-folder prefix
				// used on upload. The local file is always named fileName alone.
				String as3fileName=folderName+"/"+fileName;
				
				if(isSync)
					as3fileName=fileName;
				
				S3Object result = api.getObject(containerNameTemp, as3fileName, new GetOptions());
				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
				isFileDownloaded = true;
			}  else if (apiMetadata instanceof SwiftApiMetadata) {
				logger.debug(" downloading  from IBM Softlayer .... " + fileName + IN_CONTAINER + containerNameTemp);
				SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
				// Swift objects are read from the fixed region RegionOne, without a folder prefix.
				ObjectApi objectApi = swiftApi.getObjectApi("RegionOne", containerNameTemp);
				SwiftObject result = objectApi.get(fileName, new GetOptions());
				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
				isFileDownloaded = true;
			} else if (apiMetadata instanceof AzureBlobApiMetadata) {
				logger.debug(" downloading  from Azure blob .... " + fileName + IN_CONTAINER + containerNameTemp);
				AzureBlobClient api = context.unwrapApi(AzureBlobClient.class);
				AzureBlob result = api.getBlob(containerNameTemp, fileName, new GetOptions());

				// A null blob means the object is absent: code 507 is set and nothing is written.
				if (null == result) {

					logger.debug("Blob doesnt exist in the azure....");
					fileStatusElement.setUploadStatuscode(507);
					isFileDownloaded = false;
				} else {

					isFileDownloaded = true;
					Payload payload = result.getPayload();
					writeFile(filePath, fileName, payload);
				}
			} else if (apiMetadata instanceof B2ApiMetadata) {
				logger.debug(folderName + " downloading  from b2 .... " + fileName + IN_CONTAINER + containerNameTemp);
				B2Api b2Api = context.unwrapApi(B2Api.class);
				// B2 always uses the folder prefix, whether or not the read is a sync read.
				String b2fileName=folderName+"/"+fileName;
				B2Object downloadFileByName = b2Api.getObjectApi().downloadFileByName(containerNameTemp, b2fileName, new GetOptions());
				Payload payload = downloadFileByName.payload();
				writeFile(filePath, fileName, payload);
				isFileDownloaded = true;
				logger.debug(" downloaded  from b2 .... ");
			}

		} catch (Exception e) {
			isFileDownloaded = false;
			logger.trace("" + e);
			logger.error(" File not downloaded ..... " + e.getMessage());
		} finally {
			context.close();
		}

		if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
			isFileDownloaded = downloadFileFromLocalServer(fileName, filePath);
		}

		return isFileDownloaded;
	}

	/**
	 * Writes the payload to the file filePath/fileName.
	 */
	private void writeFile(String filePath, String fileName, Payload payload) throws IOException {
		// Overwrites filePath/fileName. Errors are logged and rethrown, so the download counts as failed.
		try (InputStream inputStream = payload.openStream();
				FileOutputStream outputStream = new FileOutputStream(new File(filePath + "/" + fileName))) {
			int read = 0;
			byte[] bytes = new byte[1024];

			// Copies in 1024-byte reads until end of stream. try-with-resources closes both
			// streams even when a write fails.
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			outputStream.close();
			logger.debug("Done!............. " + filePath + "..File length>>>" + new File(filePath + "/" + fileName).length());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(filePath + " Error  trying to download .... " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Finds the user's latest sync or backup file in cloud 1 for this cloud name and returns the
	 * storage path of its newest chunk. With no file, or a newest chunk without a path, the result
	 * is "1". Synchronized like the other folder-choosing methods.
	 */
	private synchronized String checkDriveStoragePath(String cloudName, String userName, boolean isSync) {
		com.parablu.pcbd.domain.BackupFile latestFile;
		if (isSync) {
			latestFile = syncFileDao.getLastSyncFile(1, cloudName, userName);
		} else {
			latestFile = utilDao.getLastBackupFile(1, cloudName, userName);
		}
		logger.debug(isSync + "**************************8 latest files ...... " + latestFile);

		String cloudStoragePath = "1";
		if (null != latestFile) {
			logger.debug("latestfile storagepath>>>>>>>>>>>>  " + latestFile.getId().toString());
			cloudStoragePath = getLastStoragePath(latestFile);
		}

		logger.debug(userName + "Inside check storagepath>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;

	}

	/**
	 * Turns '3/7' into [3, 7] and an empty path into an empty list. A non-numeric segment throws
	 * NumberFormatException to the caller.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<>();

		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}

		return pathListNumbers;
	}

	/**
	 * Chooses the folder for the next file from the current folder numbers and the entry count
	 * already in that folder, allowing 4000 entries per folder and folder numbers up to 900. One
	 * level: [5] with 3999 entries stays '5', and with 4000 moves to '6'; a full [900] becomes
	 * '1/1' and the list turns into [1, 1]. Two or more levels use the last two numbers: a full
	 * [3, 7] gives '3/8', and a full [3, 900] gives '4/1'. The list is updated in place.
	 */
	private synchronized String checkDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		int maxFileCount = 4000;
		if (folderDepthSize == 1) {
			int folderValue = folderNameList.get(0);
			if (folderValue <= 900) {
				if (countTemp < maxFileCount) {
					cloudStoragePath = String.valueOf(folderValue);
				} else {
					if (folderValue < 900) {
						countTemp = 0;
						folderNameList.set(0, folderValue + 1);
						cloudStoragePath = String.valueOf(folderValue + 1);
					} else {
						if (folderValue >= 900) {
							folderNameList.clear();
							countTemp = 0;
							folderNameList.add(0, 1);
							folderNameList.add(1, 1);
							cloudStoragePath = "1/1";

						}
					}
				}
			}
			countTemp++;
		} else {
			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);

			if (lastFolder <= 900) {
				if (countTemp < maxFileCount) {
					cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
				} else {
					if (lastFolder < 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, lastFolder + 1);
						lastFolder++;
						cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
					} else {
						if (lastFolder >= 900) {
							countTemp = 0;
							folderNameList.set(folderDepthSize - 1, 1);
							folderNameList.set(folderDepthSize - 2, previousFolder + 1);
							previousFolder++;
							cloudStoragePath = previousFolder + "/1";
						}
					}
				}
			}
			countTemp++;
		}
		logger.debug(maxFileCount + " max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

	/**
	 * Sorts the chunk list newest first by upload timestamp, in place on the file's own list, and
	 * takes the first chunk's path. Example: chunks at times 100 (path '2') and 300 (path '3')
	 * give '3'.
	 */
	private String getLastStoragePath(com.parablu.pcbd.domain.BackupFile fileInfo) {
		String lastStoragePathForSameFile = "1";
		List<com.parablu.pcbd.domain.ChunkFile> files = fileInfo.getChunkFiles();
		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<com.parablu.pcbd.domain.ChunkFile>() {
				@Override
				public int compare(com.parablu.pcbd.domain.ChunkFile c1, com.parablu.pcbd.domain.ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1)
						return 1;

					if (t1 > t2)
						return -1;

					return 0;
				}
			});
			com.parablu.pcbd.domain.ChunkFile chunkFile = files.get(0);
			if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
				lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
			}
		}

		return lastStoragePathForSameFile;
	}

	/**
	 * To check whether the requested path is under the mini cloud.
	 *
	 * @param cloudElementList  - mini cloud list available.
	 * @param mcNameFromPath    - Mini cloud name belongs to the path.
	 * @return boolean - Whether path is under mini cloud.
	 */
	private boolean isPathInsideMC(List<MiniCloud> cloudElementList, String mcNameFromPath) {

		if (StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}

		boolean isPathInsideMC = false;
		for (MiniCloud miniCloudElement : cloudElementList) {
			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}

	/**
	 * To get the mini cloud name from the path, its second segment.
	 *
	 * @param path  - path of the file.
	 * @return String - Mini cloud name, empty if the path has a single segment.
	 */
	private static String getMCName(String path) {
		// Example: '/Team/doc.txt' splits into '', 'Team' and 'doc.txt', so the name is 'Team'.
		// 'doc.txt' alone gives ''.
		String[] list = path.split("/");
		if (list != null && list.length == 1) {
			return "";
		}
		return list[1];
	}

	/**
	 * To get mini cloud owner.
	 *
	 * @param miniCloudList  - mini cloud list available.
	 * @param miniCloudName  - Mini cloud name.
	 * @return String - Mini cloud owner.
	 */
	private String getMiniCloudOwner(List<MiniCloud> miniCloudList, String miniCloudName) {
		// Names are compared ignoring case, as in isPathInsideMC, and the first match wins.
		for (MiniCloud miniCloud : miniCloudList) {
			if (miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName)) {
				return miniCloud.getOwner();
			}
		}
		return null;
	}

	/**
	 * Removes one chunk and reports the result in the returned element, whose delete status starts
	 * false. OneDrive runs first: Graph when the cloud enables it, otherwise the legacy API when
	 * licensed. Then the first non-null credential handles the chunk, through the local storage
	 * tree or a blob store, and the method returns with that result, overwriting the OneDrive
	 * outcome. The next credential is tried only if that one throws. Google Drive is reached only
	 * when no credential returned.
	 */
	@Override
	public FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String fileName, String userName,
			boolean isSync, ChunkDetail chunkDetail) {

		String containerNameTemp = containerName;
		String userNameTemp = userName;
		FileStatusElement fileElement = new FileStatusElement();
		fileElement.setDeleteStatus(false);

		String cloudName = "";
		User user = null;
		try {
			// Sync chunks live in the lower-cased fixed container, the same one the private
			// deleteFromCloud used by deleteFile targets.
			if (isSync) {
				containerNameTemp = PARABLU.toLowerCase();
			}
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();

			user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);

			if (null != user && !StringUtils.isEmpty(user.getPolicyName())) {
				BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());

				if (null != backupPolicy) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (null != cloudCredentials) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}

			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}
			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

			boolean isGDEnabled = isGDEnabled(licenseDetails);
			logger.debug("######is isGDEnabled....."+isGDEnabled);

			boolean isODBEnabled = isODBEnabled(licenseDetails);
			logger.debug(cloud.getGraphApiEnabled()+" graph ######is odb enabled....."+ isODBEnabled);

			if (cloud.getGraphApiEnabled() == 1) {
				logger.debug("###### graph enabled....."+cloud.getGraphApiEnabled());
				MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloud.getCloudId());
				if (msgTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getMSGTokenElement(msgTokens, null);
					pciTokenElement.setUserName(userNameTemp);

					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
					} else {
						pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
					}

					String driveId = OneDriveUtil.getPBFolderItemId(pciTokenElement.getAccessToken(),
							pciTokenElement.getAccountId());

					fileElement = deleteFileFromODBUsingGraph(cloud, fileName, isSync, chunkDetail, userNameTemp,
							fileElement, user, pciTokenElement, driveId);

				}
			} else if (isODBEnabled) {

         		fileElement = deleteFileFromODB(cloud, fileName, isSync, chunkDetail, userNameTemp, fileElement, user,
						licenseDetails);
			}

			if (!CollectionUtils.isEmpty(cloudCredentialsList)) {

				boolean isLocalStorageEnabled = false;

				for (CloudCredentials cc : cloudCredentialsList) {
					if (null == cc) {
						continue;
					}

					logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());

					try {
						cloudName = cc.getCloudName();

						if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
							isLocalStorageEnabled = true;
						}

						String directoryName = "";

						if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
								|| CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
							directoryName = userNameTemp.toLowerCase();
							containerNameTemp = cc.getContainerName();
							if (StringUtils.isEmpty(cc.getContainerName())) {
								containerNameTemp = cc.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
										+ containerNameTemp);
							}
						}

						// A localStorage credential deletes from the local tree using the
						// container, chunk name and storage path recorded on the chunk, not the
						// fileName argument.
						if (isLocalStorageEnabled) {
							deleteChunkFromLocalStorage(isSync, chunkDetail, fileElement, cloudCredentialsList, cc);
							return fileElement;
						}

						// Blob stores are addressed by fileName, under the lower-cased user folder
						// for S3-style providers outside sync, as on upload.
						fileElement.setDeleteStatus(deleteFromAppropriateCloud(cc.getProvider(), cc.getIdentity(),
								cc.getCredential(), cc.getEndPointUrl(), containerNameTemp, fileName, directoryName,
								isSync, cloud));

						logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed .." + fileElement.getDeleteStatuscode());

						return fileElement;

					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
					}
				}
			}

			if (isGDEnabled) {
				return deleteChunkFromGD(cloud, chunkDetail, userNameTemp, fileElement, user, licenseDetails,
						isODBEnabled);
			}

			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {

			
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			fileElement.setDeleteStatus(false);
		}

		logger.debug(fileElement.isDeleteStatus() + " deleteFromCloud status ");
		return fileElement;
	}

	/**
	 * Legacy OneDrive delete. The name is the chunk's encoded name, or otherwise the MD5-Base64 of
	 * the chunk's cloud name after removeIdFromChunkName, with '/' as '_'. When the chunk records
	 * no device UUID, each of the user's devices is tried until one reports success. If none does,
	 * or a UUID was recorded, a last call uses the chunk's own UUID. With no tokens the passed
	 * element comes back unchanged.
	 */
	private FileStatusElement deleteFileFromODB(Cloud cloud, String fileName, boolean isSync, ChunkDetail chunkDetail,
			String userNameTemp, FileStatusElement fileElement, User user,
			List<CloudCustomisableDetails> licenseDetails) {
		  boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);

		logger.error(userNameTemp + " ISODB ENABLED inside delete file from odb........ ");
		PciAuthorizationTokens pciAuthorizationTokens = null;

		boolean isServiceAcct = false;
		if (isODBUserLevelEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			isServiceAcct = true;
		}
			

     	if (pciAuthorizationTokens != null) {
			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userNameTemp);
			pciTokenElement.setServiceAcct(isServiceAcct);
			OneDriveUtil odbUtil = OneDriveUtil.getInstance();

			if (null != user) {
				if (StringUtils.isEmpty(user.getOdbLoginId())) {
					pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
				} else {
					pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
				}

				logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
						+ user.getEmailId());
			}else {
				logger.debug("user is null inside delete from odb...");
			}

			String deviceUUID = chunkDetail.getDeviceUUID();

			logger.debug("fileName........."+fileName);

			if (null != chunkDetail && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
				fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
			} else {
				fileName = convertStringTOBase64(removeIdFromChunkName(chunkDetail.getCloudChunkName()))
						.replaceAll("/", "_");
			}

			logger.debug("fileName.....fileName...." + fileName);

			if (StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
				List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(), user.getUserName());
				if (!CollectionUtils.isEmpty(devices)) {
					for (Device device : devices) {
						if (device == null) {
							continue;
						}
						fileElement = odbUtil.deleteFromODB(pciTokenElement, fileName,
								chunkDetail.getCloudStoragePath(), device.getDeviceUUID());
						if (fileElement.isDeleteStatus()) {
							return fileElement;
						}
					}
				}
			}

			fileElement = odbUtil.deleteFromODB(pciTokenElement, fileName, chunkDetail.getCloudStoragePath(), deviceUUID);
		}
		return fileElement;
	}

	/**
	 * Same name rule and device search as deleteFileFromODB, but through the Graph API with the
	 * drive id the caller looked up. A null token element returns the passed element as it is.
	 */
	private FileStatusElement deleteFileFromODBUsingGraph(Cloud cloud, String fileName, boolean isSync,
			ChunkDetail chunkDetail, String userNameTemp, FileStatusElement fileElement, User user,
			PciAuthorizationTokenElement pciTokenElement, String driveId) {

		if (pciTokenElement != null) {
			OneDriveUtil odbUtil = OneDriveUtil.getInstance();

			if (null != user) {
				if (StringUtils.isEmpty(user.getOdbLoginId())) {
					pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
				} else {
					pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
				}

				logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
						+ user.getEmailId());
			}else {
				logger.debug("user is null inside delete from odb...");
			}

			String deviceUUID = chunkDetail.getDeviceUUID();

			logger.debug(chunkDetail.getEncodedName() + "....fileName........."+fileName);

			if (null != chunkDetail && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
				fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
			} else {
				fileName = convertStringTOBase64(removeIdFromChunkName(chunkDetail.getCloudChunkName()))
						.replaceAll("/", "_");
			}

			logger.debug(chunkDetail.getCloudChunkName()+"...fileName.....fileName...." + fileName);

			if (StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
				List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(), user.getUserName());
				if (!CollectionUtils.isEmpty(devices)) {
					for (Device device : devices) {
						if (device == null) {
							continue;
						}
						fileElement = odbUtil.deleteFromODBUsingGraph(pciTokenElement, fileName,
								chunkDetail.getCloudStoragePath(), device.getDeviceUUID(), driveId);
						if (fileElement.isDeleteStatus()) {
							return fileElement;
						}
					}
				}
			}

			fileElement = odbUtil.deleteFromODBUsingGraph(pciTokenElement, fileName, chunkDetail.getCloudStoragePath(),
					deviceUUID, driveId);
		}
		return fileElement;
	}
	
	/**
	 * Example: 'a.b.c_1' has two dots, so '.c_1', the third dot-separated part, is removed, giving
	 * 'a.b'. 'x.y_2' has one dot and only loses '_2', giving 'x.y'. On an exception, the name
	 * reached so far is returned.
	 */
	private String removeIdFromChunkName(String encryptedFileName) {
		try {
			long count = encryptedFileName.chars().filter(ch -> ch == '.').count();
			if (count >= 2) {		
			String[] split = encryptedFileName.split("\\.");
				encryptedFileName = encryptedFileName.replaceAll("."+split[2], "");
			}
			if (encryptedFileName.contains("_")) {
				encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace("" + e);
		}
		logger.debug("..encryptedFileName.."+encryptedFileName);

		return encryptedFileName;
	}

	/**
	 * Sets the provider to filesystem on the credential object itself before deleting, so later
	 * reads of that same credential see the changed provider.
	 */
	private void deleteChunkFromLocalStorage(boolean isSync, ChunkDetail chunkDetail, FileStatusElement fileElement,
			List<CloudCredentials> cloudCredentialsList, CloudCredentials cc) {

		cc.setProvider("filesystem");

		fileElement.setDeleteStatus(deleteFromLocalStorage(cloudCredentialsList, cc.getProvider(),
				chunkDetail.getContainerName(), chunkDetail.getCloudChunkName(), chunkDetail.getCloudStoragePath(),
				isSync));
	}

	/**
	 * Deletes by the chunk's cloud chunk name, using service or per-user tokens as the Google
	 * Drive upload does. With no tokens the delete status is false. The account id is the login id
	 * or e-mail, not lower-cased.
	 */
	private FileStatusElement deleteChunkFromGD(Cloud cloud, ChunkDetail chunkDetail, String userNameTemp,
			FileStatusElement fileElement, User user, List<CloudCustomisableDetails> licenseDetails,
			boolean isODBEnabled) {
		boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
		logger.error(userNameTemp + " Google drive ENABLED ........ " + isODBEnabled + "......" + user.getOdbLoginId());
		PciAuthorizationTokens pciAuthorizationTokens = null;
		if (isGDServiceAcctEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
		}
		if (pciAuthorizationTokens != null) {
			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userNameTemp);
			GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				pciTokenElement.setAccountId(user.getEmailId());
			} else {
				pciTokenElement.setAccountId(user.getOdbLoginId());
			}
			pciTokenElement.setCloudName(cloud.getCloudName());

			logger.debug(user.getOdbLoginId() + " ....uploading using googleDriveUtil for user login id....... "
					+ user.getEmailId());
			boolean deleteStatus = googleDriveUtil.deleteFromGD(pciTokenElement, chunkDetail.getCloudChunkName(),
					isGDServiceAcctEnabled);
			logger.debug("Chunk got deleted.........." + deleteStatus);
			fileElement.setDeleteStatus(deleteStatus);
		} else {
			fileElement.setDeleteStatus(false);
			logger.error(" Google drive account has expired or not configured for user ... " + userNameTemp);
		}
		return fileElement;
	}

	/**
	 * Removes one blob after normalising the container, creating the container first when it is
	 * missing. The key gets the same folder prefix as on upload. It returns true when removeBlob
	 * does not throw; any exception gives false, and the context is closed in finally.
	 */
	public boolean deleteFromAppropriateCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, String fileName, String directoryName, boolean isSync, Cloud cloud) {

		boolean deleteSuccess = false;
		String containerNameTemp = containerName;
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);

		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();

			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}

			if (!blobStore.containerExists(containerNameTemp)) {
				blobStore.createContainerInLocation(location, containerNameTemp);
			}

			if ((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)
					|| CloudSupportServiceImpl.BACK_BLAZE.equalsIgnoreCase(provider))
					&& !StringUtils.isEmpty(directoryName) && !isSync) {
				fileName = directoryName + "/" + fileName;
			}

			logger.debug("containerNameTemp..." + containerNameTemp + provider + " upload to dir ...." + directoryName
					+ ". flag..." + isSync + ".....fileName....." + fileName);

			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} finally {
			context.close();
		}

		return deleteSuccess;
	}

	
	/**
	 * Scans only the cloud's own credential list, so a localStorage credential that comes from a
	 * backup policy does not change container naming.
	 */
	private boolean isLocalStorageEnabled(Cloud cloud) {
		boolean isLocalStorageEnabled = false;
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc != null && LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				isLocalStorageEnabled = true;
				break;
			}
		}
		return isLocalStorageEnabled;
	}

	/**
	 * Builds <base>/<sync or backup>/<container>/<storage path>, creating it when missing, and
	 * deletes the named file there with java.io.File. deleteSuccess becomes true whether or not
	 * the file existed. A filesystem blob store context is built on the parent folder and closed
	 * in finally.
	 */
	private boolean deleteFromLocalStorage(List<CloudCredentials> cloudCredentialsList, String provider,
			String containerName, String fileName, String cloudStoragePath, boolean isSync) {

		boolean deleteSuccess = false;

		String productType = "";

		String loaclStorageBasePath = getLocalStoragePath(cloudCredentialsList);

		logger.debug("..........loaclStorageBasePath...." + loaclStorageBasePath);

		if (isSync) {
			productType = "sync";
		} else {
			productType = "backup";
		}

		String pathByProductType = loaclStorageBasePath + "/" + productType;
		String pathByContainerName = pathByProductType + "/" + containerName;
		String chunkFolderPath = pathByContainerName + "/" + cloudStoragePath;

		File newfile = new File(chunkFolderPath);
		if (!newfile.exists())
			newfile.mkdirs();

		Properties properties = new Properties();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		BlobStoreContext context = ContextBuilder.newBuilder(provider).overrides(properties)
				.buildView(BlobStoreContext.class);

		try {
			Location location = null;
			logger.debug(provider + " upload to dir ...." + cloudStoragePath + ". flag..." + isSync);

			File localFile = new File(newfile.getAbsolutePath() + "/" + fileName);

			if (localFile.exists()) {
				localFile.delete();
			} else {
				logger.debug("File not exists...:");
			}
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} finally {
			context.close();
		}

		return deleteSuccess;
	}

	/**
	 * To remove file chunks from the respective cloud.
	 */
	@Override
	public void deleteFile(Cloud cloud, BackupFile backupFile) {

		// Deletes every chunk of a backup file through the first cloud credential only. Each
		// object name is the chunk file name plus '.' plus the backup file id. Nothing happens
		// when the cloud has no credentials, and per-chunk failures are only logged.
		List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();

		CloudCredentials cc = null;
		if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
			cc = cloudCredentialsList.get(0);

		}

		List<ChunkFile> chunkFiles = backupFile.getChunkFiles();

		if (null != cc) {

			for (ChunkFile file : chunkFiles) {
				String fileNameToDelete = file.getFileName() + "." + backupFile.getId();
				logger.debug(" file to delete from cloud ........." + fileNameToDelete);
				deleteFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(),
						fileNameToDelete, cloud);
			}
		}

	}

	/**
	 * Delete the ChunkFiles from the the cloud sources
	 * 
	 * @param provider
	 * @param identity
	 * @param passKey
	 * @param endpointUrl
	 * @param fileName
	 * @param cloud
	 */
	private void deleteFromCloud(String provider, String identity, String passKey, String endpointUrl,
			String fileName, Cloud cloud) {

		// Always targets the normalised default container and the bare file name, without any user
		// folder. The container is created when missing, and errors are logged but not reported to
		// the caller.
		String containerNameTemp = PARABLU.toLowerCase();

		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();

			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}

			if (!blobStore.containerExists(containerNameTemp)) {
				blobStore.createContainerInLocation(location, containerNameTemp);
			}

			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
		} finally {
			context.close();
		}

	}

	/**
	 * Starts from the configured mount point and takes the endpoint of each localStorage
	 * credential, so the last such credential in the list wins. Example: credentials [s3,
	 * localStorage at /data] give /data.
	 */
	private String getLocalStoragePath(List<CloudCredentials> cloudCredentialsList) {

		String cloudStoragePath = PCHelperConstant.getPropertyFileValueParacloudMountPoint();

		for (CloudCredentials cc : cloudCredentialsList) {
			if (null == cc) {
				continue;
			}

			logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				cloudStoragePath = cc.getEndPointUrl();
			}
		}
		return cloudStoragePath;

	}

	public void setOffice365UploadService(Office365UploadServiceImpl office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	/**
	 * Counts the items in a OneDrive folder through Office365UploadServiceImpl, using per-user or
	 * service tokens, and returns 0 when no tokens exist. The user is looked up in this cloud, and
	 * the account id is the login id or e-mail, lower-cased.
	 */
	@Override
	public int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath, String deviceUUID, String userName) {

		int itemCount = 0;

		PciAuthorizationTokens pciAuthorizationTokens = null;
		boolean isServiceAcct = false;
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
		if (isODBUserLevelEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			isServiceAcct = true;
		}

		if (pciAuthorizationTokens != null) {
			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userName);
			pciTokenElement.setServiceAcct(isServiceAcct);
			User user = utilDao.getUserForName(cloud.getCloudId(), userName);

			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
			} else {
				pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
			}

			itemCount = office365UploadService.getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);
		} else {
			logger.debug(".........pci token is null......");
		}

		return itemCount;
	}

	/**
	 * Builds the library size URL from the SharePoint URL, the given login id and the 'PB' library
	 * name, then delegates the folder check. Returns an empty string when no tokens exist.
	 */
	@Override
	public String checkOdbFolders(Cloud cloud, String userName, String odbLoginId, Map<String, Long> foldersMap,
			StringBuilder response) {

		PciAuthorizationTokens pciAuthorizationTokens = null;
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
		if (isODBUserLevelEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
		}

		if (pciAuthorizationTokens != null) {

			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userName);
			pciTokenElement.setAccountId(odbLoginId);

			if (!isODBUserLevelEnabled) {
				pciTokenElement.setServiceAcct(true);
			}
			String folderUrl = PCHelperConstant.getParabluLibrarySizeUrl(pciTokenElement.getSharePointUrl(), pciTokenElement.getAccountId(), "PB");

			return office365UploadService.checkOdbFolders(pciTokenElement, folderUrl, foldersMap, response);
		}
		logger.debug("token is empty.....");
		return "";
	}

	/**
	 * Restores a decrypted file into OneDrive through Graph, under a path built from the backup
	 * file path and an optional custom path. Without MSG tokens nothing is uploaded and only an
	 * error is logged.
	 */
	@Override
	public void uploadToOneDrive(int cloudId, String userName, File decryptedFile, BackupFile backupFile,
			String customPath, boolean inplaceRestore) {

		logger.debug("...custompath...." + customPath);
		String userNameTemp = userName;
		// The user is read from cloud 1, while the tokens come from cloudId.
		User userByName = utilDao.getUserForName(1, userNameTemp);

		MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloudId);
		boolean allCloudUploadSuccess = false;

		if (msgTokens != null) {
			PciAuthorizationTokenElement pciTokenElement = getMSGTokenElement(msgTokens, null);
			pciTokenElement.setUserName(userNameTemp);

			OneDriveUtil odbUtil = OneDriveUtil.getInstance();
			if (StringUtils.isEmpty(userByName.getOdbLoginId())) {
				pciTokenElement.setAccountId(userByName.getEmailId().toLowerCase());
			} else {
				pciTokenElement.setAccountId(userByName.getOdbLoginId().toLowerCase());
			}

			String driveId = OneDriveUtil.getPBFolderItemId(pciTokenElement.getAccessToken(),
					pciTokenElement.getAccountId());

			// Path mapping: 'Files/Docs/a' becomes 'Docs/a' and 'Files' becomes ''. A custom path
			// such as 'Restore\Old' becomes 'Restore/Old', with doubled slashes collapsed, and is
			// put in front, giving 'Restore/Old/Docs/a'. For an in-place restore the custom path
			// alone is used.
			String path = backupFile.getFilePath();
			
			if (!StringUtils.isEmpty(path)) {
				path = path.replaceFirst("^Files/", "");
				if (path.equalsIgnoreCase("Files")) {
					path = "";
				}
			}

			if (!StringUtils.isEmpty(customPath)) {
				customPath = FilenameUtils.separatorsToUnix(customPath); // To convert '\' to '/'.
				customPath = customPath.replaceAll("//", "/");
				if (!inplaceRestore) {
					path = customPath + "/" + path;
				} else {
					path = customPath;
				}
			}

			odbUtil.uploadToOneDriveUsingGraph(pciTokenElement, decryptedFile, backupFile.getFileName(), driveId,
					path);

			allCloudUploadSuccess = true;
		} else {
			allCloudUploadSuccess = false;
			logger.error(" Onedrive account has expired or not configured for user ..msg tokens null.. "
					+ userNameTemp);
		}

	}

}
