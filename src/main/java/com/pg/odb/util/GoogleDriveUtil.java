package com.pg.odb.util;

import java.io.BufferedInputStream;
import java.io.File;

import com.parablu.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

/**
 * Stores, fetches and deletes backup chunks in Google Drive.
 */
public class GoogleDriveUtil {

	private static final GoogleDriveUtil INSTANCE = new GoogleDriveUtil();

	public static GoogleDriveUtil getInstance() {
		return INSTANCE;
	}

	public FileStatusElement uploadToGD(PciAuthorizationTokenElement token, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePath, String cloudChunkName,
			String deviceUUID, User user) {
		throw new UnsupportedOperationException();
	}

	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement token, String fileName,
			boolean isServiceAcct) {
		throw new UnsupportedOperationException();
	}

	public boolean deleteFromGD(PciAuthorizationTokenElement token, String cloudChunkName, boolean isServiceAcct) {
		throw new UnsupportedOperationException();
	}
}
