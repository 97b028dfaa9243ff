package com.pg;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;

import de.bwaldvogel.mongo.MongoServer;
import stubs.StubServer;

/**
 * Starts the stand-ins once per test JVM, on free ports, and points the program's settings at them.
 */
public final class TestSupport {

	private static MongoServer mongo;
	private static StubServer stub;
	private static MongoDatabase database;

	private TestSupport() {
	}

	public static synchronized StubServer start() throws IOException {
		if (stub == null) {
			mongo = StubServer.startMongo("127.0.0.1", 0);
			String uri = "mongodb://127.0.0.1:" + ((InetSocketAddress) mongo.getLocalAddress()).getPort();
			System.setProperty("mongoUri", uri);
			database = BaseDao.connect(uri, "backend");
			File dataDir = Files.createTempDirectory("stub-data").toFile();
			stub = new StubServer(0, dataDir, new File("stubs/users.json"));
		}
		return stub;
	}

	/** The database the program's DAOs use, with the same codecs. */
	public static MongoDatabase database() throws IOException {
		start();
		return database;
	}

	/** Folder 5 under deviceFolder one file short of the 4000-file limit, folder 6 holding one file. */
	public static void seedFullAndPartlyFilledFolders(File deviceFolder) throws IOException {
		new File(deviceFolder, "5").mkdirs();
		for (int i = 0; i < 3999; i++) {
			new File(deviceFolder, "5/seed" + i).createNewFile();
		}
		new File(deviceFolder, "6").mkdirs();
		new File(deviceFolder, "6/seed").createNewFile();
	}

	/** Cloud 1 with the named customisable details (e.g. "ODB Enabled") switched on. */
	public static Cloud cloud(String... details) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		for (String name : details) {
			CloudCustomisableDetails detail = new CloudCustomisableDetails();
			detail.setName(name);
			cloud.getCloudCustomisableDetails().add(detail);
		}
		return cloud;
	}
}
