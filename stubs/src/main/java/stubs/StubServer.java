package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.json.JSONObject;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the outside servers this program talks to: an in-memory MongoDB (mongo-java-server) and one HTTP
 * server on 127.0.0.1 whose contexts stand in for Microsoft Graph, SharePoint REST, the Microsoft and Google token
 * endpoints, Google Drive v3 and Backblaze B2. Drives and buckets are folders under a data directory; users and
 * their mail folders come from a JSON file.
 * Start: StubServer [httpPort] [mongoPort] [dataDir] [usersJson] [recordsJson]; records go to the program's database.
 */
public class StubServer {

	private final HttpServer http;
	private final File dataDir;
	private final JSONObject users;

	public StubServer(int port, File dataDir, File usersJson) throws IOException {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		this.users = usersJson == null ? new JSONObject()
				: new JSONObject(new String(Files.readAllBytes(usersJson.toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/graph", new GraphStub(this));
		http.createContext("/login", new LoginStub());
		http.createContext("/sharepoint", new SharePointStub(this));
		http.createContext("/b2", new B2Stub(this));
		http.createContext("/upload/drive/v3/files", http.createContext("/google", new GoogleStub(this)).getHandler());
		http.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public File getDataDir() {
		return dataDir;
	}

	public JSONObject getUsers() {
		return users;
	}

	/** The folder that holds one document library (a drive) of an account: data/drives/<acct>/<library>. */
	public File library(String account, String library) {
		return new File(dataDir, "drives/" + account.replace('@', '_').replace('.', '_') + "/" + library);
	}

	public void stop() {
		http.stop(0);
	}

	public static MongoServer startMongo(String host, int port) {
		// MemoryBackend keeps data in this process only, so every record, seeded or written, is
		// gone after a restart, unlike a real MongoDB server.
		MongoServer mongo = new MongoServer(new MemoryBackend());
		mongo.bind(host, port);
		return mongo;
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return IOUtils.toByteArray(in);
		}
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
		send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void loadRecords(int mongoPort, File recordsJson) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = StubServer.class.getResourceAsStream("/privacygateway.properties")) {
			settings.load(in);
		}
		Document records = Document.parse(new String(Files.readAllBytes(recordsJson.toPath()), StandardCharsets.UTF_8));
		try (MongoClient client = new MongoClient("127.0.0.1", mongoPort)) {
			MongoDatabase db = client.getDatabase(System.getProperty("mongoDatabase", settings.getProperty("mongoDatabase")));
			for (String collection : records.keySet())
				db.getCollection(collection).insertMany(records.getList(collection, Document.class));
		}
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		int mongoPort = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
		File dataDir = new File(args.length > 2 ? args[2] : "target/stub-data");
		File usersJson = new File(args.length > 3 ? args[3] : "stubs/users.json");
		File recordsJson = new File(args.length > 4 ? args[4] : "stubs/records.json");
		startMongo("127.0.0.1", mongoPort);
		if (recordsJson.exists())
			loadRecords(mongoPort, recordsJson);
		StubServer server = new StubServer(httpPort, dataDir, usersJson.exists() ? usersJson : null);
		System.out.println("MongoDB stand-in on 127.0.0.1:" + mongoPort + ", HTTP stand-in on " + server.getBaseUrl());
	}
}
