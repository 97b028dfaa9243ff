package com.pg.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCredentials;
import com.pg.TestSupport;
import com.pg.element.FileStatusElement;
import com.pg.service.CloudSupportService;

import stubs.StubServer;

/** Backup chunks in B2 (provider "b2") against the B2 stand-in: small ones by putBlob, large ones by BackBlazeUtil. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public class B2JobsTest {

	private static final String USER = "B2-Owner";

	private static StubServer stub;

	@Autowired
	private CloudSupportService cloudSupportService;

	@BeforeClass
	public static void start() throws IOException {
		stub = TestSupport.start();
		System.setProperty("b2.endpoint", stub.getBaseUrl() + "/b2");
	}

	private static Cloud cloud() {
		CloudCredentials b2 = new CloudCredentials();
		b2.setCloudName("b2-cloud");
		b2.setProvider("b2");
		b2.setContainerName("B2-Backups");
		b2.setIdentity("b2-key-id");
		b2.setCredential("b2-app-key");
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.getCloudCredentials().add(b2);
		return cloud;
	}

	/** Uploads a chunk "<name>_7.enc" of the given size and returns its bytes. */
	private byte[] upload(String name, int size) throws IOException {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(Files.createTempDirectory("b2").toFile(), name + "_7.enc");
		Files.write(file.toPath(), bytes);
		FileStatusElement status = cloudSupportService.uploadToCloud(cloud(), "", file, USER, false, null, null, null,
				"gw", false);
		assertTrue(status.isUploadStatus());
		return bytes;
	}

	private byte[] stored(String name) throws IOException {
		return Files.readAllBytes(new File(stub.getDataDir(), "b2/b2-backups/" + USER.toLowerCase() + "/" + name + ".enc").toPath());
	}

	private BufferedInputStream download(String name, FileStatusElement status) throws IOException {
		return cloudSupportService.downloadFile(cloud(), Files.createTempDirectory("b2").toString(), name + ".enc",
				USER, "b2-dev", "", null, false, null, status, USER, null, null);
	}

	@Test
	public void uploadToCloudStoresASmallChunk() throws IOException {
		assertArrayEquals(upload("small-up", 1000), stored("small-up"));
	}

	@Test
	public void uploadToCloudStoresALargeChunkAsALargeFile() throws IOException {
		assertArrayEquals(upload("large-up", 5242881), stored("large-up"));
	}

	@Test
	public void downloadFileReturnsASmallChunk() throws IOException {
		byte[] bytes = upload("small-down", 1000);
		try (BufferedInputStream in = download("small-down", new FileStatusElement())) {
			assertArrayEquals(bytes, IOUtils.toByteArray(in));
		}
	}

	@Test
	public void downloadFileOfAMissingChunkGives507() throws IOException {
		FileStatusElement status = new FileStatusElement();
		assertNull(download("never-stored", status));
		assertEquals(507, status.getUploadStatuscode());
	}

	@Test
	public void downloadFileRetriesUnderTheEncodedNameAndFailsWhenTheTempFileCannotBeWritten() throws IOException {
		byte[] bytes = upload("encoded-down", 1000);
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setEncodedName("encoded-down.enc");
		String dir = Files.createTempDirectory("b2").toString();
		try (BufferedInputStream in = cloudSupportService.downloadFile(cloud(), dir, "other-name.enc", USER, "b2-dev", "",
				null, false, null, new FileStatusElement(), USER, chunkDetail, null)) {
			assertArrayEquals(bytes, IOUtils.toByteArray(in));
		}
		assertFalse(new File(dir, "tempdownloadbackup/encoded-down.enc").exists());

		assertTrue(new File(dir, "tempdownloadbackup/encoded-down.enc").mkdirs());
		FileStatusElement status = new FileStatusElement();
		assertNull(cloudSupportService.downloadFile(cloud(), dir, "encoded-down.enc", USER, "b2-dev", "", null, false,
				null, status, USER, null, null));
		assertEquals(507, status.getUploadStatuscode());
	}
}
