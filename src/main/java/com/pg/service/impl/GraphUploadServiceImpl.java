/*
 * Stores encrypted chunk files in a user's drive through the Microsoft Graph endpoints, and finds,
 * counts and deletes them again. An upload goes from uploadFileToODB, which hashes the file name,
 * to write. Without a proxy, write sends one PUT for files up to 4,000,000 bytes or a chunked
 * upload session for larger ones, then branches on the status code into token reloads, folder
 * creation, existence checks, throttling waits and retryWrite. Across calls and threads the
 * methods share MemoryStore entries (a set of blacklisted user names, a 429 counter and per-user
 * keys such as "403_" plus the name, most kept for 30 minutes) alongside blacklist records saved
 * through UtilService. Deletion first resolves an item id by path, probing neighbouring numbered
 * folders on 404, and then posts a DELETE override for that id.
 */
package com.pg.service.impl;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.concurrency.ChunkedUploadProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.IDriveRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.parablu.microsoft.graph.models.extensions.PBDriveItemUploadableProperties;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.MSGTokens;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-upload state in fields: the DAOs and UtilService are set once, and everything an
 * upload needs travels in locals and parameters, while cross-call state lives in MemoryStore under
 * the keys below.
 */
public class GraphUploadServiceImpl implements GraphUploadService {
	
	private static Logger logger = LoggerFactory.getLogger(GraphUploadServiceImpl.class);
	
	/**
	 * Set through setFileDao rather than injected, and read only by getThreadSize.
	 */
	private FileDao fileDao;
	
	/**
	 * Set through setOffice365Dao. It supplies the stored drive folder name, the stored Graph
	 * tokens for cloud 1 and the token element looked up by user name that the 401 paths reload
	 * after waiting.
	 */
	private Office365Dao office365Dao;
	
	/**
	 * Autowired and also replaceable through setUtilService. It carries the database half of the
	 * blacklist (lookup by user and host, save, code update, delete on success) and the per-user
	 * backup target status.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Used only by getCountOfFilesInFolder to reload the stored tokens of cloud 1 after a 401.
	 */
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	
	private static final String BEARER = "Bearer ";
	
	/**
	 * Path segment placed between the configured base URL and the cloud name in
	 * deleteEntryForBackup.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";
	
	/**
	 * MemoryStore key of a Set<String> of lower-cased user names. write refuses users found in it
	 * with code 555, and both upload methods add a user to it after most failures, storing the set
	 * again with a 1,800,000 ms (30-minute) expiry.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	
	/**
	 * MemoryStore key of an Integer counting 429 answers seen by write. It is stored with a
	 * 30-minute expiry, and remove429Count deletes it after any successful upload.
	 */
	private static final String COUNT_429 = "CountOf429";
	
