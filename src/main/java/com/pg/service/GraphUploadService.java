/*
 * Declares token, upload, delete, count and folder-check calls against a drive reached through a
 * PciAuthorizationTokenElement. Uploads and deletes report through FileStatusElement.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

public interface GraphUploadService {
	/**
	 * Returns a token element, which callers can then pass to the other calls here.
	 */
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement authTokenElement);

	/**
	 * Keyed by a cloud name string rather than a token, and returns a long.
	 */
	public long getThreadSize(String cloudName);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement authTokenElement, String cloudStoragePath, String deviceUUID);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement authTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID, String driveId);

	/**
	 * Unlike uploadToOneDriveUsingGraph, this takes a caller-supplied FileStatusElement.
	 */
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement authTokenElement,
			File backupFileViaChannel, String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement statusElement, String driveId);

	/**
	 * containerFileCount and log are owned by the caller, so results can land in them as well as
	 * in the returned string.
	 */
	String checkOdbFolders(PciAuthorizationTokenElement authTokenElement, String folderUrl,
			Map<String, Long> containerFileCount, StringBuilder log);

	/**
	 * Takes an account id and user name instead of the device UUID, gateway name and drive id used
	 * by uploadFileToODB.
	 */
	FileStatusElement uploadToOneDriveUsingGraph(String accessToken, PciAuthorizationTokenElement authTokenElement,
			File backupFileViaChannel, String uploadingFileName, String accountId, String userName,
			String cloudStoragePath);
	

}
