/*
 * Drives the restore-event, restore-progress and in-place mail restore endpoints through MockMvc,
 * checking both the HTTP status and the documents they write to the shared Mongo database.
 * @BeforeClass seeds cloud 1 and device re-dev-1 once for the class, and @AfterClass removes that
 * cloud again. Each test inserts the further records it needs under device ids that no other test
 * uses, so the tests do not depend on their order.
 */
package com.pg.controller;

import static com.mongodb.client.model.Filters.eq;
import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Updates;
import com.pg.TestSupport;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public class RestoreEventsTest {

	private static final String EVENTS = "/versions/1/clouds/c/restoreEvents/";
	private static final String PROGRESS = "/versions/1/clouds/c/restoreEventsProgress/";
	// The backupID value is appended to this query string; one test strips the userName parameter
	// to check the request without it.
	private static final String MAIL = "/cloud/c/inPlaceRestore/mail/?userName=re-mail@mail.example&loginUserName=re-admin"
			+ "&backupID=";
	// Event JSON with the device UUID and backup id filled in by String.format; it is always an
	// in-place folder restore by re-admin.
	private static final String EVENT = "{\"actionBy\":\"re-admin\",\"actionOnDeviceUUID\":\"%s\","
			+ "\"fileElement\":{\"backupId\":\"%s\",\"folder\":true},\"inPlaceRestore\":true}";

	private static MongoDatabase db;

	@Autowired
	private WebApplicationContext wac;

	private MockMvc mvc;

	@BeforeClass
	public static void data() throws IOException {
		db = TestSupport.database();
		// Cloud 1 is inserted rather than upserted, so @AfterClass deletes it by name to keep it
		// from clashing with other classes' cloud 1.
		db.getCollection("Cloud").insertOne(new Document("cloudId", 1).append("cloudName", "re-cloud"));
		db.getCollection("Device").insertOne(new Document("deviceUUID", "re-dev-1").append("userName", "re-user"));
	}

	@AfterClass
	public static void dropCloud() {
		db.getCollection("Cloud").deleteMany(eq("cloudName", "re-cloud"));
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	@Test
	public void restoreEventIsStoredUnlessOneIsPending() throws Exception {
		// The first event for re-dev-1 is stored.
		mvc.perform(post(EVENTS).contentType(MediaType.APPLICATION_JSON).content(String.format(EVENT, "re-dev-1", "b1")))
				.andExpect(status().isOk());
		assertEquals(1, db.getCollection("RestoreEventsElement").countDocuments(eq("actionOnDeviceUUID", "re-dev-1")));

		// While that event is pending, a second one is refused with 417 and the body names the
		// pending backup b1. An unknown device gets 406. Neither request adds a document.
		mvc.perform(post(EVENTS).contentType(MediaType.APPLICATION_JSON).content(String.format(EVENT, "re-dev-1", "b2")))
				.andExpect(status().is(417)).andExpect(content().string(containsString("\"backupId\":\"b1\"")));
		mvc.perform(post(EVENTS).contentType(MediaType.APPLICATION_JSON).content(String.format(EVENT, "re-none", "b1")))
				.andExpect(status().is(406));
		assertEquals(1, db.getCollection("RestoreEventsElement").countDocuments(eq("actionOnDeviceUUID", "re-dev-1")));
	}

	@Test
	public void progressGivesPercentagesOfTheLatestEvent() throws Exception {
		// Only the newer event (timestamp 2) counts: 30 of 120 files gives 25 percent and 5 of 10
		// folder files gives 50, while the older event's 10 of 120 would not give 25.
		db.getCollection("RestoreProgressEvents").insertOne(new Document("deviceUUID", "re-dev-2").append("timestamp", 1L)
				.append("restoredFiles", 10L).append("totalNoOfFilesForRestore", 120L));
		db.getCollection("RestoreProgressEvents").insertOne(new Document("deviceUUID", "re-dev-2").append("timestamp", 2L)
				.append("restoredFiles", 30L).append("totalNoOfFilesForRestore", 120L).append("restoredFilesForFolder", 5L)
				.append("totalNoOfRestoreFilesForFolder", 10L));

		mvc.perform(get(PROGRESS + "re-dev-2")).andExpect(status().isOk()).andExpect(content().string(
				allOf(containsString("\"totalRestorePct\":25"), containsString("\"restoredPctForFolder\":50"))));
	}

	@Test
	public void progressBeforeTheRestoreStartsIs204Or202ForARestoreBatch() throws Exception {
		ObjectId batch = new ObjectId();
		db.getCollection("BackupBatch").insertOne(new Document("_id", batch).append("jobType", "RESTORE"));

		// With no progress events for re-dev-3 the answer is 204, and it becomes 202 once the
		// batchId header names a BackupBatch whose jobType is RESTORE.
		mvc.perform(get(PROGRESS + "re-dev-3")).andExpect(status().is(204));
		mvc.perform(get(PROGRESS + "re-dev-3").header("batchId", batch.toHexString())).andExpect(status().is(202));
	}

	@Test
	public void mailRestoreStartsOnceForABackupThatExists() throws Exception {
		ObjectId backup = new ObjectId();
		db.getCollection("User").insertOne(new Document("userName", "re-mail@mail.example").append("odbPolicyName", "re-pol"));
		db.getCollection("BackupFile").insertOne(new Document("_id", backup).append("userName", "re-mail@mail.example")
				.append("deviceUUID", "re-mail-dev").append("fileName", "Inbox"));

		// An unknown backup id and a request with no userName both answer 507; only the full
		// request for the stored backup starts the restore.
		mvc.perform(get(MAIL + new ObjectId().toHexString())).andExpect(status().is(507));
		mvc.perform(get(MAIL.replace("userName=re-mail@mail.example&", "") + backup.toHexString())).andExpect(status().is(507));
		mvc.perform(get(MAIL + backup.toHexString())).andExpect(status().isOk());
		Document batch = db.getCollection("MailBackupBatch").find(eq("deviceUUID", "re-mail-dev")).first();
		// The batch records the backup id, status STARTED, the user's odbPolicyName and the
		// loginUserName as restorer. Exactly one EventHub message goes to the device.
		assertEquals(backup.toHexString() + " STARTED re-pol re-admin", batch.getString("backupId") + " "
				+ batch.getString("status") + " " + batch.getString("officePolicyName") + " " + batch.getString("restoreByUserName"));
		assertEquals(1, db.getCollection("EventHub").countDocuments(eq("actionToDeviceUUID", "re-mail-dev")));

		// A second start while the batch is STARTED answers 455; once the status reads COMPLETED,
		// a new restore is accepted.
		mvc.perform(get(MAIL + backup.toHexString())).andExpect(status().is(455));
		db.getCollection("MailBackupBatch").updateOne(eq("deviceUUID", "re-mail-dev"), Updates.set("status", "COMPLETED"));
		mvc.perform(get(MAIL + backup.toHexString())).andExpect(status().isOk());
	}
}
