package com.pg.service.impl;

import static com.mongodb.client.model.Filters.eq;
import static com.pg.TestSupport.cloud;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudStorageType;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.pg.TestSupport;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CloudSupportService;

import stubs.StubServer;

/** Backup chunks in Google Drive ("Google Drive Enabled") against the Google stand-in. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public class GoogleDriveJobsTest {

	private static final String USER = "gd-user";
	private static final String REFRESH_TOKEN = "gd-user-refresh";
	private static final String SA_USER = "gd-sa-user";
	private static final String SA_ACCOUNT = "gd.sa.user@example.test";

	private static StubServer stub;

	@Autowired
	private CloudSupportService cloudSupportService;

	@BeforeClass
	public static void data() throws IOException {
		stub = TestSupport.start();
		MongoDatabase db = TestSupport.database();
		for (String name : new String[] { USER, SA_USER }) {
			User user = new User();
			user.setId(new ObjectId());
			user.setUserName(name);
			user.setEmailId(name.equals(USER) ? "gd.user@example.test" : SA_ACCOUNT);
			db.getCollection("User", User.class).insertOne(user);
		}
		db.getCollection("PciAuthorizationTokens", PciAuthorizationTokens.class)
				.insertOne(tokens(USER, "gd-client", "gd-secret", REFRESH_TOKEN));
	}

	@Before
	public void pointAtStandIn() {
		PCHelperConstant.setGoogleApiUrl(stub.getBaseUrl() + "/google/");
	}

	private static PciAuthorizationTokens tokens(String user, String clientId, String secret, String refreshToken) {
		PciAuthorizationTokens tokens = new PciAuthorizationTokens();
		tokens.setUserName(user);
		tokens.setUserId(new ObjectId());
		tokens.setClientId(clientId);
		tokens.setClientSecret(secret);
		tokens.setRefreshToken(refreshToken);
		tokens.setCloudStorageType(new CloudStorageType());
		return tokens;
	}

	private FileStatusElement upload(Cloud cloud, String user, String chunk) throws IOException {
		BackupFile backupFile = new BackupFile();
		backupFile.setId("88");
		backupFile.setDeviceUUID("gd-dev");
		File file = new File(Files.createTempDirectory("gd").toFile(), chunk);
		Files.write(file.toPath(), chunk.getBytes(StandardCharsets.UTF_8));
		return cloudSupportService.uploadToCloud(cloud, "", file, user, false, null, null, backupFile, "gw", false);
	}

	private BufferedInputStream download(Cloud cloud, String user, String chunk, FileStatusElement status)
			throws IOException {
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setFileName(chunk);
		return cloudSupportService.downloadFile(cloud, Files.createTempDirectory("gd").toString(), chunk, user, "gd-dev",
				"", chunkFile, false, new BackupFile(), status, null, null, null);
	}

	private FileStatusElement delete(String chunk) {
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setCloudChunkName(chunk);
		return cloudSupportService.deleteFromCloud(cloud("Google Drive Enabled"), "", chunk, USER, false, chunkDetail);
	}

	private static File stored(String account, String chunk) throws IOException {
		File drive = new File(stub.getDataDir(), "gdrive/" + URLEncoder.encode(account, "UTF-8"));
		for (File file : FileUtils.listFiles(drive, null, true)) {
			if (file.getName().equals(chunk)) {
				return file;
			}
		}
		return null;
	}

	@Test
	public void uploadToCloudStoresTheChunkInTheUsersDrive() throws IOException {
		FileStatusElement status = upload(cloud("Google Drive Enabled"), USER, "gd-up.88");
		assertTrue(status.isUploadStatus());
		assertEquals("gd-up.88", status.getEncodedFileName());
		assertEquals("gd-up.88", FileUtils.readFileToString(stored(REFRESH_TOKEN, "gd-up.88"), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadFileReturnsTheUploadedBytes() throws IOException {
		upload(cloud("Google Drive Enabled"), USER, "gd-down.88");
		try (BufferedInputStream in = download(cloud("Google Drive Enabled"), USER, "gd-down.88", new FileStatusElement())) {
			assertArrayEquals("gd-down.88".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(in));
		}
	}

	@Test
	public void deleteFromCloudRemovesTheChunk() throws IOException {
		upload(cloud("Google Drive Enabled"), USER, "gd-del.88");
		assertTrue(delete("gd-del.88").isDeleteStatus());
		assertNull(stored(REFRESH_TOKEN, "gd-del.88"));
	}

	@Test
	public void missingChunkGives507AndNoDelete() throws IOException {
		FileStatusElement status = new FileStatusElement();
		assertNull(download(cloud("Google Drive Enabled"), USER, "gd-never.88", status));
		assertEquals(507, status.getUploadStatuscode());
		assertFalse(delete("gd-never.88").isDeleteStatus());
	}

	@Test
	public void serviceAccountActsForTheUsersAccount() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		TestSupport.database().getCollection("PciAuthorizationTokens", PciAuthorizationTokens.class).replaceOne(
				eq("userName", null), tokens(null, "backup@project.iam.example.test", pem, null),
				new ReplaceOptions().upsert(true));
		Cloud cloud = cloud("Google Drive Enabled", "GD Service Account Enabled");
		assertTrue(upload(cloud, SA_USER, "gd-sa.88").isUploadStatus());
		assertNotNull(stored(SA_ACCOUNT, "gd-sa.88"));
		try (BufferedInputStream in = download(cloud, SA_USER, "gd-sa.88", new FileStatusElement())) {
			assertArrayEquals("gd-sa.88".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(in));
		}
		assertNull(download(cloud("Google Drive Enabled"), USER, "gd-sa.88", new FileStatusElement()));
	}
}
