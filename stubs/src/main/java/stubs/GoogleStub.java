/*
 * Issued tokens and open upload sessions are held only in memory, while drive files persist on
 * disk under the data folder.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the Google token endpoint (POST oauth2/v4/token: a refresh-token grant, which stands for the user
 * who granted that refresh token, or a service account's JWT grant, which acts for its "sub") and the Google Drive
 * v3 calls GoogleDriveUtil makes: files list by a name query, resumable create (the client sends it to
 * /upload/drive/v3/files at the host root, whatever the root URL's path), get alt=media (under download/) and
 * delete. Every grant returns a new random access token bound to that account. An account's drive is the folder
 * data/gdrive/<account>, one folder per file id holding the file under its name (both URL-encoded).
 */
public class GoogleStub implements HttpHandler {

	private static final Pattern NAME_QUERY = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
	private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+)");

	private final StubServer server;
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	private static class Upload {
		File drive;
		String name;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public GoogleStub(StubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/google", "")
				.replaceFirst("^/download/drive/", "/drive/");
		Map<String, String> query = GraphStub.form(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();
		if (path.equals("/oauth2/v4/token") && method.equals("POST")) {
			token(ex, GraphStub.form(new String(body(ex), StandardCharsets.UTF_8)));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String account = auth == null ? null : accounts.get(auth.replaceFirst("^Bearer ", ""));
		if (account == null) {
			error(ex, 401, "Invalid Credentials");
			return;
		}
		File drive = new File(server.getDataDir(), "gdrive/" + enc(account));
		if (path.equals("/drive/v3/files") && method.equals("GET")) {
			// Only the first name = '...' clause of q counts, and all files come in one reply
			// without nextPageToken, whereas Drive applies its whole query language and pages its
			// results.
			Matcher m = NAME_QUERY.matcher(query.getOrDefault("q", ""));
			String name = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
			JSONArray files = new JSONArray();
			File[] ids = drive.listFiles();
			for (File dir : ids == null ? new File[0] : ids) {
				File file = content(dir);
				if (file != null && (name == null || name.equals(dec(file.getName())))) {
					files.put(meta(dir.getName(), dec(file.getName())));
				}
			}
			StubServer.sendJson(ex, 200, new JSONObject().put("kind", "drive#fileList").put("files", files));
		} else if (path.startsWith("/drive/v3/files/") && (method.equals("GET") || method.equals("DELETE"))) {
			File dir = new File(drive, path.substring("/drive/v3/files/".length()));
			File file = content(dir);
			if (file == null) {
				error(ex, 404, "File not found: " + dir.getName());
			} else if (method.equals("DELETE")) {
				FileUtils.deleteDirectory(dir);
				StubServer.send(ex, 204, null, null);
			} else if ("media".equals(query.get("alt"))) {
				StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			} else {
				// Drive returns metadata for a get without alt=media; this stub refuses it.
				error(ex, 400, "only alt=media is served");
			}
		} else if (path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
			if (method.equals("POST")) {
				Upload upload = new Upload();
				upload.drive = drive;
				upload.name = new JSONObject(new String(body(ex), StandardCharsets.UTF_8)).optString("name", "Untitled");
				String id = UUID.randomUUID().toString().replace("-", "");
				uploads.put(id, upload);
				ex.getResponseHeaders().set("Location",
						server.getBaseUrl() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
				StubServer.send(ex, 200, null, null);
			} else {
				chunk(ex, uploads.get(query.getOrDefault("upload_id", "")));
			}
		} else {
			error(ex, 404, "Not found: " + method + " " + path);
		}
	}

	/**
	 * Google checks the client credentials, the refresh token and the assertion's signature; this
	 * stub only requires a non-empty client id and secret, takes the refresh token itself as the
	 * account, and reads the JWT claims unverified.
	 */
	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		String account = null;
		if ("refresh_token".equals(form.get("grant_type")) && !isEmpty(form.get("client_id"))
				&& !isEmpty(form.get("client_secret"))) {
			account = form.get("refresh_token");
		} else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))
				&& form.getOrDefault("assertion", "").split("\\.").length == 3) {
			JSONObject claims = new JSONObject(new String(
					Base64.getUrlDecoder().decode(form.get("assertion").split("\\.")[1]), StandardCharsets.UTF_8));
			account = claims.optString("sub", claims.optString("iss"));
		}
		if (isEmpty(account)) {
			StubServer.sendJson(ex, 400, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		// Tokens here never expire, although the reply says 3600 seconds as Google's does.
		accounts.put(accessToken, account);
		StubServer.sendJson(ex, 200,
				new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600));
	}

	private void chunk(HttpExchange ex, Upload upload) throws IOException {
		Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
		if (upload == null || !range.matches()
				|| (range.group(1) != null && Long.parseLong(range.group(1)) != upload.data.size())) {
			error(ex, 400, "bad upload session or range");
			return;
		}
		upload.data.write(body(ex));
		if (upload.data.size() < Long.parseLong(range.group(2))) {
			ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
			StubServer.send(ex, 308, null, null);
			return;
		}
		uploads.values().remove(upload);
		String id = UUID.randomUUID().toString().replace("-", "");
		File dir = new File(upload.drive, id);
		dir.mkdirs();
		Files.write(new File(dir, enc(upload.name)).toPath(), upload.data.toByteArray());
		StubServer.sendJson(ex, 200, meta(id, upload.name));
	}

	private static JSONObject meta(String id, String name) {
		return new JSONObject().put("kind", "drive#file").put("id", id).put("name", name).put("mimeType",
				"application/octet-stream");
	}

	private static File content(File dir) {
		File[] files = dir.listFiles();
		return files == null || files.length != 1 ? null : files[0];
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		byte[] body = StubServer.body(ex);
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			return IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(body)));
		}
		return body;
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		StubServer.sendJson(ex, status,
				new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String dec(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}
}
