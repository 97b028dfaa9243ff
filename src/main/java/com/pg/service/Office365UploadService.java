/*
 * Contract for OneDrive chunk storage per device folder. Implementations upload a file and report
 * the outcome in a status element, count the files in a storage path, and delete a file.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;

public interface Office365UploadService {

	FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String deviceUUID);

	FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName, String cloudStoragePath,
			String deviceUUID);

}
