/*
 * Each public call builds a fresh Drive client from the token, then creates, looks up by name, or
 * deletes files. Failures are logged and returned as a false status, a null stream or false rather
 * than thrown. Lookups match exact names among non-trashed files, so with duplicate names download
 * takes the first match and delete removes them all. Only the HTTP transport and JSON factory are
 * shared between calls.
 */
package com.pg.odb.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.StringReader;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.PemReader;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.parablu.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;

/**
 * Stores, fetches and deletes backup chunks in Google Drive, at the root of the account's drive, found again by
 * name. With the user's own token, clientId, clientSecret and refreshToken are the user's OAuth grant. In service
 * account mode the cloud-level token holds the service account's email in clientId and its PKCS#8 PEM private key
 * in clientSecret, and the service account acts for accountId (domain-wide delegation).
 */
public class GoogleDriveUtil {

	private static Logger logger = LoggerFactory.getLogger(GoogleDriveUtil.class);

	private static final GoogleDriveUtil INSTANCE = new GoogleDriveUtil();

	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

	public static GoogleDriveUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Gives the file only a name, so it lands at the drive root, and takes the service-account
	 * mode from the token itself. On success it marks the status uploaded, records the chunk name
	 * and a storage path of "1"; on failure only the upload flag changes.
	 */
	public FileStatusElement uploadToGD(PciAuthorizationTokenElement token, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePath, String cloudChunkName,
			String deviceUUID, User user) {
		try {
			com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
			metadata.setName(cloudChunkName);
			getDrive(token, token.isServiceAcct()).files()
					.create(metadata, new FileContent("application/octet-stream", encryptedFile)).setFields("id")
					.execute();
			fileStatusElement.setUploadStatus(true);
			fileStatusElement.setEncodedFileName(cloudChunkName);
			fileStatusElement.setCloudStoragePath("1");
		} catch (Exception e) {
			logger.error(" upload to google drive failed for " + cloudChunkName + " : " + e.getMessage());
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}

	/**
	 * Returns null when no file matches or any step fails; otherwise the caller gets the open
	 * media stream of the first match and must close it.
	 */
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement token, String fileName,
			boolean isServiceAcct) {
		try {
			Drive drive = getDrive(token, isServiceAcct);
			List<com.google.api.services.drive.model.File> files = findByName(drive, fileName);
			if (files.isEmpty()) {
				logger.error(fileName + " not found in google drive of " + token.getAccountId());
				return null;
			}
			return new BufferedInputStream(drive.files().get(files.get(0).getId()).executeMediaAsInputStream());
		} catch (Exception e) {
			logger.error(" download from google drive failed for " + fileName + " : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns true only when at least one match existed and every delete succeeded; a failure
	 * partway returns false after earlier deletes already took effect.
	 */
	public boolean deleteFromGD(PciAuthorizationTokenElement token, String cloudChunkName, boolean isServiceAcct) {
		try {
			Drive drive = getDrive(token, isServiceAcct);
			List<com.google.api.services.drive.model.File> files = findByName(drive, cloudChunkName);
			for (com.google.api.services.drive.model.File file : files) {
				drive.files().delete(file.getId()).execute();
			}
			return !files.isEmpty();
		} catch (Exception e) {
			logger.error(" delete from google drive failed for " + cloudChunkName + " : " + e.getMessage());
			return false;
		}
	}

	private List<com.google.api.services.drive.model.File> findByName(Drive drive, String name) throws Exception {
		// Escapes backslashes before quotes for the Drive query literal, so the backslash added
		// for a quote is not doubled: a'b becomes a\'b.
		String quoted = name.replace("\\", "\\\\").replace("'", "\\'");
		return drive.files().list().setQ("name = '" + quoted + "' and trashed = false").setFields("files(id)")
				.execute().getFiles();
	}

	/**
	 * The token endpoint is the Google base plus oauth2/v4/token, so an overridden base needs its
	 * trailing slash.
	 */
	private Drive getDrive(PciAuthorizationTokenElement token, boolean isServiceAcct) throws Exception {
		GoogleCredential.Builder builder = new GoogleCredential.Builder().setTransport(HTTP_TRANSPORT)
				.setJsonFactory(JSON_FACTORY).setTokenServerEncodedUrl(PCHelperConstant.getGoogleApiUrl() + "oauth2/v4/token");
		GoogleCredential credential;
		if (isServiceAcct) {
			// Takes the first PRIVATE KEY PEM section of clientSecret, base64-decodes it to PKCS#8
			// bytes and builds an RSA key; a secret without such a section fails here and the
			// caller's catch logs it.
			byte[] key = PemReader.readFirstSectionAndClose(new StringReader(token.getClientSecret()), "PRIVATE KEY")
					.getBase64DecodedBytes();
			credential = builder.setServiceAccountId(token.getClientId())
					.setServiceAccountPrivateKey(SecurityUtils.getRsaKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(key)))
					.setServiceAccountScopes(Collections.singleton(DriveScopes.DRIVE))
					.setServiceAccountUser(token.getAccountId()).build();
		} else {
			// With only a refresh token set, the credential fetches an access token on the first
			// request.
			credential = builder.setClientSecrets(token.getClientId(), token.getClientSecret()).build()
					.setRefreshToken(token.getRefreshToken());
		}
		return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setRootUrl(PCHelperConstant.getGoogleApiUrl())
				.setApplicationName("backup-gateway").build();
	}
}
