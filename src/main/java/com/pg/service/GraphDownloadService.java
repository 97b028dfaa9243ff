/*
 * Declares two ways to fetch a chunk file from a user's drive as a BufferedInputStream, both keyed
 * by a token element, device UUID, user name and drive id.
 */
package com.pg.service;

import com.parablu.pcbd.domain.User;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

public interface GraphDownloadService {

	BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user);

	/**
	 * Has exactly the same parameters as downloadFileFromOneDrive; only the method name sets it
	 * apart.
	 */
	BufferedInputStream downloadFileFromOneDriveWithPriority1(PciAuthorizationTokenElement authorizationTokenElement, String fileName, 
			ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user);
	
}
