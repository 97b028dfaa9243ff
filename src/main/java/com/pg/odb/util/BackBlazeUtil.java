package com.pg.odb.util;

import java.io.File;

/**
 * Uploads large backup chunks to Backblaze B2.
 */
public class BackBlazeUtil {

	public void uploadToBlackBlaze(String identity, String passKey, String containerName, File file,
			String directoryName) {
		throw new UnsupportedOperationException();
	}
}
