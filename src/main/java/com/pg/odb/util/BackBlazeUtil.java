/*
 * Uploads one local file to a B2 bucket through jclouds. It derives the object name and opens a
 * blob store context for the b2 provider with the given key id and key. It then starts a multipart
 * upload, sends the file in consecutive slices, and completes the upload with the collected parts.
 * The context is created per call and closed in finally even when a step throws; exceptions are
 * not caught and reach the caller.
 */
package com.pg.odb.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.MultipartPart;
import org.jclouds.blobstore.domain.MultipartUpload;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.Payload;
import org.jclouds.io.Payloads;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;

/**
 * Uploads large backup chunks to Backblaze B2.
 */
public class BackBlazeUtil {

	private Logger logger = LoggerFactory.getLogger(BackBlazeUtil.class);

	/**
	 * Stores the file as a B2 large file under "<directoryName>/<name>", the name trimmed as
	 * CloudSupportServiceImpl.uploadToCloud trims it, in parts of B2's minimum part size.
	 */
	public void uploadToBlackBlaze(String identity, String passKey, String containerName, File file,
			String directoryName) {
		String fileName = file.getName();
		int underscore = fileName.lastIndexOf('_');
		int dot = fileName.lastIndexOf('.');
		// Strips the text from the last underscore up to the last dot, only when that underscore
		// comes before the dot: backup_12.bin becomes backup.bin, and a name with no later dot
		// stays as is. replace removes every occurrence of that text, so x_1_1.bin becomes x.bin.
		if (underscore >= 0 && underscore < dot) {
			fileName = fileName.replace(fileName.substring(underscore, dot), "");
		}
		// A null or empty directory leaves the object at the bucket root.
		if (!StringUtils.isEmpty(directoryName)) {
			fileName = directoryName + "/" + fileName;
		}

		BlobStoreContext context = ContextBuilder.newBuilder("b2").credentials(identity, passKey)
				.buildView(BlobStoreContext.class);
		try {
			BlobStore blobStore = context.getBlobStore();
			Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();
			MultipartUpload upload = blobStore.initiateMultipartUpload(containerName, blob.getMetadata(),
					PutOptions.NONE);
			// Slices use the provider's minimum part size; with a 5 MB minimum, a 12 MB file would
			// go up as three parts of 5, 5 and 2 MB.
			long partSize = blobStore.getMinimumMultipartPartSize();
			ByteSource source = Files.asByteSource(file);
			List<MultipartPart> parts = new ArrayList<>();
			for (long offset = 0; offset < file.length(); offset += partSize) {
				Payload part = Payloads.newByteSourcePayload(source.slice(offset, partSize));
				// The final slice is shorter than partSize, so its length is set to what remains,
				// 2 MB in that example.
				part.getContentMetadata().setContentLength(Math.min(partSize, file.length() - offset));
				// parts.size() + 1 numbers the parts 1, 2, 3 in upload order, the numbering
				// completeMultipartUpload uses to assemble them.
				parts.add(blobStore.uploadMultipartPart(upload, parts.size() + 1, part));
			}
			blobStore.completeMultipartUpload(upload, parts);
			logger.debug(fileName + " uploaded to b2 in " + parts.size() + " parts");
		} finally {
			context.close();
		}
	}
}
