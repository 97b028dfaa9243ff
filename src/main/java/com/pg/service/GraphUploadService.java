package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

public interface GraphUploadService {
	/**
	 * Returns a token element; callers should use the returned value rather than assume the
	 * argument was updated.
	 */
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement authTokenElement);

	public long getThreadSize(String tasName);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement authTokenElement, String driveId, String foldername);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement authTokenElement, String driveId,
			String oDFilePath, String odFolder, String fileVersionId);

	/**
	 * Unlike uploadToOneDriveUsingGraph, this takes an explicit fileName and a caller-supplied
	 * FileStatusElement.
	 */
	public FileStatusElement uploadFileToODB(String userName, PciAuthorizationTokenElement authTokenElement,
			File backupFileViaChannel, String driveId, String basePath, String fileName, String uploadid,
			FileStatusElement statusElement, String encryptionKey);

	/**
	 * The log is a caller-owned StringBuilder, which is not thread-safe, so one log should not be
	 * shared across concurrent calls.
	 */
	String checkOdbFolders(PciAuthorizationTokenElement authTokenElement, String pgUserId,
			Map<String, Long> containerFileCount, StringBuilder log);

	FileStatusElement uploadToOneDriveUsingGraph(String userName, PciAuthorizationTokenElement authTokenElement,
			File backupFileViaChannel, String driveID, String basePath, String uploadid,
			String encryptionKey);
	

}
