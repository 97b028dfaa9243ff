package com.pg.service.impl;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.mongodb.client.MongoDatabase;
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
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;

import stubs.StubServer;

/** OneDrive backup over SharePoint REST ("ODB Enabled", graphApiEnabled 0) against the SharePoint stand-in. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public class SharePointJobsTest {

	private static final String USER = "sp-user";
	private static final String ACCOUNT = "sp.user@contoso.test";

	private static StubServer stub;

	@Autowired
	private CloudSupportService cloudSupportService;

	@BeforeClass
	public static void data() throws IOException {
		stub = TestSupport.start();
		MongoDatabase db = TestSupport.database();
		for (String name : new String[] { USER, "sp-nolib", "sp-roll" }) {
			User user = new User();
			user.setId(new ObjectId());
			user.setUserName(name);
			user.setEmailId(name.equals("sp-nolib") ? "sp.nolib@contoso.test" : ACCOUNT);
			user.setCloudBkpStoragePath(name.equals("sp-roll") ? "5" : null);
			db.getCollection("User", User.class).insertOne(user);
			PciAuthorizationTokens tokens = new PciAuthorizationTokens();
			tokens.setUserName(name);
			tokens.setUserId(user.getId());
			tokens.setAccessToken("sp-token");
			tokens.setSharePointUrl(stub.getBaseUrl() + "/sharepoint");
			tokens.setCloudStorageType(new CloudStorageType());
			db.getCollection("PciAuthorizationTokens", PciAuthorizationTokens.class).insertOne(tokens);
		}
		stub.library(ACCOUNT, "PB").mkdirs();
	}

	private static Cloud cloud() {
		return TestSupport.cloud("ODB Enabled", "ODB User Level Enabled");
	}

	private FileStatusElement upload(String user, String device, String chunk) throws IOException {
		BackupFile backupFile = new BackupFile();
		backupFile.setId("77");
		backupFile.setDeviceUUID(device);
		File file = new File(Files.createTempDirectory("sp").toFile(), chunk + ".77");
		Files.write(file.toPath(), chunk.getBytes(StandardCharsets.UTF_8));
		return cloudSupportService.uploadToCloud(cloud(), "", file, user, false, null, null, backupFile, "gw", false);
	}

	private BufferedInputStream download(String device, String chunk, FileStatusElement status) throws IOException {
		BackupFile backupFile = new BackupFile();
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath("1");
		return cloudSupportService.downloadFile(cloud(), Files.createTempDirectory("sp").toString(), chunk, USER, device,
				"", chunkFile, false, backupFile, status, null, null, null);
	}

	private FileStatusElement delete(String device, String chunk) {
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setDeviceUUID(device);
		chunkDetail.setCloudChunkName(chunk + ".77");
		chunkDetail.setCloudStoragePath("1");
		return cloudSupportService.deleteFromCloud(cloud(), "", chunk, USER, false, chunkDetail);
	}

	@Test
	public void uploadToCloudStoresTheChunkInTheDeviceFolder() throws IOException {
		FileStatusElement status = upload(USER, "sp-dev-up", "up.enc");
		assertTrue(status.isUploadStatus());
		assertEquals(ACCOUNT, status.getOdbLoginId());
		String deviceFolder = Long.toString(ByteBuffer.wrap(DigestUtils.md5Hex("sp-dev-up").getBytes()).getLong(), 36);
		File stored = new File(stub.library(ACCOUNT, "PB"), deviceFolder + "/1/" + status.getEncodedFileName());
		assertEquals("up.enc", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadsMoveOnToAPartlyFilledNextFolderOnceTheirsIsFull() throws IOException {
		File deviceFolder = new File(stub.library(ACCOUNT, "PB"), OneDriveUtil.getUniqueODUserFolder("sp-dev-roll"));
		TestSupport.seedFullAndPartlyFilledFolders(deviceFolder);
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = upload("sp-roll", "sp-dev-roll", "roll" + i + ".enc").getCloudStoragePath();
		}
		assertArrayEquals(new String[] { "5", "5", "6" }, paths);
		assertEquals(2, new File(deviceFolder, "6").list().length);
		assertEquals("6", TestSupport.database().getCollection("User", User.class).find(eq("userName", "sp-roll")).first()
				.getCloudBkpStoragePath());
	}

	@Test
	public void downloadFileReturnsTheUploadedBytes() throws IOException {
		upload(USER, "sp-dev-down", "down.enc");
		try (BufferedInputStream in = download("sp-dev-down", "down.enc", new FileStatusElement())) {
			assertArrayEquals("down.enc".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(in));
		}
	}

	@Test
	public void deleteFromCloudRemovesTheChunk() throws IOException {
		upload(USER, "sp-dev-del", "del.enc");
		assertTrue(delete("sp-dev-del", "del.enc").isDeleteStatus());
		assertNull(download("sp-dev-del", "del.enc", new FileStatusElement()));
	}

	@Test(timeout = 30000)
	public void chunkBelowTheNumberedRetryFoldersIsStillDownloaded() throws IOException {
		FileStatusElement status = upload(USER, "sp-dev-retry", "retry.enc");
		File device = new File(stub.library(ACCOUNT, "PB"), OneDriveUtil.getUniqueODUserFolder("sp-dev-retry"));
		for (int folder = 11; folder <= 18; folder++)
			new File(device, String.valueOf(folder)).mkdirs();
		new File(device, "0").mkdirs();
		Files.move(new File(device, "1/" + status.getEncodedFileName()).toPath(), new File(device, "0/" + status.getEncodedFileName()).toPath());
		String retryFolder = String.valueOf(PCHelperConstant.getRetryOdbFolderValue());
		PCHelperConstant.setRetryOdbFolderValue("10");
		try (BufferedInputStream in = download("sp-dev-retry", "retry.enc", new FileStatusElement())) {
			assertArrayEquals("retry.enc".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(in));
		} finally {
			PCHelperConstant.setRetryOdbFolderValue(retryFolder);
		}
	}

	@Test
	public void getCountOfFilesInFolderCountsTheChunks() throws IOException {
		upload(USER, "sp-dev-count", "c1.enc");
		upload(USER, "sp-dev-count", "c2.enc");
		assertEquals(2, cloudSupportService.getCountOfFilesInFolder(cloud(), "1", "sp-dev-count", USER));
	}

	@Test
	public void checkOdbFoldersReportsFoldersOverTheLimit() throws IOException {
		upload(USER, "sp-dev-check", "k1.enc");
		upload(USER, "sp-dev-check", "k2.enc");
		String limit = String.valueOf(PCHelperConstant.getCountOfODBFiles());
		PCHelperConstant.setCountOfODBFiles("1");
		try {
			Map<String, Long> folders = new HashMap<String, Long>();
			String report = cloudSupportService.checkOdbFolders(cloud(), USER, ACCOUNT, folders, new StringBuilder());
			String deviceFolder = Long.toString(ByteBuffer.wrap(DigestUtils.md5Hex("sp-dev-check").getBytes()).getLong(), 36);
			assertTrue(report, report.contains(ACCOUNT + " Path ('/personal/sp_user_contoso_test/PB/" + deviceFolder + "/1' count 2"));
			assertTrue(folders.size() >= 2);
		} finally {
			PCHelperConstant.setCountOfODBFiles(limit);
		}
	}

	@Test
	public void missingChunkOrLibraryFails() throws IOException {
		FileStatusElement status = new FileStatusElement();
		assertNull(download("sp-dev-none", "never.enc", status));
		assertEquals(507, status.getUploadStatuscode());
		assertFalse(delete("sp-dev-none", "never.enc").isDeleteStatus());
		FileStatusElement noLibrary = upload("sp-nolib", "sp-dev-none", "nolib.enc");
		assertFalse(noLibrary.isUploadStatus());
		assertEquals("", noLibrary.getEncodedFileName());
	}
}
