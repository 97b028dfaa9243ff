/*
 * Exercises portal downloads, folder zips and the local filesystem storage jobs through the Spring
 * web context. Cloud 1's only credentials are a filesystem provider rooted at a fresh temp
 * directory. setUp rebuilds that cloud and the owner user before each test. record stores real
 * chunks through uploadToCloud before saving the BackupFile or SyncFile that lists them, so
 * downloads read back exactly what was written. Endpoints are called via MockMvc and checked on
 * status, headers and body. The storage jobs are called directly on CloudSupportService and
 * DownloadService and checked against the files under the temp root.
 */
package com.pg;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCredentials;
import com.parablu.pcbd.domain.SyncFile;
import com.parablu.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;

/** Portal downloads and the local-storage chunk jobs through the real wiring, on a temporary storage directory. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public class LocalDownloadTest {

	// Owner of every recorded file, and the name of the per-user storage folders under backup/ and
	// sync/.
	private static final String OWNER = "local-owner";
	private static final String DEVICE = "local-device";

	static {
		try {
			// Starts the shared Mongo and stub servers before any test, or reuses them if another
			// class already started them.
			TestSupport.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private CloudSupportService cloudSupportService;
	@Autowired
	private DownloadService downloadService;

	private MockMvc mvc;
	private MongoDatabase db;
	private Cloud cloud;
	// Storage root for the current test; chunks land below it in backup/<user>/<folder>,
	// sync/<user>/<folder> or <container>/.
	private File base;

	@Before
	public void setUp() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		db = TestSupport.database();
		// A new directory for every test, so storage folders never carry files over from one test
		// to the next.
		base = Files.createTempDirectory("local-storage").toFile();
		// The sync upload path is a shared setting, so it must follow the new base as well.
		PCHelperConstant.setPropertyFileValueSyncUploadPath(base.getPath() + "/upload");
		CloudCredentials local = new CloudCredentials();
		local.setCloudName("localStorage");
		local.setProvider("filesystem");
		local.setEndPointUrl(base.getPath());
		cloud = new Cloud();
		cloud.setId(new ObjectId());
		cloud.setCloudId(1);
		cloud.setCloudName("local-cloud");
		cloud.getCloudCredentials().add(local);
		// Delete then insert leaves exactly one cloud 1, replacing any cloud 1 that another test
		// class stored in the shared database.
		db.getCollection("Cloud", Cloud.class).deleteMany(eq("cloudId", 1));
		db.getCollection("Cloud", Cloud.class).insertOne(cloud);
		User user = new User();
		user.setUserName(OWNER);
		// Same pattern for the owner, so the user document is never duplicated across tests.
		db.getCollection("User", User.class).deleteMany(eq("userName", OWNER));
		db.getCollection("User", User.class).insertOne(user);
	}

	/** Stores each chunk through uploadToCloud and records a file made of them. */
	private <T extends BackupFile> T record(T file, String path, String name, String... chunks) throws Exception {
		file.setId(new ObjectId());
		file.setUserName(OWNER);
		file.setDeviceUUID(DEVICE);
		file.setFilePath(path);
		file.setFileName(name);
		file.setTimestamp(System.currentTimeMillis());
		for (String content : chunks) {
			// Chunk names follow <ObjectId>.<backup id>, and each chunk sits in its own temp
			// directory so names never clash.
			File chunk = new File(Files.createTempDirectory("chunk").toFile(), new ObjectId() + "." + file.getId());
			Files.write(chunk.toPath(), content.getBytes(StandardCharsets.UTF_8));
			// A SyncFile's chunks go in as sync uploads and all others as backups; the record
			// keeps the encoded name and storage folder that come back.
			FileStatusElement fse = cloudSupportService.uploadToCloud(cloud, "", chunk, OWNER, file instanceof SyncFile,
					null, null, null, "", false);
			assertTrue(fse.isUploadStatus());
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(fse.getEncodedFileName());
			chunkFile.setCloudStoragePath(fse.getCloudStoragePath());
			file.getChunkFiles().add(chunkFile);
		}
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) file.getClass();
		db.getCollection(type.getSimpleName(), type).insertOne(file);
		return file;
	}

	private MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
		// Carries no status expectation, because each test asserts the status itself, including
		// the error codes.
		return mvc.perform(request).andReturn().getResponse();
	}

	private MockHttpServletRequestBuilder portal(String backupId) {
		// Non-sync portal download of one backup for DEVICE, with local-admin as the user the
		// audit entry is written for.
		return get("/cloud/c/portal/download/files/").param("isSync", "false").param("backupID", backupId)
				.param("deviceUUID", DEVICE).param("loginUserName", "local-admin");
	}

	private static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// Each entry's bytes are read as UTF-8 text; a later entry with the same name
				// would overwrite an earlier one.
				entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void portalFileDownloadJoinsTheChunksAndAudits() throws Exception {
		BackupFile file = record(new BackupFile(), "/home/u", "a.txt", "first-", "second");
		// The audit count is taken before the call so that earlier audits by local-admin do not
		// matter; the download must add exactly one.
		long audits = db.getCollection("AuditHistory").countDocuments(eq("actionByUserName", "local-admin"));
		MockHttpServletResponse response = call(portal(file.getId().toString()));
		assertEquals(200, response.getStatus());
		// The two chunks are joined in list order, so first- followed by second gives
		// first-second.
		assertEquals("first-second", response.getContentAsString());
		assertEquals(audits + 1, db.getCollection("AuditHistory").countDocuments(eq("actionByUserName", "local-admin")));
	}

	@Test
	public void portalFolderAndFolderAsZipHoldTheFilesUnderTheFolder() throws Exception {
		BackupFile folder = new BackupFile();
		folder.setFolder(true);
		record(folder, "/home/u", "docs");
		record(new BackupFile(), "/home/u/docs", "a.txt", "aa");
		record(new BackupFile(), "/home/u/docs/sub", "b.txt", "b", "b");
		// docsx shares the docs prefix but is not under the folder, so it must not appear in
		// either zip. The folder record itself has no chunks.
		record(new BackupFile(), "/home/u/docsx", "c.txt", "c");
		Map<String, String> expected = new HashMap<>();
		expected.put("docs/a.txt", "aa");
		// b.txt's two chunks, b and b, join to bb. Entry names start at the folder name, dropping
		// /home/u.
		expected.put("docs/sub/b.txt", "bb");

		MockHttpServletResponse response = call(portal(folder.getId().toString()).param("isFolder", "true"));
		assertEquals(200, response.getStatus());
		assertEquals(expected, unzip(response.getContentAsByteArray()));

		// folderAsZip takes the folder's id and a Base64 file name. With a Chrome User-Agent the
		// Content-Disposition filename is unquoted, while the request below with no User-Agent
		// gets it in quotes.
		response = call(get("/cloud/c/download/folderAsZip/").param("isSync", "false")
				.param("syncRevisionId", folder.getId().toString()).param("fileName", "ZG9jcw==")
				.header("User-Agent", "Chrome"));
		assertEquals(200, response.getStatus());
		assertEquals("attachment; filename=docs.zip", response.getHeader("Content-Disposition"));
		assertEquals(expected, unzip(response.getContentAsByteArray()));

		response = call(get("/cloud/c/download/folderAsZip/").param("isSync", "false")
				.param("syncRevisionId", folder.getId().toString()).param("fileName", "ZG9jcw=="));
		assertEquals(200, response.getStatus());
		assertEquals("attachment; filename=\"docs.zip\"", response.getHeader("Content-Disposition"));
		assertEquals(expected, unzip(response.getContentAsByteArray()));
	}

	@Test
	public void folderAsZipOfSyncFiles() throws Exception {
		// A sync folder is named by user plus Base64 fileName and filePath instead of an id. The
		// file at /share/team/s.txt comes back as team/s.txt with its two chunks joined.
		record(new SyncFile(), "/share/team", "s.txt", "sync-", "data");
		MockHttpServletResponse response = call(get("/cloud/c/download/folderAsZip/").param("isSync", "true")
				.param("userName", OWNER).param("fileName", "dGVhbQ==").param("filePath", "L3NoYXJl")
				.header("User-Agent", "Firefox"));
		assertEquals(200, response.getStatus());
		assertEquals("sync-data", unzip(response.getContentAsByteArray()).get("team/s.txt"));
	}

	@Test
	public void syncUploadMovesToTheNextFolderOnceTheUsersFolderHolds4000Chunks() throws Exception {
		// sync/<owner>/1 is filled to 4000 files, so an upload told to use folder 1 has to go to
		// folder 2 and report that folder.
		File full = new File(base, "sync/" + OWNER + "/1");
		assertTrue(full.mkdirs());
		for (int i = 0; i < 4000; i++) {
			Files.createFile(new File(full, "c" + i).toPath());
		}
		File chunk = new File(Files.createTempDirectory("chunk").toFile(), "next.s1");
		Files.write(chunk.toPath(), "next".getBytes(StandardCharsets.UTF_8));
		FileStatusElement fse = cloudSupportService.uploadToCloud(cloud, "", chunk, OWNER, true, "1", null, null, "",
				false);
		assertEquals("2", fse.getCloudStoragePath());
		assertTrue(new File(base, "sync/" + OWNER + "/2/next.s1").exists());
	}

	@Test
	public void photoAndBackupFileForId() throws Exception {
		BackupFile file = record(new BackupFile(), "/contacts", "photo", "jpeg-bytes");
		MockHttpServletResponse response = call(get("/cloud/c/portal/download/files/photo/").param("isSync", "false")
				.param("backupID", file.getId().toString()).param("userName", OWNER));
		assertEquals(200, response.getStatus());
		// The photo endpoint answers with JSON whose byteList is the Base64 of the joined chunk
		// bytes.
		String photo = new JSONObject(response.getContentAsString()).getString("byteList");
		assertEquals("jpeg-bytes", new String(Base64.getDecoder().decode(photo), StandardCharsets.UTF_8));

		// A random id under a user that owns nothing gives null, not an exception.
		assertNull(downloadService.getBackupFileForId(1, "mailbox@x", new ObjectId().toString()));
	}

	@Test
	public void missingBackupOrChunkAnswers449BeforeAnyByte() throws Exception {
		// An unknown backup id gives 449 with an empty body.
		MockHttpServletResponse response = call(portal(new ObjectId().toString()));
		assertEquals(449, response.getStatus());
		assertEquals(0, response.getContentAsByteArray().length);

		BackupFile file = record(new BackupFile(), "/home/u", "gone.txt", "kept", "lost");
		ChunkFile lost = file.getChunkFiles().get(1);
		// After the second chunk is removed from backup/<owner>/<folder>/<name>, the answer must
		// still be 449 with no body and no Content-Disposition. This means every chunk is checked
		// before any header or byte of the first chunk is written.
		assertTrue(new File(base, "backup/" + OWNER + "/" + lost.getCloudStoragePath() + "/" + lost.getFileName()).delete());
		response = call(portal(file.getId().toString()));
		assertEquals(449, response.getStatus());
		assertEquals(0, response.getContentAsByteArray().length);
		assertEquals(null, response.getHeader("Content-Disposition"));
	}

	@Test
	public void zipFileDeleteRemovesTheZipOrAnswers507() throws Exception {
		File zip = File.createTempFile("portal", ".zip");
		// The first delete removes the zip named in the filePath header; deleting the now missing
		// path answers 507.
		assertEquals(200, call(delete("/cloud/c/delete/zipFile/").header("filePath", zip.getPath())).getStatus());
		assertFalse(zip.exists());
		assertEquals(507, call(delete("/cloud/c/delete/zipFile/").header("filePath", zip.getPath())).getStatus());
	}

	@Test
	public void chunkIsFetchedAndDeletedFromLocalStorage() throws Exception {
		BackupFile file = record(new BackupFile(), "/home/u", "d.txt", "chunk-bytes");
		com.pg.domain.BackupFile backupFile = downloadService.getBackupFileForId(1, OWNER, file.getId().toString());
		com.pg.domain.ChunkFile chunkFile = backupFile.getChunkFiles().get(0);
		// downloadFile reads the chunk from base through the filesystem credentials, using tmp
		// under base as its working directory.
		InputStream in = cloudSupportService.downloadFile(cloud, base + "/tmp", chunkFile.getFileName(), OWNER, DEVICE,
				OWNER, chunkFile, false, backupFile, new FileStatusElement(), OWNER, null, "");
		assertEquals("chunk-bytes", IOUtils.toString(in, StandardCharsets.UTF_8));
		// Closed before the delete so that no open handle remains on the chunk.
		in.close();

		ChunkDetail detail = new ChunkDetail();
		detail.setContainerName(OWNER);
		detail.setCloudChunkName(chunkFile.getFileName());
		detail.setCloudStoragePath(chunkFile.getCloudStoragePath());
		// The delete is addressed by container OWNER, chunk name and storage folder, which is the
		// same layout the upload used.
		assertTrue(cloudSupportService.deleteFromCloud(cloud, "", chunkFile.getFileName(), OWNER, false, detail)
				.isDeleteStatus());
		FileStatusElement fse = new FileStatusElement();
		// Once the chunk is deleted, downloadFile returns null and reports 507 through the
		// FileStatusElement passed in.
		assertNull(cloudSupportService.downloadFile(cloud, base + "/tmp", chunkFile.getFileName(), OWNER, DEVICE, OWNER,
				chunkFile, false, backupFile, fse, OWNER, detail, ""));
		assertEquals(507, fse.getUploadStatuscode());
	}

	@Test
	public void blobUploadAndDeleteFileUnderTheStorageDirectory() throws Exception {
		File chunk = new File(Files.createTempDirectory("chunk").toFile(), "c1.b1");
		Files.write(chunk.toPath(), "blob".getBytes(StandardCharsets.UTF_8));
		// This overload stores the chunk under <endpoint>/<container>, so c1.b1 lands in the
		// container directory below base.
		assertTrue(cloudSupportService.uploadToCloud("filesystem", null, null, base.getPath(), "parablu", chunk, "",
				false, cloud, false));
		File stored = new File(base, "parablu/c1.b1");
		assertArrayEquals("blob".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(stored.toPath()));

		com.pg.domain.BackupFile backupFile = new com.pg.domain.BackupFile();
		backupFile.setId("b1");
		com.pg.domain.ChunkFile chunkFile = new com.pg.domain.ChunkFile();
		chunkFile.setFileName("c1");
		backupFile.getChunkFiles().add(chunkFile);
		// deleteFile builds each stored name from the chunk name and the backup id, so c1 with b1
		// gives c1.b1, the file stored above.
		cloudSupportService.deleteFile(cloud, backupFile);
		assertFalse(stored.exists());
	}
}
