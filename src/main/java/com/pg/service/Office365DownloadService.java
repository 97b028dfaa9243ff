/*
 * Contract for fetching a stored chunk from OneDrive as a buffered stream, given the token, chunk
 * record, device, user and upload time.
 */
package com.pg.service;

import com.parablu.pcbd.domain.User;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

public interface Office365DownloadService {

	BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID, User user, long uploadedTimeStamp);

}
