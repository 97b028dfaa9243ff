package com.pg.listener;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bson.Document;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.mongodb.client.MongoDatabase;
import com.pg.TestSupport;
import com.pg.helper.constant.PCHelperConstant;

import stubs.StubServer;

public class InitiateSettingsTest {

	@Test
	public void startReadsComponentSettingsIntoConstants() throws Exception {
		StubServer stub = TestSupport.start();
		MongoDatabase db = TestSupport.database();
		db.getCollection("Components").deleteMany(eq("componentName", "PG1"));
		db.getCollection("Components").insertOne(new Document("componentName", "PG1").append("componentsProperties",
				new Document("syncUploadPath", "/tmp/is-test-sync").append("proxyPort", "3128")
						.append("localStorageEnabled", "true").append("graphUrl", stub.getBaseUrl() + "/graph/v1.0")
						.append("loginUrl", stub.getBaseUrl() + "/login/")
						.append("googleApiUrl", stub.getBaseUrl() + "/google/")));
		db.getCollection("CloudProperties").insertOne(new Document("mntParacloudPath", "/tmp/is-test-mnt/"));
		try {
			new ClassPathXmlApplicationContext("applicationContext.xml").close();
			assertEquals("/tmp/is-test-sync", PCHelperConstant.getPropertyFileValueSyncUploadPath());
			assertEquals(3128, PCHelperConstant.getProxyPort());
			assertTrue(PCHelperConstant.getPropertyFileValueLocalStorageEnabled());
			assertEquals("/tmp/is-test-mnt/", PCHelperConstant.getPropertyFileValueParacloudMountPoint());
			assertEquals(stub.getBaseUrl() + "/graph/v1.0", PCHelperConstant.getGraphUrl());
			assertEquals(stub.getBaseUrl() + "/login/", PCHelperConstant.getLoginUrl());
			assertEquals(stub.getBaseUrl() + "/google/", PCHelperConstant.getGoogleApiUrl());
		} finally {
			db.getCollection("Components").deleteMany(eq("componentName", "PG1"));
			db.getCollection("CloudProperties").deleteMany(eq("mntParacloudPath", "/tmp/is-test-mnt/"));
			PCHelperConstant.setPropertyFileValueSyncUploadPath(null);
			PCHelperConstant.setProxyPort(null);
			PCHelperConstant.setPropertyFileValueLocalStorageEnabled(null);
		}
	}
}
