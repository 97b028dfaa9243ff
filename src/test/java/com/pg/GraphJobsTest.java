/*
 * Runs the Graph-backed backup jobs end to end through the Spring web context, with
 * PCHelperConstant's Graph and login URLs aimed at the StubServer that TestSupport starts once per
 * JVM. Folder listings go through MockMvc requests, while uploads, downloads, deletes, OneDrive
 * restores, token handling and retry policies are called directly on the autowired services. Every
 * test starts from setUp's records in the shared Mongo database: cloud 1 with Graph enabled,
 * exactly one MSGTokens document, the user graph-alice and the device graph-dev-alice. Chunks end
 * up as files under the stub's per-account libraries, so tests read or seed those folders to check
 * where a chunk went.
 */
package com.pg;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Random;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.MSGTokens;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.parablu.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.GraphUploadService;
import com.pg.service.RetryService;

import stubs.StubServer;

/** The Graph jobs through the real wiring, against the Graph and token stand-ins. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public class GraphJobsTest {

	// Mail address used by the seeded user and by the extra user in the roll-over test;
	// stub.library(ALICE, ...) gives that account's library folders.
	private static final String ALICE = "alice@contoso.test";
	// Set once in the static block and shared by every test; its base URL feeds the Graph, login
	// and SharePoint URLs.
	private static StubServer stub;

	static {
		// Runs when the class is initialised, ahead of any test. TestSupport.start only creates
		// the servers on its first call, so other test classes in the same JVM reuse them. The
		// checked IOException is wrapped because a static initialiser cannot throw it.
		try {
			stub = TestSupport.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// Gives each test a fresh directory for the chunk files it uploads and for download output;
	// fileOpenIn scans it for files this process still holds open.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Autowired
	private WebApplicationContext context;
	@Autowired
	private CloudSupportService cloudSupportService;
	@Autowired
	private GraphUploadService graphUploadService;
	@Autowired
	private RetryService retryService;
	// Built from the web context in every setUp, so each test gets its own MockMvc over the same
	// controllers.
	private MockMvc mvc;
	// Cloud 1 as upserted in setUp, passed straight to the CloudSupportService calls.
	private Cloud cloud;

	@Before
	public void setUp() throws IOException {
		// These are shared settings, so they are set again before every test rather than once;
		// both point at the stub's base URL, with Graph under /graph/v1.0.
		PCHelperConstant.setGraphUrl(stub.getBaseUrl() + "/graph/v1.0");
		PCHelperConstant.setLoginUrl(stub.getBaseUrl() + "/login/");
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		MongoDatabase db = TestSupport.database();
		// The upsert on cloudId 1 replaces any cloud 1 that another test class stored in the
		// shared database, so the ODB Enabled detail and graphApiEnabled 1 apply here.
		cloud = TestSupport.cloud("ODB Enabled");
		cloud.setCloudName("graphcloud");
		cloud.setGraphApiEnabled(1);
		db.getCollection("Cloud", Cloud.class).replaceOne(eq("cloudId", 1), cloud, new ReplaceOptions().upsert(true));
		MSGTokens tokens = new MSGTokens();
		tokens.setAccessToken("graph-test-access");
		tokens.setRefreshToken("graph-test-refresh");
		tokens.setClientId("graph-test-client");
		// All token documents are removed first so that exactly one remains; the rejection test
		// later swaps it using replaceOne with an empty filter, which touches only one document.
		db.getCollection("MSGTokens").deleteMany(new Document());
		db.getCollection("MSGTokens", MSGTokens.class).insertOne(tokens);
		// User and device are upserted by key, so running setUp again still leaves a single
		// graph-alice user and a single graph-dev-alice device.
		User user = new User();
		user.setUserName("graph-alice");
		user.setEmailId(ALICE);
		db.getCollection("User", User.class).replaceOne(eq("userName", "graph-alice"), user, new ReplaceOptions().upsert(true));
		Device device = new Device();
		device.setDeviceUUID("graph-dev-alice");
		device.setUserName("graph-alice");
		db.getCollection("Device", Device.class).replaceOne(eq("deviceUUID", "graph-dev-alice"), device,
				new ReplaceOptions().upsert(true));
	}

	@Test
	public void mailFoldersListsTopFoldersOrTheChildrenOfAPath() throws Exception {
		assertEquals("{\"stringList\":[\"Inbox\",\"Sent Items\",\"Archive\"]}", folders("mail", ""));
		assertEquals("{\"stringList\":[\"2024\",\"2025\"]}", folders("mail", "Inbox/Projects"));
		assertEquals("{\"stringList\":[\"Q1\"]}", folders("mail", "Inbox/Projects/2024"));
		assertEquals("{}", folders("mail", "Inbox/Receipts"));
	}

	@Test
	public void mailFoldersOfAUserOnALaterPageOfTheUserList() throws Exception {
		MongoDatabase db = TestSupport.database();
		db.getCollection("User").insertOne(new Document("userName", "graph-bob").append("emailId", "bob@contoso.test"));
		db.getCollection("Device").insertOne(new Document("deviceUUID", "graph-dev-bob").append("userName", "graph-bob"));
		assertEquals("{\"stringList\":[\"Inbox\",\"Drafts\",\"Deleted Items\"]}", mvc.perform(get(
				"/versions/1/clouds/c/mail/folders/graph-dev-bob")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	@Test
	public void oneDriveFoldersListsFoldersAtTheRootOrAtAPath() throws Exception {
		File documents = stub.library(ALICE, "Documents");
		new File(documents, "Work/2024").mkdirs();
		new File(documents, "Photos").mkdirs();
		FileUtils.write(new File(documents, "notes.txt"), "not a folder", "UTF-8");
		assertEquals("{\"stringList\":[\"Photos\",\"Work\"]}", folders("onedrive", ""));
		assertEquals("{\"stringList\":[\"2024\"]}", folders("onedrive", "Work"));
	}

	@Test
	public void unknownDeviceIsRefused() throws Exception {
		mvc.perform(get("/versions/1/clouds/c/mail/folders/graph-no-such-device")).andExpect(status().is(406));
		mvc.perform(get("/versions/1/clouds/c/onedrive/folders/graph-no-such-device")).andExpect(status().is(406));
	}

	@Test
	public void uploadToCloudStoresSmallAndLargeChunksInThePBDrive() throws Exception {
		for (int size : new int[] { 1000, 4100000 }) {
			byte[] content = random(size);
			FileStatusElement element = upload("graphup" + size, content);
			assertTrue(element.isUploadStatus());
			assertArrayEquals(content, Files.readAllBytes(stored(element.getEncodedFileName()).toPath()));
		}
	}

	@Test
	public void uploadsMoveOnToAPartlyFilledNextFolderOnceTheirsIsFull() throws Exception {
		User user = new User();
		user.setUserName("graph-roll");
		user.setEmailId(ALICE);
		user.setCloudBkpStoragePath("5");
		TestSupport.database().getCollection("User", User.class).insertOne(user);
		File deviceFolder = new File(stub.library(ALICE, "PB"), OneDriveUtil.getUniqueODUserFolder("graph-dev-roll"));
		// Folder 5 gets 3999 files and folder 6 gets one, so the uploads below cross the limit
		// during the loop.
		TestSupport.seedFullAndPartlyFilledFolders(deviceFolder);
		BackupFile backupFile = backupFile();
		backupFile.setDeviceUUID("graph-dev-roll");
		String[] paths = new String[3];
		FileStatusElement element = null;
		// Three uploads run in a row. The expected paths 5, 5, 6 mean the first two stay in folder
		// 5 and the third moves to folder 6, which already has a file, rather than to a new empty
		// folder.
		for (int i = 0; i < 3; i++) {
			element = cloudSupportService.uploadToCloud(cloud, "parablu", tmp.newFile("graphroll" + i + ".b1"), "graph-roll",
					false, null, null, backupFile, "gw", false);
			paths[i] = element.getCloudStoragePath();
		}
		assertArrayEquals(new String[] { "5", "5", "6" }, paths);
		assertTrue(new File(deviceFolder, "6/" + element.getEncodedFileName()).exists());
		// The move is persisted: the user's cloudBkpStoragePath now reads 6, so later uploads
		// start there.
		assertEquals("6", TestSupport.database().getCollection("User", User.class).find(eq("userName", "graph-roll")).first()
				.getCloudBkpStoragePath());
	}

	@Test
	public void downloadFileReturnsTheUploadedChunk() throws Exception {
		byte[] content = random(5000);
		FileStatusElement element = upload("graphdown", content);
		try (InputStream in = download("graphdown", element.getCloudStoragePath())) {
			assertArrayEquals(content, IOUtils.toByteArray(in));
		}
	}

	@Test
	public void deleteFromCloudRemovesTheChunk() throws Exception {
		FileStatusElement element = upload("graphdel", random(100));
		File stored = stored(element.getEncodedFileName());
		assertTrue(cloudSupportService.deleteFromCloud(cloud, "parablu", "graphdel", "graph-alice", false,
				chunkDetail(element.getEncodedFileName(), element.getCloudStoragePath())).isDeleteStatus());
		assertFalse(stored.exists());
	}

	@Test
	public void missingChunkIsNeitherDownloadedNorDeleted() throws Exception {
		assertNull(download("graphmissing", "3"));
		assertFalse(cloudSupportService.deleteFromCloud(cloud, "parablu", "graphmissing", "graph-alice", false,
				chunkDetail("graphmissingAAAAAAAAAA", "3")).isDeleteStatus());
	}

	@Test
	public void chunkOneFolderAboveItsRecordIsStillDownloadedAndDeleted() throws Exception {
		byte[] content = random(700);
		FileStatusElement element = upload("graphoff", content);
		String below = String.valueOf(Integer.parseInt(element.getCloudStoragePath()) - 1);
		try (InputStream in = download("graphoff", below)) {
			assertArrayEquals(content, IOUtils.toByteArray(in));
		}
		assertTrue(cloudSupportService.deleteFromCloud(cloud, "parablu", "graphoff", "graph-alice", false,
				chunkDetail(element.getEncodedFileName(), below)).isDeleteStatus());
	}

	@Test
	public void chunkOfADeviceMissingFromTheUsersListIsFoundInTheUsersDeviceFolder() throws Exception {
		byte[] content = random(900);
		FileStatusElement element = upload("graphgone", content);
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath(element.getCloudStoragePath());
		try (InputStream in = cloudSupportService.downloadFile(cloud, tmp.getRoot().getPath(), "graphgone", "graph-alice",
				"graph-dev-gone", "parablu", chunkFile, false, backupFile(), new FileStatusElement(), null, null, null)) {
			assertArrayEquals(content, IOUtils.toByteArray(in));
		}
	}

	@Test
	public void uploadToOneDriveRestoresIntoTheUsersOwnDrive() throws Exception {
		File file = tmp.newFile("report.txt");
		byte[] content = random(300);
		Files.write(file.toPath(), content);
		BackupFile backupFile = backupFile();
		backupFile.setFileName("report 1.txt");
		backupFile.setFilePath("Files/Docs/MyFiles/Q1");
		cloudSupportService.uploadToOneDrive(1, "graph-alice", file, backupFile, "Restore", false);
		assertArrayEquals(content,
				Files.readAllBytes(new File(stub.library(ALICE, "Documents"), "Restore/Docs/MyFiles/Q1/report 1.txt").toPath()));
	}

	@Test
	public void largeUploadsCloseTheirFile() throws Exception {
		upload("graphbig", random(4100000));
		assertFalse(fileOpenIn(tmp.getRoot()));
		File file = tmp.newFile("big.bin");
		Files.write(file.toPath(), random(4100001));
		BackupFile backupFile = backupFile();
		backupFile.setFileName("big.bin");
		cloudSupportService.uploadToOneDrive(1, "graph-alice", file, backupFile, "Restore", false);
		assertFalse(fileOpenIn(tmp.getRoot()));
	}

	@Test
	public void uploadToOneDriveOfAnAccountGraphDoesNotKnowFails() throws Exception {
		File file = tmp.newFile("nobody.txt");
		assertFalse(graphUploadService.uploadToOneDriveUsingGraph("graph-test-access", new PciAuthorizationTokenElement(), file,
				"nobody.txt", "nobody@contoso.test", "graph-nobody", "Restore").isUploadStatus());
	}

	@Test(timeout = 100000)
	public void tokenTheServerKeepsRejectingEndsFolderCountAndCheck() throws Exception {
		String sharePointUrl = stub.getBaseUrl() + "/sharepoint";
		MSGTokens rejected = new MSGTokens();
		rejected.setAccessToken("");
		rejected.setSharePointUrl(sharePointUrl);
		// Replaces the single MSGTokens document from setUp so that any token reload also sees the
		// rejected token; setUp restores the good token for the next test.
		TestSupport.database().getCollection("MSGTokens", MSGTokens.class).replaceOne(new Document(), rejected);
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setAccessToken("");
		token.setSharePointUrl(sharePointUrl);
		token.setAccountId(ALICE);
		try {
			graphUploadService.getCountOfFilesInFolder(token, "1", "graph-dev-alice");
			fail("a rejected token is not an empty folder");
		} catch (BaseException e) {
			assertEquals("item count failed with status 401", e.getMessage());
		}
		// waits 60 s after the 401, once
		assertEquals("", graphUploadService.checkOdbFolders(token,
				PCHelperConstant.getParabluLibrarySizeUrl(sharePointUrl, ALICE, "PB"), new HashMap<>(), new StringBuilder()));
	}

	@Test
	public void tokenRefreshGetsNewTokensFromTheTokenEndpoint() {
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setClientId("graph-test-client");
		token.setRefreshToken("graph-test-refresh");
		PciAuthorizationTokenElement refreshed = graphUploadService.getAccessToken(token);
		assertNotEquals("", refreshed.getAccessToken());
		assertNotEquals("graph-test-refresh", refreshed.getRefreshToken());
	}

	@Test
	public void retryPolicyIsTheStoredOneOrTheDefaults() {
		RetryPolicyTable policy = new RetryPolicyTable();
		policy.setPolicyName("graph-test-policy");
		policy.setBackoffType("EXPONENTIAL");
		policy.setDelayInSecs(2);
		policy.setExponentialMaxSleepInSecs(60);
		policy.setExponentialFactor(2);
		policy.setMaxRetries(7);
		retryService.saveRetryPolicy(1, policy);
		assertEquals(7, retryService.valueOf(retryService.getRetryPolicyTable(1, "graph-test-policy")).getMaxRetries());
		RetryPolicyTable defaults = retryService.getRetryPolicyTable(1, "graph-no-such-policy");
		assertEquals("FIXED", defaults.getBackoffType());
		assertEquals(5, retryService.valueOf(defaults).getMaxRetries());
		assertEquals(300, retryService.valueOf(defaults).getMaxDuration().getSeconds());
		RetryPolicyTable lowerCase = new RetryPolicyTable();
		lowerCase.setBackoffType("fixed");
		lowerCase.setDelayInSecs(3);
		assertEquals(3, retryService.valueOf(lowerCase).getDelay().getSeconds());
	}

	// Names the chunk <name>.b1 to match the id b1 that backupFile() sets, then uploads it for
	// graph-alice to cloud 1.
	private FileStatusElement upload(String name, byte[] content) throws IOException {
		File file = tmp.newFile(name + ".b1");
		Files.write(file.toPath(), content);
		return cloudSupportService.uploadToCloud(cloud, "parablu", file, "graph-alice", false, null, null, backupFile(), "gw",
				false);
	}

	/** Whether this process holds a file below dir open (Linux: the links in /proc/self/fd). */
	private static boolean fileOpenIn(File dir) throws IOException {
		// Each entry in /proc/self/fd is a symlink to whatever that descriptor refers to; where
		// the directory does not exist, Files.list throws.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					// A link that cannot be read, for example one whose descriptor closed after
					// the listing, counts as not open.
					return Files.readSymbolicLink(fd).startsWith(dir.toPath());
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	// The device is always graph-dev-alice and folderpath travels in a header; any answer other
	// than 200 fails the test here.
	private String folders(String kind, String folderpath) throws Exception {
		return mvc.perform(get("/versions/1/clouds/c/" + kind + "/folders/graph-dev-alice").header("folderpath", folderpath))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	// Uses tmp's root as the download directory and returns null when the chunk is not found,
	// which missingChunkIsNeitherDownloadedNorDeleted relies on.
	private InputStream download(String name, String cloudStoragePath) {
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath(cloudStoragePath);
		return cloudSupportService.downloadFile(cloud, tmp.getRoot().getPath(), name, "graph-alice", "graph-dev-alice",
				"parablu", chunkFile, false, backupFile(), new FileStatusElement(), null, null, null);
	}

	private File stored(String encodedName) {
		// Searches the ALICE account's PB library recursively; get() throws when no file has that
		// name, which fails the calling test.
		return FileUtils.listFiles(stub.library(ALICE, "PB"), null, true).stream()
				.filter(f -> f.getName().equals(encodedName)).findFirst().get();
	}

	// Backup b1 of graph-dev-alice, owned by graph-alice; tests change the device or file name on
	// their own fresh copy.
	private static BackupFile backupFile() {
		BackupFile backupFile = new BackupFile();
		backupFile.setId("b1");
		backupFile.setDeviceUUID("graph-dev-alice");
		backupFile.setUserName("graph-alice");
		return backupFile;
	}

	// Chunk record for graph-dev-alice in which only the encoded name and the folder vary.
	private static ChunkDetail chunkDetail(String encodedName, String cloudStoragePath) {
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setEncodedName(encodedName);
		chunkDetail.setCloudStoragePath(cloudStoragePath);
		chunkDetail.setDeviceUUID("graph-dev-alice");
		return chunkDetail;
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the bytes repeatable, so the same size always yields
		// the same content.
		new Random(size).nextBytes(bytes);
		return bytes;
	}
}
