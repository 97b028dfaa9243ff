/*
 * Uploads and deletes chunk files in a per-device SharePoint library path, and passes file
 * counting and folder checks on to the graph upload service. Every request goes through the two
 * execute methods. The outer one retries once after a 401 with a refreshed token, which it writes
 * back both to the caller's token element and to storage. The inner one sets the bearer, accept
 * and optional user-agent headers, then sends the request through an HttpClient built per call,
 * with proxy credentials when they are configured. Outcomes are carried as status codes rather
 * than exceptions, and an upload answered with 404 creates the missing folders and is sent again.
 */
package com.pg.service.impl;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

/**
 * Stores, counts and deletes backup chunks in OneDrive for Business over SharePoint REST. Chunks live in
 * /personal/{account}/{PB}/{device folder}/{cloudStoragePath}/{22-character MD5 name}; counting and the folder scan
 * are GraphUploadServiceImpl's SharePoint-REST methods.
 */
public class Office365UploadServiceImpl implements Office365UploadService {

	private static Logger logger = LoggerFactory.getLogger(Office365UploadServiceImpl.class);

	private static final String BEARER = "Bearer ";

	/**
	 * Handles file counting and folder checks, which this class only passes through.
	 */
	@Autowired
	private GraphUploadService graphUploadService;

	/**
	 * Supplies the library folder name, refreshes tokens and stores service-account tokens.
	 */
	@Autowired
	private Office365Dao office365Dao;

