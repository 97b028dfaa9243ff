/*
 * Streams stored backup files to portal users. It looks up the backup record through the DAO,
 * opens each of its chunks from cloud storage through the cloud support service, and copies them
 * in order into the servlet response or into a byte array. Folder downloads collect the records
 * under the folder path and hand them to writeZip, which the sync download service also calls with
 * its own file list. Chunk streams are opened before any byte or header is written and are closed
 * in finally blocks on both success and failure. I/O failures surface as UncheckedIOException, and
 * missing records or chunks surface as ParacloudBackupException.
 */
package com.pg.service.impl;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.pg.dao.BackupFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;

/**
 * Portal downloads of backup files and folders.
 */
public class DownloadServiceImpl implements DownloadService {

	/**
	 * Passed as the temp directory argument of every chunk download; it is resolved once at class
	 * load as a portaldownload folder under java.io.tmpdir.
	 */
	private static final String TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "portaldownload").getPath();

	private Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	/**
	 * Supplies backup records, folder listings and per-chunk details.
	 */
	@Autowired
	private BackupFileDao backupFileDao;

	/**
	 * Opens each chunk of a stored file from the cloud's storage.
	 */
	@Autowired
	private CloudSupportService cloudSupportService;

	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement token, String deviceID, String backupSetID, String versionId, String filePath, String fileName, String encryptionKey, boolean isEncrypted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long countOfFilesToDownload(int orgId, RestoreElement element, String userId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement element, String fileName, HttpServletResponse resp, int orgId, long sizeOfFileToRestore, long restoredFarFolder, Map<String, Long> actualRestoredFileSize, boolean isEncryptionEnabled, String encryptionKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String fileName, HttpServletResponse resp, int orgId, long sizeOfFileToRestore, long restoredFarFolder, Map<String, Long> actualRestoredFileSize, String versionId, boolean isEncrypted, String encryptionKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud, String blobName, HttpServletResponse response, String userAgent) {
		com.parablu.pcbd.domain.BackupFile file = findBackupFile(downloadFile);
		// The chunks are opened before the headers are set, so a missing chunk throws while the
		// response is still untouched.
		List<InputStream> chunks = openChunks(cloud, file, false);
		try {
			setDownloadHeaders(response, userAgent, file.getFileName());
			DownloadTO downloadTO = new DownloadTO();
			// The size is the total of bytes copied across all chunks; for example, chunks of 1000
			// and 250 bytes give 1250.
			downloadTO.setSize(copy(chunks, response.getOutputStream()));
			downloadTO.setFileName(file.getFileName());
			downloadTO.setFilePath(file.getFilePath());
			return downloadTO;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// The chunks must be closed here even on success, because copy reads them to the end
			// but never closes them.
			closeAll(chunks);
		}
	}

	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud, String blobName, String userName) {
		// This uses the same record lookup and chunk opening as the file download, but the bytes
		// are buffered in memory and returned, so the whole file sits on the heap.
		List<InputStream> chunks = openChunks(cloud, findBackupFile(downloadFile), false);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(chunks, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			closeAll(chunks);
		}
	}

	@Override
	public File getDecryptedFileForPortal(String publicKey, String privateKey, String passPhrase, String tempDir, BufferedInputStream bufferedInputStream, String requiredPath, String fileName, ChunkFile chunkFile, int tenantId, ChunkDetail chunkDetail) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String userName, String publicKey, String privateKey, String passPhrase, String destinationPath, String tempPathForDecryption, String folderName, String folderId, boolean isVersion, HttpServletResponse response, String cloudSystemName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud, HttpServletResponse response, String userAgent) {
		com.parablu.pcbd.domain.BackupFile folder = findBackupFile(downloadFile);
		// This is the folder's full path: filePath "/docs" and fileName "a" give "/docs/a". It is
		// the prefix the DAO is queried with and the prefix writeZip strips from each child.
		String folderPath = folder.getFilePath() + "/" + folder.getFileName();
		List<com.parablu.pcbd.domain.BackupFile> files = backupFileDao.getFilesUnderFolder(folder.getDeviceUUID(), folderPath);
		// the folderAsZip route has set the zip headers already
		if (!response.containsHeader("Content-Disposition")) {
			// The fallback archive name is the folder name plus .zip, so "a" gives "a.zip".
			setDownloadHeaders(response, userAgent, folder.getFileName() + ".zip");
		}
		// false makes writeZip open the chunks from backup storage rather than sync storage.
		return writeZip(cloud, folder.getFileName(), folderPath, files, false, response);
	}

	@Override
	public BackupFile getBackupFileForId(int orgId, String deviceId, String objectId) {
		// The lookup is by objectId alone, and a missing record yields null instead of the
		// exception that findBackupFile throws.
		com.parablu.pcbd.domain.BackupFile file = backupFileDao.getBackupFile(objectId);
		return file == null ? null : toBackupFile(file);
	}

	@Override
	public void getAllFolderChildrenByDevicePath(String tenantId, String userId, String backupSetId, Device device,int orgId, List<BackUpImage> backUpImages) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackUpImage getBackupImageForId(int orgId, Device device, String objectId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getBackupFilesForBasePath(int orgId, String tenantId, String userId, Device device, String pathName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getBaseFoldersForDevice(int orgId, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileInfo getFileFromPG(int tenantId, String userId, String fileName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Zips the files under folderPath into the response, each as folderName plus its path below the folder; of
	 * several records with one path the first (newest) is taken. Every chunk is opened before the first byte is
	 * written, so a missing one throws while the response is still untouched.
	 */
	public DownloadTO writeZip(Cloud cloud, String folderName, String folderPath,
			List<? extends com.parablu.pcbd.domain.BackupFile> files, boolean isSync, HttpServletResponse response) {
		// Insertion order is kept, so zip entries follow the order of the files list, and the
		// containsKey check keeps the first record for each name.
		Map<String, List<InputStream>> entries = new LinkedHashMap<>();
		try {
			for (com.parablu.pcbd.domain.BackupFile file : files) {
				// Each file's path must start with folderPath. For example, folderName "a",
				// folderPath "/docs/a", filePath "/docs/a/sub" and fileName "x.txt" give
				// "/docs/a/sub/x.txt".substring(7) = "/sub/x.txt", so the entry is "a/sub/x.txt".
				String entryName = folderName + (file.getFilePath() + "/" + file.getFileName()).substring(folderPath.length());
				if (!entries.containsKey(entryName)) {
					entries.put(entryName, openChunks(cloud, file, isSync));
				}
			}
			// Only bytes written after this point are counted, and they are the compressed bytes
			// sent to the client, so the reported size is the archive size, not the sum of file
			// sizes.
			CountingOutputStream out = new CountingOutputStream(response.getOutputStream());
			ZipOutputStream zip = new ZipOutputStream(out);
			for (Map.Entry<String, List<InputStream>> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				copy(entry.getValue(), zip);
				zip.closeEntry();
			}
			// finish writes the zip's central directory without closing the servlet output stream;
			// the streams are left open.
			zip.finish();
			DownloadTO downloadTO = new DownloadTO();
			downloadTO.setSize(out.getByteCount());
			downloadTO.setFileName(folderName);
			// The parent path is folderPath with "/" + folderName cut off: "/docs/a" with "a"
			// gives 7 - 1 - 1 = 5 characters, "/docs". This relies on folderPath ending in "/" +
			// folderName, as both callers build it.
			downloadTO.setFilePath(folderPath.substring(0, folderPath.length() - folderName.length() - 1));
			return downloadTO;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// Every chunk opened for every entry is closed here, including those never copied
			// because a write failed part-way.
			for (List<InputStream> chunks : entries.values()) {
				closeAll(chunks);
			}
		}
	}

	private com.parablu.pcbd.domain.BackupFile findBackupFile(DownloadFileTO downloadFile) {
		com.parablu.pcbd.domain.BackupFile file = backupFileDao.getBackupFile(downloadFile.getBackupID());
		if (file == null) {
			// 449 is passed as the exception's status code for an unknown backup ID.
			throw new ParacloudBackupException("Backup " + downloadFile.getBackupID() + " not found", 449);
		}
		return file;
	}

	/** Opens every chunk of the file, in order, from the cloud's storage; throws if one is missing. */
	private List<InputStream> openChunks(Cloud cloud, com.parablu.pcbd.domain.BackupFile file, boolean isSync) {
		// The record is converted to get the ChunkFile list in stored order, which is the type the
		// cloud download call takes.
		BackupFile backupFile = toBackupFile(file);
		String owner = file.getUserName();
		List<InputStream> chunks = new ArrayList<>();
		try {
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				// Chunk details are looked up per chunk, keyed by the owner and the chunk's file
				// name.
				ChunkDetail chunkDetail = backupFileDao.getChunkDetail(owner, chunkFile.getFileName());
				// A fresh status element per chunk means its status code reflects only this
				// chunk's download, and that code becomes the exception's code if the chunk is
				// missing.
				FileStatusElement fileStatusElement = new FileStatusElement();
				// local storage keeps backup chunks under the owner's name and sync chunks under the sync container
				BufferedInputStream chunk = cloudSupportService.downloadFile(cloud, TEMP_DIR, chunkFile.getFileName(), owner,
						file.getDeviceUUID(), isSync ? "ParaBlu" : owner, chunkFile, isSync, backupFile,
						fileStatusElement, owner, chunkDetail, "");
				// A null stream means the chunk could not be fetched.
				if (chunk == null) {
					logger.error("chunk " + chunkFile.getFileName() + " of " + file.getId() + " not found");
					throw new ParacloudBackupException("Chunk " + chunkFile.getFileName() + " not found",
							fileStatusElement.getUploadStatuscode());
				}
				chunks.add(chunk);
			}
		} catch (RuntimeException e) {
			// Chunks already opened are closed before rethrowing, so on failure the caller gets no
			// list and has nothing to close; on success the caller owns the list and must call
			// closeAll.
			closeAll(chunks);
			throw e;
		}
		return chunks;
	}

	private BackupFile toBackupFile(com.parablu.pcbd.domain.BackupFile file) {
		BackupFile backupFile = new BackupFile();
		// The record's id fills both the string id and backupId of the converted file.
		backupFile.setId(file.getId().toString());
		backupFile.setBackupId(file.getId());
		backupFile.setDeviceUUID(file.getDeviceUUID());
		backupFile.setUserName(file.getUserName());
		backupFile.setFileName(file.getFileName());
		backupFile.setFilePath(file.getFilePath());
		// Only each chunk's name and cloud storage path are carried over, in the record's order,
		// which is the order copy later concatenates them.
		for (com.parablu.pcbd.domain.ChunkFile chunk : file.getChunkFiles()) {
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(chunk.getFileName());
			chunkFile.setCloudStoragePath(chunk.getCloudStoragePath());
			backupFile.getChunkFiles().add(chunkFile);
		}
		return backupFile;
	}

	private long copy(List<InputStream> chunks, OutputStream out) throws IOException {
		long size = 0;
		for (InputStream chunk : chunks) {
			// copyLarge reads each stream to its end and returns a long count, so totals over 2 GB
			// do not overflow.
			size += IOUtils.copyLarge(chunk, out);
		}
		return size;
	}

	private void closeAll(List<InputStream> chunks) {
		for (InputStream chunk : chunks) {
			// closeQuietly swallows close errors, so one failing stream does not stop the rest
			// from being closed.
			IOUtils.closeQuietly(chunk);
		}
	}

	/** Content-Disposition as the browser named in the User-Agent expects it, as the controller sets it for zips. */
	private void setDownloadHeaders(HttpServletResponse response, String userAgent, String fileName) {
		// A null User-Agent skips both checks and gets the quoted filename form.
		if (userAgent != null && userAgent.contains("Firefox")) {
			response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
		} else if (userAgent != null && userAgent.contains("Chrome")) {
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
		} else {
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		// The content type is octet-stream whatever the file's type.
		response.setContentType("application/octet-stream");
	}
}
