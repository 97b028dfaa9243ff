package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for Backblaze B2's native API (b2api/v2) as the jclouds "b2" provider calls it: authorize, list and
 * create buckets, list file names, small-file upload, large-file start/part/finish, download by name and delete.
 * A bucket is the folder data/b2/<bucket> (its id is its name), a file is the file data/b2/<bucket>/<name>; the
 * parts of an unfinished large file wait in data/b2-parts/<fileId>. Only the latest version of a name is kept; a file
 * id is the base64url of "<bucket>/<name>", a dot and the version's upload time.
 * The program reaches it through -Db2.endpoint=<base>/b2.
 */
public class B2Stub implements HttpHandler {

	private static final long MIN_PART_SIZE = 5000000;

	private final StubServer server;
	private final Map<String, String> accounts = new ConcurrentHashMap<>();

	B2Stub(StubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/").substring("/b2".length());
		if (path.equals("/b2api/v2/b2_authorize_account")) {
			String basic = new String(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("Authorization")
					.substring("Basic ".length())), StandardCharsets.UTF_8);
			String token = UUID.randomUUID().toString();
			accounts.put(token, basic.substring(0, basic.indexOf(':')));
			// jclouds appends the port and path of its own endpoint (<base>/b2) to apiUrl and downloadUrl
			String url = server.getBaseUrl().substring(0, server.getBaseUrl().lastIndexOf(':'));
			StubServer.sendJson(ex, 200, new JSONObject().put("accountId", accounts.get(token))
					.put("authorizationToken", token).put("apiUrl", url).put("downloadUrl", url)
					.put("absoluteMinimumPartSize", MIN_PART_SIZE).put("recommendedPartSize", 100000000L));
			return;
		}
		String account = accounts.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		if (account == null) {
			error(ex, 401, "bad_auth_token", "unknown authorization token");
			return;
		}
		if (path.startsWith("/file/")) {
			String[] bucketAndName = path.substring("/file/".length()).split("/", 2);
			File file = file(bucketAndName[0], bucketAndName[1]);
			if (!file.isFile()) {
				error(ex, 404, "not_found", "file not present: " + bucketAndName[1]);
				return;
			}
			ex.getResponseHeaders().set("X-Bz-File-Id",
					fileId(bucketAndName[0], bucketAndName[1], file.lastModified()));
			ex.getResponseHeaders().set("X-Bz-File-Name", URLEncoder.encode(bucketAndName[1], "UTF-8"));
			ex.getResponseHeaders().set("X-Bz-Content-Sha1", sha1(file));
			ex.getResponseHeaders().set("X-Bz-Upload-Timestamp", String.valueOf(file.lastModified()));
			StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			return;
		}
		if (path.startsWith("/upload/") || path.startsWith("/upload_part/")) {
			upload(ex, path, account);
			return;
		}
		JSONObject req = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
		switch (path.substring("/b2api/v2/".length())) {
		case "b2_list_buckets": {
			JSONArray buckets = new JSONArray();
			for (String name : names(new File(server.getDataDir(), "b2"))) {
				buckets.put(bucket(name, account));
			}
			StubServer.sendJson(ex, 200, new JSONObject().put("buckets", buckets));
			return;
		}
		case "b2_create_bucket": {
			String name = req.getString("bucketName");
			if (!new File(server.getDataDir(), "b2/" + name).mkdirs()) {
				error(ex, 400, "duplicate_bucket_name", "bucket name already in use: " + name);
				return;
			}
			StubServer.sendJson(ex, 200, bucket(name, account));
			return;
		}
		case "b2_list_file_names": {
			String bucket = req.getString("bucketId");
			List<String> names = new ArrayList<>();
			listNames(new File(server.getDataDir(), "b2/" + bucket), "", names);
			Collections.sort(names);
			JSONArray files = new JSONArray();
			String next = null;
			for (String name : names) {
				if (name.compareTo(req.getString("startFileName")) < 0) {
					continue;
				}
				if (files.length() == req.getInt("maxFileCount")) {
					next = name;
					break;
				}
				files.put(fileJson(bucket, name, account));
			}
			StubServer.sendJson(ex, 200,
					new JSONObject().put("files", files).put("nextFileName", next == null ? JSONObject.NULL : next));
			return;
		}
		case "b2_get_upload_url": {
			String bucket = req.getString("bucketId");
			StubServer.sendJson(ex, 200, new JSONObject().put("bucketId", bucket)
					.put("uploadUrl", server.getBaseUrl() + "/b2/upload/" + bucket)
					.put("authorizationToken", ex.getRequestHeaders().getFirst("Authorization")));
			return;
		}
		case "b2_start_large_file": {
			String bucket = req.getString("bucketId");
			String fileId = fileId(bucket, req.getString("fileName"), System.currentTimeMillis());
			new File(server.getDataDir(), "b2-parts/" + fileId).mkdirs();
			StubServer.sendJson(ex, 200, new JSONObject().put("action", "start").put("accountId", account)
					.put("bucketId", bucket).put("contentType", req.getString("contentType")).put("fileId", fileId)
					.put("fileInfo", req.getJSONObject("fileInfo"))
					.put("fileName", req.getString("fileName")).put("uploadTimestamp", System.currentTimeMillis()));
			return;
		}
		case "b2_get_upload_part_url": {
			String fileId = req.getString("fileId");
			if (!new File(server.getDataDir(), "b2-parts/" + fileId).isDirectory()) {
				error(ex, 400, "bad_request", "no such large file: " + fileId);
				return;
			}
			StubServer.sendJson(ex, 200, new JSONObject().put("fileId", fileId)
					.put("uploadUrl", server.getBaseUrl() + "/b2/upload_part/" + fileId)
					.put("authorizationToken", ex.getRequestHeaders().getFirst("Authorization")));
			return;
		}
		case "b2_finish_large_file": {
			finish(ex, req, account);
			return;
		}
		case "b2_delete_file_version": {
			String fileId = req.getString("fileId");
			String[] bucketAndName = bucketAndName(fileId);
			File file = file(bucketAndName[0], bucketAndName[1]);
			if (!bucketAndName[1].equals(req.getString("fileName")) || !file.isFile()) {
				error(ex, 400, "bad_request", "file not present: " + req.getString("fileName"));
				return;
			}
			// an older version (replaced by a newer upload of the name) is already gone
			if (fileId.equals(fileId(bucketAndName[0], bucketAndName[1], file.lastModified()))) {
				file.delete();
			}
			StubServer.sendJson(ex, 200, new JSONObject().put("fileId", req.getString("fileId"))
					.put("fileName", bucketAndName[1]));
			return;
		}
		default:
			error(ex, 404, "not_found", "no such call: " + path);
		}
	}

	/** POST {uploadUrl}: a whole small file (upload/<bucket>) or one part of a large file (upload_part/<fileId>). */
	private void upload(HttpExchange ex, String path, String account) throws IOException {
		byte[] body = StubServer.body(ex);
		if (path.startsWith("/upload_part/")) {
			String fileId = path.substring("/upload_part/".length());
			String partNumber = ex.getRequestHeaders().getFirst("X-Bz-Part-Number");
			FileUtils.writeByteArrayToFile(new File(server.getDataDir(), "b2-parts/" + fileId + "/" + partNumber), body);
			StubServer.sendJson(ex, 200, new JSONObject().put("fileId", fileId)
					.put("partNumber", Integer.parseInt(partNumber)).put("contentLength", body.length)
					.put("contentSha1", DigestUtils.sha1Hex(body)));
			return;
		}
		String bucket = path.substring("/upload/".length());
		String name = URLDecoder.decode(ex.getRequestHeaders().getFirst("X-Bz-File-Name"), "UTF-8");
		FileUtils.writeByteArrayToFile(file(bucket, name), body);
		StubServer.sendJson(ex, 200, fileJson(bucket, name, account));
	}

	/** b2_finish_large_file: parts 1..n, whose SHA-1s are listed in order, become the file. */
	private void finish(HttpExchange ex, JSONObject req, String account) throws IOException {
		String fileId = req.getString("fileId");
		File parts = new File(server.getDataDir(), "b2-parts/" + fileId);
		JSONArray sha1s = req.getJSONArray("partSha1Array");
		if (sha1s.length() < 2) {
			error(ex, 400, "bad_request", "large files must have at least 2 parts");
			return;
		}
		for (int i = 0; i < sha1s.length(); i++) {
			File part = new File(parts, String.valueOf(i + 1));
			if (!part.isFile() || !sha1(part).equals(sha1s.getString(i))
					|| (i < sha1s.length() - 1 && part.length() < MIN_PART_SIZE)) {
				error(ex, 400, "bad_request", "part " + (i + 1) + " is missing, differs or is too small");
				return;
			}
		}
		String[] bucketAndName = bucketAndName(fileId);
		File file = file(bucketAndName[0], bucketAndName[1]);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < sha1s.length(); i++) {
				Files.copy(new File(parts, String.valueOf(i + 1)).toPath(), out);
			}
		}
		FileUtils.deleteDirectory(parts);
		StubServer.sendJson(ex, 200, fileJson(bucketAndName[0], bucketAndName[1], account));
	}

	private File file(String bucket, String name) {
		return new File(server.getDataDir(), "b2/" + bucket + "/" + name);
	}

	private JSONObject bucket(String name, String account) {
		return new JSONObject().put("bucketId", name).put("accountId", account).put("bucketName", name)
				.put("bucketType", "allPrivate");
	}

	private JSONObject fileJson(String bucket, String name, String account) throws IOException {
		File file = file(bucket, name);
		return new JSONObject().put("action", "upload").put("accountId", account).put("bucketId", bucket)
				.put("fileId", fileId(bucket, name, file.lastModified())).put("fileName", name)
				.put("contentLength", file.length()).put("contentSha1", sha1(file)).put("contentType", "application/octet-stream")
				.put("fileInfo", new JSONObject()).put("uploadTimestamp", file.lastModified());
	}

	private static String fileId(String bucket, String name, long uploaded) {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString((bucket + "/" + name).getBytes(StandardCharsets.UTF_8)) + "." + uploaded;
	}

	private static String[] bucketAndName(String fileId) {
		return new String(Base64.getUrlDecoder().decode(fileId.substring(0, fileId.indexOf('.'))),
				StandardCharsets.UTF_8).split("/", 2);
	}

	private static String sha1(File file) throws IOException {
		return DigestUtils.sha1Hex(Files.readAllBytes(file.toPath()));
	}

	private static List<String> names(File dir) {
		String[] names = dir.list();
		return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
	}

	private static void listNames(File dir, String prefix, List<String> out) {
		for (String name : names(dir)) {
			File f = new File(dir, name);
			if (f.isDirectory()) {
				listNames(f, prefix + name + "/", out);
			} else {
				out.add(prefix + name);
			}
		}
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		StubServer.sendJson(ex, status, new JSONObject().put("status", status).put("code", code).put("message", message));
	}
}