	/**
	 * Stores refreshed tokens of ordinary user accounts.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Uploads the file into the cloud storage folder of the device, creating the folders on a 404. The returned
	 * element carries the stored name ("" on failure), the last status code and the account the chunk went to.
	 */
	@Override
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement,
			File encryptedFile, String cloudStoragePath, String deviceUUID, String gateWayName,
			String uploadingFileName, FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted) {
		FileStatusElement element = new FileStatusElement();
		element.setEncodedFileName("");
		// the same name the downloads and deletes derive from the chunk name; "_1" while chunks are being deleted
		String encodedFileName = Base64.encodeBase64String(DigestUtils.md5(uploadingFileName)).substring(0, 22)
				.replaceAll("/", "_");
		if (isChunkDeleteProcessStarted) {
			encodedFileName = encodedFileName + "_1";
		}
		// deleteFileFromODB makes the same call, so uploads and deletes address the same library
		// folder.
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String deviceFolder = OneDriveUtil.getUniqueODUserFolder(deviceUUID);
		// overwrite=true makes a re-upload under the same chunk name replace the stored file
		// instead of failing.
		HttpPost httpPost = new HttpPost(PCHelperConstant.getParabluLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), deviceFolder, cloudStoragePath, pbFolderName) + "/Files/add(url='"
				+ encodedFileName + "',overwrite=true)");
		httpPost.setEntity(new FileEntity(encryptedFile));
		// The token is put into the element before sending, so execute uses it and a refresh can
		// replace it there.
		pciTokenElement.setAccessToken(accessToken);
		int responseCode = execute(httpPost, pciTokenElement);
		// A 404 is taken as a missing folder path. The retry reuses the same HttpPost; its
		// FileEntity reads from the file again, so the body is resent. If folder creation fails,
		// the 404 is what gets reported.
		if (responseCode == 404 && createFolders(pciTokenElement, pbFolderName, deviceFolder + "/" + cloudStoragePath)) {
			responseCode = execute(httpPost, pciTokenElement);
		}
		logger.debug(encodedFileName + " upload to ODB ..... " + responseCode);
		element.setUploadStatuscode(responseCode);
		// Only 200 or 201 counts as stored, and only then are the name and account set on the
		// result.
		if (responseCode == 200 || responseCode == 201) {
			element.setEncodedFileName(encodedFileName);
			element.setOdbLoginId(pciTokenElement.getAccountId());
		}
		return element;
	}

	/**
	 * Creates each missing level of pbFolderName/path, one folder at a time.
	 */
	private boolean createFolders(PciAuthorizationTokenElement pciTokenElement, String pbFolderName, String path) {
		// For pbFolderName P and path "d/c", folders "P/d" and then "P/d/c" are added.
		// StringUtils.split drops empty tokens, so leading or doubled slashes add no empty levels.
		String folder = pbFolderName;
		for (String name : StringUtils.split(path, '/')) {
			folder = folder + "/" + name;
			int responseCode = execute(new HttpPost(PCHelperConstant.getLibraryFolderAddUrl(
					pciTokenElement.getSharePointUrl(), pciTokenElement.getAccountId(), folder)), pciTokenElement);
			// The loop stops at the first non-2xx answer; levels created before it stay in place.
			if (responseCode != 200 && responseCode != 201) {
				logger.error(folder + " folder not created ..... " + responseCode);
				return false;
			}
		}
		return true;
	}

	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String deviceUUID) {
		return graphUploadService.getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);
	}

	/**
	 * Deletes the stored chunk by a POST with X-HTTP-Method: DELETE; deleteStatus tells whether it was there.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID) {
		FileStatusElement fileStatusElement = new FileStatusElement();
		HttpPost httpPost = new HttpPost(PCHelperConstant.getParabluLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), OneDriveUtil.getUniqueODUserFolder(deviceUUID), cloudStoragePath,
				office365Dao.getOdbFolderName(1)) + "/Files('" + fileName + "')");
		// X-HTTP-Method tunnels the DELETE through a POST, and IF-MATCH "*" deletes the item
		// whatever its current etag.
		httpPost.addHeader("X-HTTP-Method", "DELETE");
		httpPost.addHeader("IF-MATCH", "*");
		int responseCode = execute(httpPost, pciTokenElement);
		logger.debug(fileName + " delete from ODB ..... " + responseCode);
		// Only 200 or 204 count as deleted; a 404 for an absent file, or 0 for no answer, gives
		// false.
		fileStatusElement.setDeleteStatus(responseCode == 200 || responseCode == 204);
		return fileStatusElement;
	}

	public String checkOdbFolders(PciAuthorizationTokenElement pciTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) {
		return graphUploadService.checkOdbFolders(pciTokenElement, folderUrl, foldersMap, response);
	}

	/**
	 * Sends the request with the element's token; on 401 the token is refreshed and stored, and the request is sent
	 * once more. Returns the status code, or 0 when no answer came.
	 */
	private int execute(HttpRequestBase request, PciAuthorizationTokenElement pciTokenElement) {
		int responseCode = execute(request, pciTokenElement.getAccessToken());
		// The refresh happens at most once per call, and a second 401, or a refresh that returns
		// null, is passed back as 401.
		if (responseCode == 401) {
			PciAuthorizationTokenElement refreshed = office365Dao.getAccessToken(pciTokenElement);
			if (refreshed != null) {
				// Service-account tokens are stored through office365Dao, and user tokens through
				// utilService by the element's user name.
				if (pciTokenElement.isServiceAcct()) {
					office365Dao.updatePciAuthorizationTokensForServiceAcct(1, refreshed.getAccessToken(),
							refreshed.getRefreshToken());
				} else {
					utilService.updatePciAuthorizationToken(refreshed, pciTokenElement.getUserName());
				}
				// The caller's element is updated too, so later calls with it send the new token
				// instead of hitting another 401.
				pciTokenElement.setAccessToken(refreshed.getAccessToken());
				pciTokenElement.setRefreshToken(refreshed.getRefreshToken());
				responseCode = execute(request, pciTokenElement.getAccessToken());
			}
		}
		return responseCode;
	}

	private int execute(HttpRequestBase request, String accessToken) {
		// setHeader replaces any earlier Authorization header, so the retry after a refresh
		// carries only the new token.
		request.setHeader("Authorization", BEARER + accessToken);
		request.setHeader("Accept", "application/json;odata=verbose");
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			request.setHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
		}
		CloseableHttpClient httpclient = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		// The proxy client is used only when user name, password and host are all non-empty and
		// the port is positive; otherwise the client from HttpClientUtil is used.
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
			httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
					.setProxy(new HttpHost(host, port)).build();
		} else {
			httpclient = HttpClientUtil.getSSlConnection();
		}
		// The response is closed by try-with-resources, and an IOException is logged and mapped to
		// status 0.
		try (CloseableHttpResponse result = httpclient.execute(request)) {
			return result.getStatusLine().getStatusCode();
		} catch (IOException e) {
			logger.error("Exception While Calling SharePoint :" + e.getMessage());
			return 0;
		} finally {
			// The connection is released and the client closed after every call, so the same
			// request object can be sent again by the retry paths.
			request.releaseConnection();
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.debug("close failed", e);
			}
		}
	}
}
