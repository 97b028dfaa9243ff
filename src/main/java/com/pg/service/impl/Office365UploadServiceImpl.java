package com.pg.service.impl;

import java.io.File;
import java.util.Map;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.Office365UploadService;

/**
 * Stores, counts and deletes backup chunks in OneDrive for Business over SharePoint REST.
 */
public class Office365UploadServiceImpl implements Office365UploadService {

	@Override
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement,
			File encryptedFile, String cloudStoragePath, String deviceUUID, String gateWayName,
			String uploadingFileName, FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	public String checkOdbFolders(PciAuthorizationTokenElement pciTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) {
		throw new UnsupportedOperationException();
	}
}