	public static DefaultSerializer serializer;
	
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}
	
	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes Base64 text as UTF-8; if decoding throws UnsupportedEncodingException, the input
	 * comes back unchanged rather than null.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}
	
	
	
	/**
	 * Uploads one file for the token element's user and reports the outcome in a new element;
	 * write sets the already-exists flag on the caller's fileStatusElement instead. The stored
	 * folder name comes from office365Dao, falling back to "PB", and is handed to write. With a
	 * null token element or an empty access token nothing is sent and the returned element keeps
	 * its defaults. After a failed write the encoded name is set to an empty string, so callers
	 * can tell failure from success by it.
	 */
	@Override
	public FileStatusElement uploadFileToODB(String accessToken,PciAuthorizationTokenElement pciTokenElement, File encryptedFile,String cloudStoragePath,String deviceUUID,String gateWayName,String uploadingFileName,FileStatusElement fileStatusElement, String driveId) {	
		String encodedFileName="";
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String accessTokenTemp = accessToken;
		if (pciTokenElementTemp != null) {
			String userName = pciTokenElementTemp.getUserName();
			String accountId = pciTokenElementTemp.getAccountId();
			if (!StringUtils.isEmpty(accessTokenTemp)) {
				String pbFolderName = office365Dao.getOdbFolderName(1);
				if (StringUtils.isEmpty(pbFolderName)) {
					pbFolderName = "PB";
				}
				logger.debug("%^%^%^%^%^%^%^ AFTER...."+uploadingFileName);
				// The name sent is a hash, not the original. The 16 MD5 bytes give 24 Base64
				// characters, convertStringTOBase64 drops the last 2, and each "/" becomes "_" so
				// the name cannot add a path level. The same source name therefore always maps to
				// the same 22-character name, and re-uploading it targets the same item.
				encodedFileName = (convertStringTOBase64(uploadingFileName)).replaceAll("/", "_");
				// uploadAdminAcc is false here, so write puts no user-name folder in the path;
				// only a folder derived from deviceUUID, if given, goes before cloudStoragePath.
				FileStatusElement writeElement = write(pciTokenElementTemp.getSharePointUrl(), accessTokenTemp, encryptedFile,
						accountId, userName, pciTokenElementTemp,cloudStoragePath,encodedFileName,false,pbFolderName,deviceUUID,gateWayName,fileStatusElement,driveId);
				boolean uploadSuccess = writeElement.isUploadStatus();
				element.setUploadStatuscode(writeElement.getUploadStatuscode());
				if (!uploadSuccess) {
					encodedFileName = "";
				}
				element.setEncodedFileName(encodedFileName);
			}
		}
		return element;
	}
	
	/**
	 * Turns a device UUID into a short folder name. The first 8 bytes of the MD5 string, in the
	 * platform charset, are read big-endian as a long and printed in base 36. If the first byte is
	 * ASCII its high bit is clear, so the value is positive and takes at most 13 base-36
	 * characters. A blank UUID gives an empty string, and a digest string shorter than 8 bytes
	 * would throw BufferUnderflowException.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		 String convertedString ="";
			 if(!StringUtils.isEmpty(deviceUUID)) {
				 String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
				 Long md5Prefix = ByteBuffer.wrap (md5Val.toString().getBytes ()).getLong ();
				 convertedString = Long.toString(md5Prefix,36);
			 }
			return convertedString;
		}
	
	/**
	 * Finds the drive of the user whose mail equals userName. Only the first match is asked for,
	 * and if none is found the drive is requested for an empty user id. On 401 it waits 90 s,
	 * reloads the stored token for the cloud and tries again if that token is another one. Other
	 * failures return null.
	 */
	private Drive getDriveForUser(int cloudId,String accessToken, String userName) {
		// Without a token there is nothing to send, so the lookup ends before a client is built.
		if(accessToken==null) {
			logger.error("....Token not mapped....");
			return null;
		}
		Drive drive = null;
	  try {
		  IGraphServiceClient graphClient = OneDriveUtil.getGraphClient(accessToken);
		  List<Option> requestOptions =  new ArrayList<>();
		   requestOptions.add(new QueryOption("$filter", "mail eq '"+userName +"'"));
		IUserCollectionPage iUserCollectionPage =graphClient.users().buildRequest(requestOptions).top(1).get();
		String userId="";
		for (User userObj : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
			userId = userObj.id;
		}
		logger.debug(userId+".. get drive1 for user given name.... "+userName);
		drive = graphClient.users(userId).drive().buildRequest().get();
		if(drive!=null) {
			logger.debug(userName+"....drive id for user ... "+drive.id);
		}
	} catch(GraphServiceException e) {
		logger.error(" ... error trying to get token ..."+e.getResponseCode());
		if(e.getResponseCode()==401) {
			logger.debug("..sleep for 90 sec...");
			try {
				Thread.sleep(90*1000);
				MSGTokens msgTokens = getMsgTokes(cloudId);
				if (!StringUtils.equals(msgTokens.getAccessToken(), accessToken))
					drive = getDriveForUser( cloudId ,  msgTokens.getAccessToken(),userName);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag so callers can still see it; the drive stays null.
				Thread.currentThread().interrupt();
			}
		} else if(e.getResponseCode() == 404) {
			logger.error("... not able to access resource check right user token is mapped .... "+userName);	
		}
	} catch(Exception ee) {
		logger.error(".... exception......"+ee.getMessage());
	}
		return drive;
	}
	
	private MSGTokens getMsgTokes(int cloudId) {
		return office365Dao.getMSGTokens(cloudId);
	}
	
	/**
	 * Uploads a file through a Graph upload session at root-relative path
	 * userFolder/path/encodedFileName in drive driveId and returns an HTTP-like code. It returns
	 * 201 when the chunked upload returns, 200 when Graph answers 409 because the item exists, and
	 * 500 after an IOException or any other Graph service error. Conflict behavior "fail" is set
	 * both as a field and as additional data, so an existing item is reported as 409 instead of
	 * being replaced. Runtime exceptions other than GraphServiceException are not caught and reach
	 * the caller.
	 */
	public static int upload(String accessToken,String emailId,File file ,String userFolder,String path,String encodedFileName,String driveId) {
		int responseCode=500;
	    try (InputStream inputStream = new FileInputStream(file)) { 
	    	IGraphServiceClient graphClient = OneDriveUtil.getGraphClient(accessToken);
		    IDriveRequestBuilder pbdrive1 =graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties(); 			
			// On a freshly opened FileInputStream, available() gives the bytes left to read, and
			// that figure is the total size the session is told to expect.
			int fileSize = inputStream.available();
		    // The callback only logs. A failure reported through it does not change the returned
		    // code, which is set to 201 once upload() returns without throwing.
		    IProgressCallback<DriveItem> callback = new IProgressCallback<DriveItem>(){
	            @Override
	            public void progress(long current, long max){
	                logger.debug(
	                        "The driveItem(" +
	                                file.getName() + ") with size is:" + max +
	                                ", and the current progress: " + current);
	            }

				@Override
				public void success(DriveItem result) {
					    String finishedItemId = result.id;
					    logger.debug("Successfully uploaded item ID:" + finishedItemId);
				}
	            @Override
	            public void failure(ClientException ex){
	            	  logger.debug("ClientException happens at IProgressCallback ", ex);
	            }
	        };
	        driveItemUploadableProperties.name= encodedFileName;
	        driveItemUploadableProperties.conflictBehavior = "fail";
	        AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
	        additionalDataManager.put("name",new JsonPrimitive(encodedFileName));
	        additionalDataManager.put("@microsoft.graph.conflictBehavior",new JsonPrimitive("fail"));
	        logger.debug("...graph api file upload started fail if conflict happens... "+encodedFileName);
			UploadSession uploadSession = pbdrive1.root().itemWithPath(userFolder+"/"+path+"/"+encodedFileName).createUploadSession(driveItemUploadableProperties).buildRequest().post();
			ChunkedUploadProvider<DriveItem> chunkedUploadProvider = new ChunkedUploadProvider<>(uploadSession,graphClient,inputStream,fileSize,DriveItem.class);
			// Each chunk is 3200 × 1024 = 3,276,800 bytes, ten times 320 KiB, the unit Graph
			// upload sessions expect chunk sizes to be a multiple of. A 10,000,000-byte file goes
			// up as three full chunks and one of 169,600 bytes.
			chunkedUploadProvider.upload(null,callback,new int[]{3200 * 1024});
			logger.debug("graph api file upload ended ... ");
			responseCode=201;
	    } catch(IOException e) {
	    	logger.error(".... exception......"+e.getMessage());
	    } catch(GraphServiceException e) {
	    	logger.error("Grpagh service exception:"+e.getResponseCode());
	    	logger.error("Grpagh service exception:",e);
 	    	// A 409 means the "fail" rule found an item already at that path. It is returned as
 	    	// 200 so write treats the chunk as existing rather than failed.
 	    	if(e.getResponseCode()==409) {
	    		logger.error("Graph api file conflict so return:");
	    		responseCode=200;
	    	} 
	    }
		return responseCode;
	    }
	
	 public static void main(String[] args) {
    
	 }
	
	/**
	 * Uses the same chunked session as upload, but at root-relative path/encodedFileName with no
	 * user folder and no name field, and without the 409 mapping. A GraphServiceException leaves
	 * this method uncaught, and uploadToOneDriveUsingGraph catches it to reload the token and
	 * retry once. Returns 201 on completion and 500 after an IOException.
	 */
	public static int uploadGraph(String accessToken,String emailId,File file,String path,String encodedFileName,String driveId) {
		int responseCode=500;
	   try (InputStream inputStream = new FileInputStream(file)) { 
		   IGraphServiceClient graphClient = OneDriveUtil.getGraphClient(accessToken);
		    IDriveRequestBuilder pbdrive1 =graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			int fileSize = inputStream.available();
		    IProgressCallback<DriveItem> callback = new IProgressCallback<DriveItem>(){
	            @Override
	            public void progress(long current, long max){
	                logger.debug(
	                        "The driveItem(" +
	                                file.getName() + ") with size is:" + max +
	                                ", and the current progress: " + current);
	            }

				@Override
				public void success(DriveItem result) {
					    String finishedItemId = result.id;
					    logger.debug("Successfully uploaded item ID:" + finishedItemId);
				}
	            @Override
	            public void failure(ClientException ex){
	            	  logger.debug("ClientException happens at IProgressCallback " +ex);
	            }
	        };
	        AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
	        additionalDataManager.put("@microsoft.graph.conflictBehavior",new JsonPrimitive("fail"));
	        logger.debug(path+"...graph api file upload started fail if conflict happens... "+encodedFileName);
	        UploadSession uploadSession = pbdrive1.root().itemWithPath(path+"/"+encodedFileName).createUploadSession(driveItemUploadableProperties).buildRequest().post();
			ChunkedUploadProvider<DriveItem> chunkedUploadProvider = new ChunkedUploadProvider<>(uploadSession,graphClient,inputStream,fileSize,DriveItem.class);
			chunkedUploadProvider.upload(null,callback,new int[]{3200 * 1024});
			logger.debug("graph api file upload ended ... ");    
			responseCode=201;
	    } catch(IOException e) {
	    	logger.error(".... exception......"+e.getMessage());
	    }
		return responseCode;
	    }
	

	/**
	 * Sends the file to driveId and turns the status into a result element, calling retryWrite for
	 * most non-success codes. Order matters: the drive id is recovered first, the in-memory
	 * blacklist is checked before any request, the upload method is chosen by proxy settings and
	 * size, and the status branches run last. The returned code is that of the first attempt, even
	 * when retryWrite decided the outcome. The already-exists flag is set on the caller's
	 * fileStatusElement, not on the returned element.
	 */
	private FileStatusElement write(String sharePointURL, String token, File file,String accountId,String userName,
			PciAuthorizationTokenElement pciTokenElement,String cloudStoragePath,String encodedFileName,boolean uploadAdminAcc,
			String pbFolderName ,String deviceUUID,String gateWayName,FileStatusElement fileStatusElement, String driveId) {
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String userNameToGetUrl = userName;
		String tokenTemp = token;
		int cloudId=1;
		boolean uploadSuccess = false;
		// Only an admin-account upload would keep the user name as the first folder; for others
		// the folder starts empty.
		if (!uploadAdminAcc) {
			userNameToGetUrl = "";
		}
		// A device id overrides either choice, so every upload from one device lands under the
		// same derived folder.
		if(!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl =getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameToGetUrl);
		}
		// With no drive id the upload waits a minute, reloads the token element of cloud 1 by user
		// name and copies the caller's account id back onto it. It then asks OneDriveUtil for the
		// drive id again, and the reloaded token replaces the one used for the rest of this call.
		if(StringUtils.isEmpty(driveId)) {
			logger.debug("...empty driveid so try after 1 min .... "+pciTokenElement.getAccountId());
			try {
				Thread.sleep(60*1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			pciTokenElementTemp = office365Dao.getMSGTokenElement(1,pciTokenElementTemp.getUserName());
			pciTokenElementTemp.setAccountId(pciTokenElement.getAccountId());
			token =  pciTokenElementTemp.getAccessToken();
			tokenTemp = token;
			driveId = OneDriveUtil.getPBFolderItemId(token, pciTokenElementTemp.getAccountId());
		}
		// If the drive id is still empty, the call fails with code 0 before any request and before
		// the blacklist step at the end, so the user is not blocked for it.
		if(StringUtils.isEmpty(driveId)) {
			element.setUploadStatus(false);
			return element;
		}
			// Path-based Graph addressing: for folder "k3x", path "12" and name "Ab_c" the PUT
			// writes the content of item k3x/12/Ab_c under the drive root.
			String fileUrl = PCHelperConstant.getGraphUrl()+"/drives/"+driveId+"/root:/"+userNameToGetUrl+"/"+cloudStoragePath+"/"+encodedFileName+":/content";
			logger.debug( file.length()+ "...graph url>>>>>>>>>>>"+fileUrl);
			HttpPut httpPut = new HttpPut(fileUrl);
			// The whole file is the body of one PUT. This request is sent on the proxy path and
			// for direct uploads of at most 4,000,000 bytes.
			httpPut.setEntity(new FileEntity(file));
			httpPut.addHeader("Authorization", BEARER + tokenTemp);
			// A configured decoration value replaces the User-Agent of this PUT; with none set,
			// the client's default is kept.
			if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpPut.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
			}
			logger.debug("..check THROTTLE_DECOR...............");
			CloseableHttpResponse result = null;
			CloseableHttpClient httpclient = null;
			int responseCode=0;
			// Proxy use needs all four settings: user, password, host and a positive port.
			// Otherwise the request goes direct.
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();
			boolean isProxyEnabled = false;
		try {
			// The blacklist check runs before any request. A listed user fails with code 555, and
			// the return from inside the try still passes through finally, which releases the
			// unsent PUT.
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if(obj!=null) {
				Set<String> blackUsersList = (Set<String>) obj;
				// blacklisted names are stored in lower case
				if(blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... "+userName);
					element.setUploadStatus(false);
					element.setUploadStatuscode(555);
					return element;
				}
			}
			if(!StringUtils.isEmpty(driveId)) {
				// Through a proxy the file always goes as a single PUT, whatever its size, with
				// 10-second connect, pool and socket timeouts.
				if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
						&& port > 0) {
						isProxyEnabled = true;
						CredentialsProvider credsProvider = new BasicCredentialsProvider();
						credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
						httpclient = null;
						httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
						HttpHost proxy = new HttpHost(host, port);
						int timeout = 10;
						
						RequestConfig config = RequestConfig.custom()
								  .setConnectTimeout(timeout * 1000)
								  .setConnectionRequestTimeout(timeout * 1000)
								  .setSocketTimeout(timeout * 1000).setProxy(proxy).build();
								httpPut.setConfig(config);
						result = httpclient.execute(httpPut);
						responseCode= result.getStatusLine().getStatusCode();
						logger.debug("...less than 4 mb with proxy success...."+responseCode);
				} else {
					httpclient=HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					// Direct uploads above 4,000,000 bytes, a little under 4 MiB (4,194,304
					// bytes), use the chunked session. Smaller ones use the PUT built above.
					if(file.length()>4000000L) { 
						try {
							responseCode = upload(token,accountId,file ,userNameToGetUrl,cloudStoragePath,encodedFileName,driveId);
						} catch(GraphServiceException e) {
							// After a Graph service error the large upload waits a minute, reloads
							// the token by user name and tries once more. A second failure is not
							// caught here.
							try {
								Thread.sleep(60*1000);
							} catch (InterruptedException e1) {
								Thread.currentThread().interrupt();
							}
							pciTokenElementTemp = office365Dao.getMSGTokenElement(1,pciTokenElementTemp.getUserName());
							token = pciTokenElementTemp.getAccessToken();
							responseCode = upload(token,accountId,file ,userNameToGetUrl,cloudStoragePath,encodedFileName,driveId);
						}
				    	logger.debug("... large fileuploaded usinggraph...."+responseCode);
				} else {
					result = httpclient.execute(httpPut);
					responseCode = result.getStatusLine().getStatusCode();
					logger.debug("...fileuploaded usinggraph...."+responseCode);
				}
			}
			} else {
				logger.error("..driveid is empty.... so return 403");
				responseCode=403;
			}
			String pathTobeCreated =cloudStoragePath;
			if(!StringUtils.isEmpty(userNameToGetUrl)) {
				pathTobeCreated = userNameToGetUrl + "/"+cloudStoragePath;
			}
			// Both 200 and 201 count as stored. 201 is a new item, while 200 comes from a PUT that
			// replaced an item or from upload() mapping a 409 conflict, so 200 also marks the
			// chunk as already present. Success clears the 429 counter and the user's database
			// blacklist record.
			if (responseCode == 200 || responseCode == 201) {
				logger.debug("..graph success writing..."+responseCode);
				//Reset this
				remove429Count();
				uploadSuccess = true;
				if (responseCode == 200) {
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				}
				utilService.deleteBlackListUserByUserName(cloudId,userName);
			} else if (responseCode == 401) {
				uploadSuccess = false;
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60*1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				pciTokenElementTemp = office365Dao.getMSGTokenElement(1,pciTokenElementTemp.getUserName());
				if (pciTokenElementTemp != null) {
					tokenTemp = pciTokenElementTemp.getAccessToken();
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp, cloudStoragePath,
							encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName, driveId);
				}
			} else {
				// The database record is fetched once for all remaining codes, so the 403 and 404
				// paths can decide whether to save a new record or change its code.
				BlackListUser blackListUserObj = utilService.getBlackListUserbyNameAndLocalHost(cloudId,userName,gateWayName);
			if(responseCode==403) {
				try {
					logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................."+pathTobeCreated);
				// A 403 is first handled by creating the folder chain; if that works, the write is
				// retried. If not, the user's target status is set to 403, and a database
				// blacklist record is saved when none exists. The "403_" key limits this to once
				// per 30 minutes per user. Any exception in this branch is only logged.
				boolean success = createLibraryIfNotExistsUsingGraph(driveId ,  pciTokenElementTemp.getAccessToken(), userNameToGetUrl, cloudStoragePath);
				uploadSuccess = false;
				if (success) {
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp, cloudStoragePath,
							encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName,driveId);
				} else {
					utilService.updateUserBackupTargetStatus(cloudId,userName,403);
					String userBlockedForWrite ="403_"+userName;
					obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, userName, 1800000L);
						if(blackListUserObj==null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId,blackListUser);
						}
					}
			    }
				} catch(Exception e) {
					logger.error("..responseCode 403..... "+e.getMessage());
					logger.error("..responseCode 403..... "+e);
				}
			} else if(responseCode==404) {
				boolean success;
					logger.debug("...before calling createLibraryIfNotExistsUsingGraph... "+pathTobeCreated);
					// A 404 also tries folder creation. If that fails, the token is reloaded and
					// creation is tried again. Only when the second attempt also fails is the
					// target status set to 404 and the user blocked. The "404_" key limits saving
					// a new record to once per 30 minutes, while an existing record with another
					// code is switched to 404 either way.
					success = createLibraryIfNotExistsUsingGraph(driveId ,  pciTokenElementTemp.getAccessToken(), userNameToGetUrl, cloudStoragePath);
					if(!success) {
						pciTokenElementTemp = office365Dao.getMSGTokenElement(1,pciTokenElementTemp.getUserName());
						if (pciTokenElementTemp != null) {
							tokenTemp = pciTokenElementTemp.getAccessToken();
							 success = createLibraryIfNotExistsUsingGraph(driveId ,  pciTokenElementTemp.getAccessToken(), userNameToGetUrl, cloudStoragePath);
							 if(success) {
							uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp, cloudStoragePath,
									encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName,driveId);
							 } else {
								 utilService.updateUserBackupTargetStatus(cloudId,userName,404);
								 logger.debug(" user not mapped .... "+userName);
								 uploadSuccess=false;
   				                 String userBlockedForWrite ="404_"+userName;
   				                 obj = MemoryStore.get(userBlockedForWrite);
								 if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userName, 1800000L);		
									if(blackListUserObj==null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("404");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId,blackListUser);
									} else {
										if(!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
											utilService.updateBlackListUserWithCode(cloudId,userName,gateWayName,"404");
										}
									}
								} else {
									if(blackListUserObj!=null && !blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
										utilService.updateBlackListUserWithCode(cloudId,userName,gateWayName,"404");
									}
								}
							 }
						}
					} else {
						logger.debug("...why failed ..."+responseCode);
						uploadSuccess=false;
						uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp, cloudStoragePath,
						encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName,driveId);
					}
			} else if(responseCode==400)	{		
						// On 400 the item is looked up by download URL instead of being rewritten.
						// If that answers 200, the upload counts as done and the chunk is flagged
						// as already present.
						String chunkPath = userNameToGetUrl + "/"+cloudStoragePath;
						uploadSuccess = checkIfFileAlreadyExists(userNameToGetUrl,chunkPath, encodedFileName,pbFolderName,pciTokenElementTemp,proxyUserName,password,host,port) ;
						fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					} else if (responseCode != 200 || responseCode != 201) {
						logger.debug("... why failed ..."+responseCode);
						// On 429 the shared counter goes up by one, or starts at 1 when missing,
						// and the thread sleeps Retry-After seconds times the configured
						// multiplier: Retry-After 120 with multiplier 2 sleeps 240,000 ms. The
						// response and client are closed first, so no connection is held while
						// waiting. A missing header throws inside this try and is logged, and the
						// retry below then runs without a wait.
						if (responseCode == 429) {
							try {
									try {
										 Object countOf429  = MemoryStore.get(COUNT_429);
										 logger.debug("....429 get count "+countOf429);
										 if(countOf429!=null) {
											 int count = ((Integer) countOf429).intValue()+1;
											 logger.debug("....429 adding count "+count);
											 MemoryStore.add(COUNT_429, count++,1800000L);
										 } else {
											 logger.debug("....429 user ading count 1");
											 MemoryStore.add(COUNT_429, 1,1800000L);
										 }
									} catch(Exception e) {
										logger.trace(""+e);
										logger.error("Exception While adding in 429 count :"+e.getMessage());
									}
									String value = result.getFirstHeader("Retry-After").getValue();
									logger.debug("*****************429head**************************"+value);
									long waitTime = Long.parseLong(value);
									long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
									long millis = addn429wait*waitTime*1000L;
									closeResponse(result);
									closeHttpClient(httpclient);
									logger.debug("...Sleeping for " +waitTime+"..milli..."+millis+"....for userName..."+userName);
									logger.debug("...PB429User..."+userName+"...resp code..." +responseCode+"..odbwait.."+waitTime+"..pbwait.."+addn429wait+"..millis to wait.."+millis);
									sleepForGivenTime(millis);
									logger.debug("...sleep completed........for userName..."+userName);
								} catch (Exception e) {
									logger.trace(""+e);
									logger.error("Exception While Writting :"+e.getMessage());
								}
							
						}
						// After any of these codes, and after the 429 wait, retryWrite takes over
						// and its result becomes the outcome.
						uploadSuccess = false;
						uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp, cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName,driveId);
					} 
				}
		} catch (GraphServiceException ee)  {
			uploadSuccess = false;
			logger.error("......graph exception ..."+ee.getMessage());
		} catch(Exception e) {
					uploadSuccess = false;
					logger.trace(""+e);
					logger.error("Exception While Writting :"+e.getMessage());
				    uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp, cloudStoragePath,
				    		encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName,driveId);
		} finally {
				       httpPut.releaseConnection();
				       closeResponse(result);
				       closeHttpClient(httpclient);
		}
		if(!uploadSuccess) {
			logger.debug("Response code...:"+responseCode+" for the userName..."+userName);
		} 
		//marks users as blocked for other response codes
		if(!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode !=409) {
			synchronized (GraphUploadServiceImpl.class) {
			Set<String> blackUsersList = new HashSet<String>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if(obj!=null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..."+responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList,1800000L);
			}
		}
		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;
	}
	
	/**
	 * Closes a client if one was opened. An IOException on close is logged, not thrown, so callers
	 * can use this in finally blocks.
	 */
	private void closeHttpClient(CloseableHttpClient httpclient) {
		if(httpclient!=null) {
		   try {
			httpclient.close();
		} catch (IOException e) {
			logger.error("error in closing http client:"+e.getMessage());
		}
	}
	}

	/**
	 * Same contract for responses: null is skipped and close errors are only logged.
	 */
	private void closeResponse(CloseableHttpResponse result) {
		if(result!=null) {
		try {
			result.close();
		} catch (IOException e) {
			logger.error("error in closing http client:"+e.getMessage());
		}
	}
	}

	/**
	 * Drops the shared 429 counter after a success so the count restarts; lookup or delete errors
	 * are logged and swallowed.
	 */
	private void remove429Count() {
		try {
			 logger.debug("....429 inside remove429Count");
			 Object countOf429  = MemoryStore.get(COUNT_429);
			 if(countOf429!=null) {
				 logger.debug("....429 get count for 200 case "+countOf429);
				 MemoryStore.delete(COUNT_429);
			 } else {
				 logger.debug("....429 count is empty");
			 }
		} catch(Exception e) {
			logger.trace(""+e);
			logger.error("Exception While adding in 429 count :"+e.getMessage());
		}
	}
	

	/**
	 * Answers whether the item already exists by requesting it through the helper's download URL.
	 * The drive id is looked up again from the token element's access token and account id rather
	 * than taken from the caller. Only a 200 gives true; any other status or any exception gives
	 * false.
	 */
	private boolean checkIfFileAlreadyExists(String userNameFol, String cloudStoragePath, String encodedFileName,String pbFolderName
			,PciAuthorizationTokenElement pciTokenElementTemp,String proxyUserName, String password, String host, int port) {
		boolean uploadSuccess=false;
		String driveId = OneDriveUtil.getPBFolderItemId(pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId());
		String downloadurl =PCHelperConstant.getGraphLibraryDownloadUrl(driveId,userNameFol,cloudStoragePath,encodedFileName);
		logger.debug(" .........graph api new download url from helper................."+downloadurl);
		try {
			HttpResponse result = executeDownload( proxyUserName,  password,  host,  port, downloadurl,pciTokenElementTemp); 
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug(" Response status code: " + responseCode);
			if (responseCode == 200) {
				uploadSuccess = true;
				logger.debug(" ... already exists ..." + responseCode);
			}
		}catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Downloading File From One Drive :"+e.getMessage());
		}
		return uploadSuccess;
	}
	
	
	/**
	 * Sends an authorized GET with the verbose OData accept header. It goes through the proxy only
	 * when user, password, host and a positive port are all set. The client is closed before the
	 * response is returned, so only its status line can be read.
	 */
	private HttpResponse executeDownload(String proxyUserName, String password, String host, int port,String downloadurl,PciAuthorizationTokenElement authorizationTokenElement) 
			throws IOException, ClientProtocolException {
		HttpGet httpGet = new HttpGet(downloadurl);
        httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
        httpGet.addHeader("Accept", "application/json;odata=verbose");
        httpGet.addHeader("Content-Type", "*/*");
        if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
        	httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
        	logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
        }
        
		HttpResponse result;
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
			logger.debug(" using proxy ....");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(host, port),
					new UsernamePasswordCredentials(proxyUserName, password));
			try (CloseableHttpClient httpclient = HttpClients.custom()
					.setDefaultCredentialsProvider(credsProvider).build()) {
			HttpHost proxy = new HttpHost(host, port);
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			httpGet.setConfig(config);
			result = httpclient.execute(httpGet);
			}
		} else {
			logger.debug(" without proxy ....");
			try (CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection()) {
			result = httpclient.execute(httpGet);
			}
		}
		logger.debug("...Inside execute..."+result.getStatusLine().getStatusCode());
		return result;
	}
	
	
	/**
	 * Repeats the PUT, or the chunked upload for direct files over 4,000,000 bytes, while retry is
	 * set and fewer than 3 attempts are counted. A 401 adds one after a minute's wait and a token
	 * reload, allowing up to three attempts. 429, 503 and every other code set the count to 3,
	 * network errors set it to 2, and other exceptions add one and back off. Only 200, 201, or a
	 * 400 whose item is found, return true.
	 */
	private boolean retryWrite(String sharePointURL, String token, File file,String accountId,String encodedFolderPath,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,String encodedFileName,String pbFolderName,
			boolean proxyEnabled,String gateWayName,FileStatusElement fileStatusElement, String userName, String driveId) {
		String tokenTemp = token;
		int retryCount=0;
		int sleepMultiplier=1;
		int cloudId=1;
		// The generic-exception backoff starts at 60,000 ms, and sleepForGivenTime doubles it
		// after each sleep.
		long sleepTime = 60000*sleepMultiplier;
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		HttpPut httpPut = null;
		boolean uploadSuccess=false;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean retry;
		do{
				retry=false;
				// Each attempt starts from success and every failing branch below resets it, so
				// the flag reflects only the last attempt.
				uploadSuccess=true;
				CloseableHttpResponse result = null;
				CloseableHttpClient httpclient  = null;
				try {
					String fileUrl = PCHelperConstant.getGraphUrl()+"/drives/"+driveId+"/root:/"+encodedFolderPath+"/"+cloudStoragePath+"/"+encodedFileName+":/content";
					httpPut = new HttpPut(fileUrl);
					httpPut.setEntity(new FileEntity(file));
					httpPut.addHeader("Authorization", BEARER + tokenTemp);
					if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
						httpPut.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
						logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
					}
					logger.debug("..RETRY THROTTLE_DECOR...............");
					int responseCode=0;
					// The proxy flag comes from write, not from re-reading the settings; direct
					// attempts use the shared SSL client factory.
					if(!proxyEnabled) {
					    httpclient = HttpClientUtil.getSSlConnection();
					    // Large direct files go through upload(), which answers 201, 200 for an
					    // existing item, or 500. No response object exists in that case, which the
					    // 503 branch checks for.
					    if(file.length()>4000000L) {
					    	 responseCode = upload(token,accountId,file ,encodedFolderPath,cloudStoragePath,encodedFileName,driveId);
					    } else {
					    	result = httpclient.execute(httpPut);
					    	responseCode = result.getStatusLine().getStatusCode();
					    }
						
					} else {
						    CredentialsProvider credsProvider = new BasicCredentialsProvider();
							credsProvider.setCredentials(new AuthScope(host,port), new UsernamePasswordCredentials(proxyUserName, password));
							httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
							HttpHost proxy = new HttpHost(host, port);
							int timeout = 10;
							RequestConfig config = RequestConfig.custom()
									  .setConnectTimeout(timeout * 1000)
									  .setConnectionRequestTimeout(timeout * 1000)
									  .setSocketTimeout(timeout * 1000).setProxy(proxy).build();
									httpPut.setConfig(config);
									result = httpclient.execute(httpPut);
									responseCode = result.getStatusLine().getStatusCode();
									
					}
					logger.debug("Response status code: " + responseCode+"result message"+(result != null ? result.getStatusLine().getReasonPhrase() : ""));
					// A 401 waits a minute and reloads the token element by user name before the
					// next attempt.
					if (responseCode == 401) {
						logger.error(" ... token expired so try after 1 min ... ");
						try {
							Thread.sleep(60*1000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						pciTokenElementTemp = office365Dao.getMSGTokenElement(1,pciTokenElementTemp.getUserName());
						tokenTemp = pciTokenElementTemp.getAccessToken();
						uploadSuccess=false;
						retry = true;
						retryCount++;
					} else if(responseCode ==429) {
						uploadSuccess=false;
						retry = true;
						retryCount = 3;
						try {
							String value = result.getFirstHeader("Retry-After").getValue();
							logger.debug("*****************429head**************************"+value);
							long waitTime = Long.parseLong(value);
							String userBlockedForWrite ="429_"+userName;
							Object obj = MemoryStore.get(userBlockedForWrite);
							if(obj==null) {
								 MemoryStore.add(userBlockedForWrite, userName, waitTime*1000);
								 if(utilService.getBlackListUserbyNameAndLocalHost(cloudId,userName,gateWayName)==null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("429");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(gateWayName);
										blackListUser.setWaitTime(waitTime);
										utilService.saveBlackListUser(cloudId,blackListUser);
								 }
							}
							long millis = waitTime*1000;
							logger.debug("...Sleeping for " +waitTime+"..milli..."+millis+"....for userName..."+userName);
							closeResponse(result);
							closeHttpClient(httpclient);
							//slepp for given time
							sleepForGivenTime(millis);
						} catch(Exception e) {
							logger.debug("Exception while retry....."+e.getMessage());
							logger.debug("Exception while retry....."+e);
						}
					} else if(responseCode==403) {
						String userBlockedForWrite ="403_"+userName;
						utilService.updateUserBackupTargetStatus(cloudId,userName,403);
			 			Object obj = MemoryStore.get(userBlockedForWrite);
			 			if (obj == null) {
							MemoryStore.add(userBlockedForWrite, userName, 1800000L);
							if(utilService.getBlackListUserbyNameAndLocalHost(cloudId,userName,gateWayName)==null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("403");
								blackListUser.setUserName(userName);
								blackListUser.setLocalHost(gateWayName);
								utilService.saveBlackListUser(cloudId,blackListUser);
							}
						}
						uploadSuccess=false;
				    } else if (responseCode == 404) {
			 			String userBlockedForWrite ="404_"+userName;
			 			utilService.updateUserBackupTargetStatus(cloudId,userName,404);
			 			Object obj = MemoryStore.get(userBlockedForWrite);
			 			if (obj == null) {
							MemoryStore.add(userBlockedForWrite, userName, 1800000L);
							if(utilService.getBlackListUserbyNameAndLocalHost(cloudId,userName,gateWayName)==null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("404");
								blackListUser.setUserName(userName);
								blackListUser.setLocalHost(PCHelperConstant.getComponentName());
								utilService.saveBlackListUser(cloudId,blackListUser);
							}
			 			}
						uploadSuccess=false;
					} else if(responseCode==400)	{	
						String chunkPath = encodedFolderPath + "/"+cloudStoragePath;
						uploadSuccess = checkIfFileAlreadyExists(encodedFolderPath,chunkPath, encodedFileName,pbFolderName,pciTokenElementTemp,proxyUserName,password,host,port) ;
						fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					} else if (responseCode != 200 || responseCode != 201) {
						// A 503 with Retry-After marks the user under "503_" for that many seconds
						// and saves a database record if none exists, without sleeping here. A 503
						// with no header is only logged.
						if(responseCode==503) {
							if(result!=null && result.getFirstHeader("Retry-After")!=null) {
							String value = result.getFirstHeader("Retry-After").getValue();
				 			try {
								logger.debug("*****************503 head**************************"+value);
								long waitTime = Long.parseLong(value);
								closeResponse(result);
								closeHttpClient(httpclient);
								String userBlockedForWrite ="503_"+userName;
								Object obj = MemoryStore.get(userBlockedForWrite);
								if(obj==null) {
									MemoryStore.add(userBlockedForWrite, userName, waitTime*1000);
									if(utilService.getBlackListUserbyNameAndLocalHost(cloudId,userName,gateWayName)==null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId,blackListUser);
								}
							}
							}catch(Exception e) {
								logger.debug("Exception while retry....."+e.getMessage());
								logger.debug("Exception while retry....."+e);
							}
				 			logger.debug("......retry for 503...... "+value);
					    } else {
					    	logger.debug("result is null and status code is 503....");
					    }	
						}
						uploadSuccess=false;
						retry = true;
						retryCount = 3;
					}
					// Success also clears the user's database blacklist record, as write does.
					if (responseCode == 200 || responseCode == 201) {
						uploadSuccess = true;
						utilService.deleteBlackListUserByUserName(cloudId,userName);
					}
				} catch (UnknownHostException e) {
					logger.error("unknown host exception .... "+e.getMessage());
					logger.error("unknown host exception .... "+e);
					uploadSuccess= false;
					retry = true;
					retryCount = 2;
				} catch(SocketException e) {
					logger.error("....SocketException exception .... "+e.getMessage());
					logger.error("....SocketException exception .... "+e);
					uploadSuccess= false;
					retry = true;
					retryCount = 2;
				}
				catch (Exception e) {
					uploadSuccess=false;
					retry =true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					logger.trace(""+e);
					logger.error("Exception While Retrying Writting :"+e.getMessage());
				} finally {
					if(httpPut!=null) {
						httpPut.releaseConnection();
					}
					closeResponse(result);
					closeHttpClient(httpclient);
				}
			} while(retry && retryCount < 3);
		
		return uploadSuccess;
	}
	

	/**
	 * Sleeps the given milliseconds and returns twice that value as the next backoff: 5,000
	 * returns 10,000, and zero stays zero. If interrupted, the flag is restored and the value
	 * comes back unchanged.
	 */
	private long sleepForGivenTime(long sleepTime) {
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier;
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			logger.error("Thread interupted error");
		}
		return sleepTimeTemp;
	}
	
	/**
	 * Delegates the token lookup to office365Dao.
	 */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	/**
	 * Delegates to fileDao.
	 */
	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	/**
	 * Posts a multipart form with backupId and dedupedBkId to a URL built from the configured
	 * base, cloud name and user name. An isFileDeleted header is only logged, and backupId is
	 * returned on success and failure alike, so the result carries no outcome. Errors are logged,
	 * and the request, response and client are released in finally.
	 */
	protected String deleteEntryForBackup(String backupId,String cloudName,String userName,String dedupedBkId) {
		logger.debug("Delete entry for backup ..... ");
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		CloseableHttpResponse response = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName + "/externalbackup/"
				+ userName + "/delete/";
		HttpPost httpPost = new HttpPost(url);
		try {

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();

			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName())) {
					logger.debug("Deleted backup Id for file ..... " + header.getName());

				}
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Deleting Entry For Backup :"+e.getMessage());
			return backupId;
		} finally {
			httpPost.releaseConnection();
			closeResponse(response);
			closeHttpClient(httpclient);
		}
		
		return backupId;
	}
	
	/**
	 * Hashes the name with MD5 and returns its Base64 form minus the last two characters. The 16
	 * digest bytes always encode to 24 characters ending in "==", so 22 remain. Null input gives
	 * null. The result may still contain "+" and "/", and uploadFileToODB replaces the slash.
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

	/**
	 * Returns the item count of the device's folder under the drive library URL that
	 * PCHelperConstant builds from the token element, path and stored folder name. A 200 body is
	 * read as an object under "d" that holds ItemCount as text. Through the proxy the timeouts are
	 * 5 seconds. Parsing and connection errors give 0 instead of failing.
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement,String cloudStoragePath,String deviceUUID) {
		String userNameToGetUrl ="";
		if(!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameToGetUrl);
		}
		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String paraBluFolderPath = PCHelperConstant.getParabluLibraryUrl(pciTokenElement.getSharePointUrl(), pciTokenElement.getAccountId(),userNameToGetUrl,cloudStoragePath,pbFolderName);
		logger.debug(" latest PATH from onedrive ............ "+paraBluFolderPath);
		int count =0;
		String fileUrl = paraBluFolderPath + "/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		try {
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.." + fileUrl);
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				HttpHost proxy = new HttpHost(host, port);
				int timeout = 5;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
						.build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.." + fileUrl);
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			// On 401 the call is repeated with the token stored for cloud 1, unless that is the
			// token just rejected. The original user name is kept because the stored token row
			// has none.
			if (statusCode == 401) {
				logger.debug(" token expired ........... retry count .....");
				if (pciTokenElement != null) {
					String userNameTemp = pciTokenElement.getUserName();
					MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(1);
					pciTokenElement = getMSGTokenElement(msgTokens, null);
					pciTokenElement.setUserName(userNameTemp);
					if (!StringUtils.equals(pciTokenElement.getAccessToken(), ppciTokenElement.getAccessToken()))
						return getCountOfFilesInFolder(pciTokenElement,cloudStoragePath,deviceUUID);
				}
			}
			if (statusCode != 200) {
				logger.error(" path doesnot exists ......... " + statusCode);
				// only a missing folder counts as empty; any other answer fails the caller
				if (statusCode != 404)
					throw new BaseException("item count failed with status " + statusCode);
				return count;
			}
			logger.debug(" status code ................ " + statusCode);
			String json = EntityUtils.toString(result.getEntity());
			JSONObject jsonObject = new JSONObject(json);
			// If "d" is absent, optString yields an empty string, which the parse below rejects,
			// so the catch returns 0. ItemCount must be digits, or Integer.parseInt throws with
			// the same result.
			String itemCount = jsonObject.optString("d");
			if (itemCount != null) {
				jsonObject = new JSONObject(new String(itemCount));
				itemCount = jsonObject.optString("ItemCount");
				 count = Integer.parseInt(itemCount);
			}
			logger.debug(" item count ................ " + itemCount);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Count of Files In Folder :"+e.getMessage());
			return count;
		} finally {
			httpGet.releaseConnection();
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return count;
	}

	/**
	 * Copies a stored MSGTokens row into a token element; a null row gives an empty element. With
	 * a user, the account id becomes the user's drive login id, or the email when that is empty,
	 * and the user name is copied. The caller in this class passes no user.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(MSGTokens msgTokens,
			com.parablu.pcbd.domain.User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (msgTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());
		if (user != null) {
			if (StringUtils.isEmpty(user.getOdbLoginId()))
				tokenElement.setAccountId(user.getEmailId());
			else
				tokenElement.setAccountId(user.getOdbLoginId());
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}
	
	
	/**
	 * Deletes a stored chunk by first resolving its item id, which may come from a neighbouring
	 * numbered folder, and then posting to the item URL with X-HTTP-Method set to DELETE. Only a
	 * 204 sets deleteStatus. A 401 waits a minute, reloads the token and tries once more, since
	 * the loop stops at 2 attempts. Other codes and any exception return with deleteStatus unset.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement,String fileName,String cloudStoragePath,String deviceUUID,String driveId) {
		String fileNameTemp =fileName;
		FileStatusElement fileStatusElement = new FileStatusElement();
		PciAuthorizationTokenElement authorizationTokenElementTemp = pciTokenElement;
		String userNameInPath="";
		if(!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameInPath);
		}
		int retryCount=0;
		logger.debug(".................."+fileNameTemp);
		// An empty or null id means no probed path held the item, so nothing is deleted.
		String itemId = getItemIdForPathToDelete(pciTokenElement,fileNameTemp,cloudStoragePath,deviceUUID,driveId);
		if(StringUtils.isEmpty(itemId)) {
			logger.debug("File not found on any path so return false ");
			return fileStatusElement;
		} else {
			logger.debug("......after item val...."+itemId);
			String deleteFileUrl = PCHelperConstant.getGraphUrl()+"/drives/"+driveId+"/items/"+itemId;
			boolean retry;
			do{
				retry=false;
				logger.debug(retryCount+"..retrycount...url>>>>>>>>>>>"+deleteFileUrl);
				HttpPost httpPost = new HttpPost(deleteFileUrl);
				httpPost.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
				httpPost.addHeader("X-HTTP-Method", "DELETE");
				String proxyUserName = PCHelperConstant.getProxyUserName();
				String password = PCHelperConstant.getProxyPassword();
				String host = PCHelperConstant.getProxyHost();
				int port = PCHelperConstant.getProxyPort();
				CloseableHttpResponse result=null;
				CloseableHttpClient httpclient  = null;
				try{
						if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
								&& port > 0) {
								CredentialsProvider credsProvider = new BasicCredentialsProvider();
								credsProvider.setCredentials(new AuthScope(host,port), new UsernamePasswordCredentials(proxyUserName, password));
								httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
								HttpHost proxy = new HttpHost(host, port);
								int timeout = 10;
								RequestConfig config = RequestConfig.custom()
										  .setConnectTimeout(timeout * 1000)
										  .setConnectionRequestTimeout(timeout * 1000)
										  .setSocketTimeout(timeout * 1000).setProxy(proxy).build();
										httpPost.setConfig(config);
										result = httpclient.execute(httpPost);
										
						} else {
							httpclient = HttpClientUtil.getSSlConnection();
							result = httpclient.execute(httpPost);
						}
						int responseCode = result.getStatusLine().getStatusCode();
						logger.debug("Response Code.."+responseCode);
						if(responseCode ==204) {
							fileStatusElement.setDeleteStatus(true);
							return fileStatusElement;
						} else if(responseCode==401) {
							logger.debug("inside get access token...");
							retry = true;
							retryCount++;
							logger.error(" ... token expired so try after 1 min ... ");
							try {
								Thread.sleep(60*1000);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,authorizationTokenElementTemp.getUserName());
						}
						logger.debug("retry...."+retry+" count:"+retryCount);
				}
				catch(Exception e) {
						logger.error("error while trying to delete file...."+e.getMessage());
						logger.error("error while trying to delete file...."+e);
						return fileStatusElement;
				} finally {
					httpPost.releaseConnection();
					closeResponse(result);
					closeHttpClient(httpclient);
				}
			} while(retry && retryCount < 2);
			return fileStatusElement;
		}
	}
	
	/**
	 * Finds the item id of fileName under the device folder and chunkFilePath with a GET on the
	 * path, making up to 8 attempts. A 200 returns the JSON "id", and a 401 waits a minute and
	 * reloads the token. Other codes back off from 5 s, doubling each time, except 404, which sets
	 * the backoff to 0, and doubling keeps it at 0. Null is returned when every attempt fails.
	 */
	public String getItemIdForPathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName ,String chunkFilePath, String deviceUUID,String driveId) {
		logger.debug(" file delete from ODB");
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath="";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameInPath);
		}
		String downloadurl ="";
		String graphBaseUrl = PCHelperConstant.getGraphUrl()+"/drives/"+driveId+"/root:/";
		String pathVal = userNameInPath +"/"+ chunkFilePath +"/"+ fileName;
		logger.debug("..... graph path ...."+pathVal);
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean incrementPath = false;
		boolean decrementPath  = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		int retryCount=0;
		int sleepMultiplier=1;
		long sleepTime = 5000*sleepMultiplier;
		boolean retry;
		String modifiedPath = chunkFilePath;
		do{
				CloseableHttpClient httpclient  = null;
				CloseableHttpResponse result = null;
				retry=false;
				HttpGet httpGet=null;
				try {
						downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
						logger.debug(downloadurl+"......download path........."+retryCount);
						httpGet = new HttpGet(downloadurl);
						httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
						if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				        	httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				        	logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
				        }
						if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
								&& port > 0) {
								logger.debug(" using proxy ...");
								CredentialsProvider credsProvider = new BasicCredentialsProvider();
								credsProvider.setCredentials(new AuthScope(host, port),
										new UsernamePasswordCredentials(proxyUserName, password));
								httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
								HttpHost proxy = new HttpHost(host, port);
								RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
								httpGet.setConfig(config);
								result = httpclient.execute(httpGet);
						} else {
							logger.debug(" without proxy ...");
							httpclient = HttpClientUtil.getSSlConnection();
							result = httpclient.execute(httpGet);
						}
						int responseCode =  result.getStatusLine().getStatusCode();
						logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: " + responseCode);
						if (responseCode == 200) {
							logger.debug("File found so return id is "+downloadurl);
							String json = EntityUtils.toString(result.getEntity());
							JSONObject jsonObject = new JSONObject(json);
							String id =jsonObject.optString("id");
							logger.debug("...objectid .... "+id);
							return id;
						} else if(responseCode==401) {
							retry = true;
							retryCount++;
							logger.error(" ... token expired so try after 1 min ... ");
							try {
								Thread.sleep(60*1000);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,authorizationTokenElementTemp.getUserName());
						} else {
						 if(responseCode!=200) {
								retry=true;
								retryCount++;
								if(responseCode !=404) {
									sleepTime = sleepForGivenTime(sleepTime);
								} else {
									sleepTime=0;
								}
								logger.debug("..retry attempt for response code ...."+responseCode+"...."+retryCount+"....."+authorizationTokenElementTemp.getEmailId());
								logger.debug("..retry url ...."+downloadurl);
								// on 404 try the neighbouring numbered folders, one variant per attempt
								if (responseCode == 404) {
									closeResponse(result);
									closeHttpClient(httpclient);
									// Offsets are always taken from the original chunkFilePath,
									// not the last probe. With chunkFilePath 7 and a retry value
									// of 3, successive 404s probe 7, 8, 10, 6, 8, 8 (the old-style
									// step keeps the path), 10 and 6. With a retry value of 0 the
									// two +value steps are skipped. An empty path stays empty, and
									// a non-numeric one throws NumberFormatException, which the
									// catch counts as an attempt.
									if(!increOldStylePath) {
										String cloudPath =chunkFilePath;
										if(StringUtils.isNotEmpty(cloudPath)) {
											int path = Integer.parseInt(cloudPath);
											cloudPath = ""+(path+1);
										} 
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										modifiedPath = cloudPath;
										logger.debug("...increOldStylePath..."+modifiedPath);
										increOldStylePath =true;
									} else  if(!newPathCheck && PCHelperConstant.getRetryOdbFolderValue()>0) {
										String cloudPath =chunkFilePath;
										if(StringUtils.isNotEmpty(cloudPath)) {
											int path = Integer.parseInt(cloudPath);
											cloudPath = ""+(path+PCHelperConstant.getRetryOdbFolderValue());
										} 
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										newPathCheck = true;
										modifiedPath = cloudPath;
										logger.debug("...newPathCheck ..."+modifiedPath);
									} else if(!decrementPath) {
										String cloudPath =chunkFilePath;
										if(StringUtils.isNotEmpty(cloudPath)) {
											int path = Integer.parseInt(cloudPath);
											cloudPath = ""+(path-1);
										} 
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										decrementPath = true;
										modifiedPath = cloudPath;
										logger.debug("...decre new path..."+modifiedPath);
									} else if(!incrementPath) {
										String cloudPath =chunkFilePath;
										if(StringUtils.isNotEmpty(cloudPath)) {
											int path = Integer.parseInt(cloudPath);
											cloudPath = ""+(path+1);
										} 
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										modifiedPath = cloudPath;
										logger.debug("...incre new path..."+modifiedPath);
										incrementPath = true;
									} else if(!oldStylePath) {
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										oldStylePath = true;
										logger.debug("...oldStylePath restore ...");
									} else if(!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue()>0) {
										String cloudPath =chunkFilePath;
										if(StringUtils.isNotEmpty(cloudPath)) {
											int path = Integer.parseInt(cloudPath);
											cloudPath = ""+(path+PCHelperConstant.getRetryOdbFolderValue());
										} 
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										customOldStylePath = true;
										modifiedPath = cloudPath;
										logger.debug("...customOldStylePath retryodbValue ..."+modifiedPath);
									} else if(!decreOldStylePath) {
										String cloudPath =chunkFilePath;
										if(StringUtils.isNotEmpty(cloudPath)) {
											int path = Integer.parseInt(cloudPath);
											cloudPath = ""+(path-1);
										} 
										downloadurl = graphBaseUrl + userNameInPath +"/"+ modifiedPath +"/"+ fileName;
										decreOldStylePath = true;
										modifiedPath = cloudPath;
										logger.debug("...decreOldStylePath..."+modifiedPath);
									}
								}							
					       }
				       }
				} catch(Exception e) {
					retry=true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					logger.trace(""+e);
					logger.error("Exception While Retying Download File From One Drive :"+e.getMessage());
				} finally {
					httpGet.releaseConnection();
				    closeResponse(result);
				    closeHttpClient(httpclient);
				}
			} while(retry && retryCount < 8);
			return null;

		}

	/**
	 * Walks a folder tree through the verbose OData API, starting at folderUrl. It appends a line
	 * "accountId Path … count N" to response for each folder holding more items than the
	 * configured limit, or 4,500 when the limit is 0. foldersMap records each folder's Files URI
	 * with its ItemCount, so a folder seen before is neither reported again nor descended into.
	 * Returns the builder's whole text, including lines from earlier or recursive calls.
	 */
	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement,String folderUrl,Map<String,Long> foldersMap,StringBuilder response) {
		logger.debug(".folderUrl.."+folderUrl);
		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse result = null;
		HttpGet httpGet = new HttpGet(folderUrl);
		try {
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type", "*/*");
			if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
	        	httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
	        	logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
	        }
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);
					result = httpclient.execute(httpGet);
			} else {
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}
			int statusCode =  result.getStatusLine().getStatusCode();
			logger.debug("..........."+statusCode);
			if(statusCode == 401) {
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60*1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
					pciTokenElement = office365Dao.getMSGTokenElement(1,pciTokenElement.getUserName());
					closeResponse(result);
					closeHttpClient(httpclient);
				    // The retry after 401 writes into the same map and builder, so its findings
				    // show up in the string this call returns. It is made only when the stored
				    // token is not the one just rejected.
				    if (!StringUtils.equals(pciTokenElement.getAccessToken(), authorizationTokenElement.getAccessToken()))
				    	checkOdbFolders(pciTokenElement,folderUrl,foldersMap,response);
			} if (statusCode == 200) {
				logger.debug("  path doesnot exists ......... " + statusCode);
				String json = EntityUtils.toString(result.getEntity());
				logger.debug(json);
				JSONObject jsonObject = new JSONObject(json);
				String itemCount = jsonObject.optString("d");
				String folders = null; 
				// Each entry of d.Folders.results is a subfolder. Its Files deferred URI is the
				// map key, and the report shows the text from the URI's last "(" up to but not
				// including its last ")".
				if(itemCount!=null){
					jsonObject = new JSONObject(new String(itemCount));
					folders = jsonObject.optString("Folders");
					if(StringUtils.isNotEmpty(folders)) {
						String reslut =	new JSONObject(new String(folders)).get("results").toString();
						JSONArray jsonArray = new JSONArray(new String(reslut));
						for(Object jsonObj:jsonArray) {
						   JSONObject folderJson = (JSONObject)jsonObj;
						   JSONObject files = folderJson.getJSONObject("Files");
						   JSONObject __deferred = files.getJSONObject("__deferred");
						   String folderName = __deferred.getString("uri").toString();
						   if(!foldersMap.containsKey(folderName)) {
						   foldersMap.put(folderName,folderJson.getLong("ItemCount"));
						   logger.debug(".....Path "+folderName.substring(folderName.lastIndexOf("("),folderName.lastIndexOf(")"))+" count "+folderJson.getLong("ItemCount")+"\n");
						   int countOfFiles = PCHelperConstant.getCountOfODBFiles();
						   if(countOfFiles==0) {
							   countOfFiles=4500; // Default count
						   }
						   logger.debug("checking odb folders "+countOfFiles);
						   if(folderJson.getLong("ItemCount") >countOfFiles) {
							   String path = folderName.substring(folderName.lastIndexOf("("),folderName.lastIndexOf(")"));
							   response.append(authorizationTokenElement.getAccountId()+" Path "+path+" count "+folderJson.getLong("ItemCount")+"\n");
						   }
						   logger.debug(folderName);
						   closeResponse(result);
						   closeHttpClient(httpclient);
						   // Descends by swapping every "Files" in the URI for a query that
						   // selects storage metrics and expands Folders, so the child call gets
						   // an answer of the same shape. The response is closed first because the
						   // array is already parsed, and the child call uses the possibly
						   // reloaded token.
						   checkOdbFolders(pciTokenElement,folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),foldersMap,response);
						   }
						}
					}
				}
				
			}
		}catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Retying Download File From One Drive :"+e.getMessage());
		} finally {
			httpGet.releaseConnection();
		    closeResponse(result);
		    closeHttpClient(httpclient);
		}
		return response.toString();
	}

	/**
	 * Creates the device folder and the path folder under the drive root. It returns false at once
	 * only when driveId is empty, since the library check sends no request.
	 */
	public boolean createLibraryIfNotExistsUsingGraph(String driveId,String token, String userNameFold, String folderPath) {
		logger.debug(" URL for  createLibraryIfNotExistsUsingGraph ........... ");
		boolean isLibraryExists = isLibraryExistsUsingGraph(driveId,token);
		logger.debug(isLibraryExists+"  .....isLibraryExistsUsingGraph URL ........... ");
		if (!isLibraryExists)
			return false;
		return createFolderInsideLibraryUsingGraph(driveId,token, userNameFold, folderPath);
	}

	/**
	 * Gets the root-relative folder userNameFold. A Graph error there leaves the parent null, so
	 * the folder is created under the root and fetched again. folderPath is then created as a
	 * child of it. True means every call returned; a GraphServiceException gives false, while
	 * other client exceptions reach the caller.
	 */
	private boolean createFolderInsideLibraryUsingGraph(String driveId,String token, String userNameFold, String folderPath) {
		boolean success = false;
		try {
			  IGraphServiceClient graphClient = OneDriveUtil.getGraphClient(token);
			  DriveItem driveItemParent = null;
			  try {
				 driveItemParent = graphClient.customRequest("/drives/"+driveId+"/root:/"+userNameFold, DriveItem.class).buildRequest().get();
			  } catch(GraphServiceException e1) {
				  
			  }
			  if(driveItemParent==null) {
				   DriveItem driveItem = new DriveItem();
				   driveItem.name=userNameFold;
				   Folder folder = new Folder();
				   driveItem.folder=folder;
				   graphClient.drives(driveId).root().children().buildRequest().post(driveItem);
				   driveItemParent = graphClient.customRequest("/drives/"+driveId+"/root:/"+userNameFold, DriveItem.class).buildRequest().get();
			  }		
			  DriveItem driveItem = new DriveItem();
			  driveItem.name=folderPath;
			  Folder folder = new Folder();
			  driveItem.folder=folder;
			  graphClient.drives(driveId).items(driveItemParent.id).children().buildRequest().post(driveItem);
			success = true;
		} catch(GraphServiceException ee) {
			logger.error("....error trying to create folder ..."+ee.getMessage());
		}
		return success;
	}

	/**
	 * Treats any non-empty drive id as an existing library, without sending a request.
	 */
	private boolean isLibraryExistsUsingGraph(String driveId,String token) {
		boolean success=false;
		if(!StringUtils.isEmpty(driveId)) {
			success=true;
		}
        return success;
	}

	/**
	 * Uploads a file under its readable, URL-encoded name to the drive of the user whose mail
	 * equals accountId, at root:/cloudStoragePath with no device folder. Without a proxy, files
	 * over 4,000,000 bytes go through uploadGraph, which is retried once after a minute with a
	 * reloaded token when Graph throws. Other files, and all proxied files, go as one PUT. There
	 * is no status-based retry: 200 or 201 succeed, and most failures add the user to the
	 * in-memory blacklist, which this method itself never checks.
	 */
	@Override
	public FileStatusElement uploadToOneDriveUsingGraph(String accessToken,PciAuthorizationTokenElement pciTokenElement, 
			File file,String uploadingFileName,String accountId,String userName,String cloudStoragePath) {
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String userNameToGetUrl = userName;
		String tokenTemp = accessToken;
		int cloudId = 1;
		boolean uploadSuccess = false;
		String driveId="";
			// No drive for the account means a default failed element, returned before any upload
			// or blacklisting.
			Drive driveForUser = getDriveForUser(1,accessToken,accountId);
			if(driveForUser==null) {
				return element;
			}
			driveId = driveForUser.id;
		String encodedFileName="";
		CloseableHttpClient httpclient = null;
		try {
			// URLEncoder turns spaces into "+", which in a URL path is a literal plus, so they are
			// rewritten as "%20": "q1 report.bin" becomes "q1%20report.bin". UTF-8 is always
			// supported, so the empty catch does not run in practice.
			encodedFileName =	URLEncoder.encode(uploadingFileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
		}
		String fileUrl = PCHelperConstant.getGraphUrl()+"/drives/"+driveId+"/root:/"+cloudStoragePath+"/"+encodedFileName+":/content";
		logger.debug( file.length()+ "...graph url>>>>>>>>>>>"+fileUrl);
		HttpPut httpPut = new HttpPut(fileUrl);
		httpPut.setEntity(new FileEntity(file));
		httpPut.addHeader("Authorization", BEARER + tokenTemp);
		if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpPut.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			logger.debug("..add THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
		}
		logger.debug(userName+"..check THROTTLE_DECOR..............."+driveId);
		CloseableHttpResponse result = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		int responseCode=0;
	try {
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
				isProxyEnabled = true;
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				HttpHost proxy = new HttpHost(host, port);
				int timeout = 10;
				
				RequestConfig config = RequestConfig.custom()
						  .setConnectTimeout(timeout * 1000)
						  .setConnectionRequestTimeout(timeout * 1000)
						  .setSocketTimeout(timeout * 1000).setProxy(proxy).build();
						httpPut.setConfig(config);
				result = httpclient.execute(httpPut);
				responseCode = result.getStatusLine().getStatusCode();
		} else {
			logger.debug(driveId+" filelengths  ss...." + file.length());
			
			// Direct uploads above 4,000,000 bytes use the session upload under path/name, with no
			// user folder.
			if(file.length()>4000000L) { 
				try {
					responseCode = uploadGraph(tokenTemp,accountId,file ,cloudStoragePath,encodedFileName,driveId);
				} catch(GraphServiceException e) {
					logger.error(".... exception......"+e.getMessage());
					try {
						Thread.sleep(60*1000);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
					}
					pciTokenElementTemp = office365Dao.getMSGTokenElement(1,pciTokenElementTemp.getUserName());
					String token = pciTokenElementTemp.getAccessToken();
					responseCode = uploadGraph(token,accountId,file ,cloudStoragePath,encodedFileName,driveId);
				}
			} else {
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpPut);
			    responseCode = result.getStatusLine().getStatusCode();
			 }
		}
		logger.debug("... success...."+responseCode);
		if(responseCode==200 || responseCode ==201) {
		remove429Count();
		uploadSuccess = true;
		utilService.deleteBlackListUserByUserName(cloudId,userName);
		}
	} catch(Error ee) {
		logger.error("... error found trying to upload ... "+ee.getMessage());
		throw ee;
	}
	catch (GraphServiceException ee)  {
		uploadSuccess = false;
		logger.error("......graph exception ..."+ee.getMessage());
	} catch(Exception e) {
		uploadSuccess = false;
		logger.trace(""+e);
		logger.error("Exception While Writting :"+e.getMessage());
	} finally {
	       httpPut.releaseConnection();
	       closeResponse(result);
	       closeHttpClient(httpclient);
   }
	if(!uploadSuccess) {
		logger.debug("Response code...:"+responseCode+" for the userName..."+userName);
	} 
	//marks users as blocked for other response codes
	if(!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode !=409) {
		synchronized (GraphUploadServiceImpl.class) {
		Set<String> blackUsersList = new HashSet<String>();
		Object obj = MemoryStore.get(BLACK_LIST_USERS);
		if(obj!=null) {
			blackUsersList = (Set<String>) obj;
		}
		blackUsersList.add(userName.toLowerCase());
		logger.debug("......marking user as blacklisted ..code..."+responseCode);
		MemoryStore.add(BLACK_LIST_USERS, blackUsersList,1800000L);
		}
	}
	element.setUploadStatus(uploadSuccess);
	element.setUploadStatuscode(responseCode);
	return element;
}
}
