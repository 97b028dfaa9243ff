/*
 * Mail folders are built once from the users JSON in the constructor and kept in memory, while
 * drive items and upload parts live as files under the data folder, so every item id is derived
 * from its path.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for Microsoft Graph v1.0 (context /graph; the program's graphUrl setting is <base>/graph/v1.0). Users and
 * their mail folders come from the users JSON ({"users":[{"id","mail","userPrincipalName","displayName","givenName",
 * "drives":[library...],"mailFolders":[{"displayName","childFolders":[...]}]}]}). A user's drives are the library
 * folders StubServer.library(mail, library) ("Documents" is the user's own OneDrive, "PB" the backup library); drive
 * and item ids are their paths under data/drives, base64url-encoded. Serves users (with the filter mail eq '...'),
 * drives, items by path, children, folder creation, simple and session uploads, content (302 to /graph/download/) and
 * delete (also as POST with X-HTTP-Method: DELETE), mailFolders and their delta queries; lists of users, children
 * and child folders come in pages.
 */
public class GraphStub implements HttpHandler {

	private static final Pattern MAIL_FILTER = Pattern.compile("mail eq '((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);
	private static final int PAGE = 1;
	private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	private final StubServer server;
	private final File drives;
	private final Map<String, JSONObject> mailFolders = new HashMap<>();
	private final Map<String, List<JSONObject>> childFolders = new HashMap<>();
	private final Map<String, String> rootFolders = new HashMap<>();
	private final Map<String, File> sessions = new ConcurrentHashMap<>();

	public GraphStub(StubServer server) {
		this.server = server;
		this.drives = new File(server.getDataDir(), "drives");
		for (JSONObject user : users()) {
			for (Object library : user.optJSONArray("drives") == null ? new JSONArray() : user.getJSONArray("drives"))
				server.library(user.getString("mail"), (String) library).mkdirs();
			String userId = user.getString("id");
			rootFolders.put(userId, addFolder(userId, null, "Top of Information Store", user.optJSONArray("mailFolders")));
		}
	}

	private String addFolder(String userId, String parentId, String name, JSONArray children) {
		String id = userId + "-mf" + mailFolders.size();
		List<JSONObject> kids = new ArrayList<>();
		mailFolders.put(id, new JSONObject().put("id", id).put("displayName", name).put("parentFolderId", parentId)
				.put("childFolderCount", children == null ? 0 : children.length()));
		childFolders.put(id, kids);
		for (int i = 0; children != null && i < children.length(); i++) {
			JSONObject child = children.getJSONObject(i);
			kids.add(mailFolders.get(addFolder(userId, id, child.getString("displayName"), child.optJSONArray("childFolders"))));
		}
		return id;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/graph".length());
			String method = ex.getRequestHeaders().containsKey("X-HTTP-Method") ? ex.getRequestHeaders().getFirst("X-HTTP-Method")
					: ex.getRequestMethod();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (path.startsWith("/upload/") && "PUT".equals(method)) {
				upload(ex, path.substring("/upload/".length()));
			} else if (path.startsWith("/download/") && item(path.substring("/download/".length())).isFile()) {
				StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(item(path.substring("/download/".length())).toPath()));
			} else if (!path.startsWith("/v1.0/")) {
				error(ex, 404, "itemNotFound");
			} else if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= "Bearer".length()) {
				error(ex, 401, "InvalidAuthenticationToken");
			} else if (path.startsWith("/v1.0/drives/")) {
				String rest = path.substring("/v1.0/drives/".length());
				int slash = rest.indexOf('/');
				drive(ex, method, item(rest.substring(0, slash)), rest.substring(slash));
			} else if (path.startsWith("/v1.0/users")) {
				users(ex, method, path.substring("/v1.0".length()));
			} else {
				error(ex, 404, "itemNotFound");
			}
		} catch (RuntimeException e) {
			error(ex, 400, "invalidRequest");
		}
	}

	private void users(HttpExchange ex, String method, String path) throws IOException {
		List<String> s = segments(path);
		if (s.size() == 1) {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String filter = query.get("$filter");
			Matcher m = MAIL_FILTER.matcher(filter == null ? "" : filter);
			// Only a filter of the form mail eq '...' is supported; Graph accepts many other
			// filter expressions, which here give 400.
			if (filter != null && !m.matches()) {
				error(ex, 400, "Request_UnsupportedQuery");
				return;
			}
			List<JSONObject> value = new ArrayList<>();
			for (JSONObject user : users())
				if (filter == null || user.optString("mail").equalsIgnoreCase(m.group(1).replace("''", "'")))
					value.add(userJson(user));
			sendPage(ex, value);
			return;
		}
		JSONObject user = user(s.get(1));
		if (user == null) {
			error(ex, 404, "Request_ResourceNotFound");
			return;
		}
		File own = server.library(user.getString("mail"), "Documents");
		String userId = user.getString("id");
		if (s.size() == 3 && s.get(2).equals("drive") && own.isDirectory()) {
			StubServer.sendJson(ex, 200, driveJson(own));
		} else if (s.size() > 3 && s.get(2).equals("drive") && own.isDirectory()) {
			drive(ex, method, own, path.substring(path.indexOf("/drive/") + "/drive".length()));
		} else if (s.size() == 3 && s.get(2).equals("drives")) {
			JSONArray value = new JSONArray();
			File[] libraries = server.library(user.getString("mail"), "").listFiles(File::isDirectory);
			for (File library : libraries == null ? new File[0] : libraries)
				value.put(driveJson(library));
			StubServer.sendJson(ex, 200, new JSONObject().put("value", value));
		} else if (s.size() == 4 && s.get(2).equals("mailFolders") && isDelta(s.get(3))) {
			List<JSONObject> all = new ArrayList<>();
			descendants(rootFolders.get(userId), all);
			sendDelta(ex, all);
		} else if (s.size() >= 4 && s.get(2).equals("mailFolders") && s.get(3).startsWith(userId + "-mf")
				&& mailFolders.containsKey(s.get(3))) {
			List<JSONObject> kids = childFolders.get(s.get(3));
			if (s.size() == 4)
				StubServer.sendJson(ex, 200, mailFolders.get(s.get(3)));
			else if (s.size() == 5 && s.get(4).equals("childFolders"))
				sendPage(ex, kids);
			else if (s.size() == 6 && s.get(4).equals("childFolders") && isDelta(s.get(5)))
				sendDelta(ex, kids);
			else
				error(ex, 404, "ErrorInvalidIdMalformed");
		} else {
			error(ex, 404, "itemNotFound");
		}
	}

	private static boolean isDelta(String segment) {
		return segment.equals("delta") || segment.equals("microsoft.graph.delta");
	}

	private void descendants(String folderId, List<JSONObject> into) {
		for (JSONObject child : childFolders.get(folderId)) {
			into.add(child);
			descendants(child.getString("id"), into);
		}
	}

	private void sendDelta(HttpExchange ex, List<JSONObject> folders) throws IOException {
		String self = server.getBaseUrl() + ex.getRequestURI().getPath();
		// Every delta call returns the full folder list and a fresh token, and a $deltatoken sent
		// back is ignored; Graph returns only the changes since that token.
		StubServer.sendJson(ex, 200, new JSONObject().put("value", folders).put("@odata.deltaLink",
				self + "?$deltatoken=" + UUID.randomUUID()));
	}

	/**
	 * Sends one page of a list: $top items (PAGE when not given) from the offset in $skiptoken, with an
	 * @odata.nextLink to the rest. Graph's own pages are larger; one item a page lets every list page.
	 */
	private void sendPage(HttpExchange ex, List<JSONObject> items) throws IOException {
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		int from = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
		int to = Math.min(items.size(), from + Integer.parseInt(query.getOrDefault("$top", String.valueOf(PAGE))));
		JSONObject page = new JSONObject().put("value", new JSONArray(items.subList(from, to)));
		StringBuilder next = new StringBuilder(server.getBaseUrl() + ex.getRequestURI().getPath() + "?$skiptoken=" + to);
		for (Map.Entry<String, String> option : query.entrySet())
			if (!option.getKey().equals("$skiptoken"))
				next.append('&').append(option.getKey()).append('=').append(URLEncoder.encode(option.getValue(), "UTF-8"));
		if (to < items.size())
			page.put("@odata.nextLink", next.toString());
		StubServer.sendJson(ex, 200, page);
	}

	private void drive(HttpExchange ex, String method, File library, String op) throws IOException {
		if (!library.isDirectory()) {
			error(ex, 404, "itemNotFound");
			return;
		}
		if (op.startsWith("/root:")) {
			String p = op.substring("/root:".length());
			String action = p.contains(":") ? p.substring(p.indexOf(':') + 1) : "";
			File file = new File(library, String.join("/", segments(p.contains(":") ? p.substring(0, p.indexOf(':')) : p)));
			if (!action.matches("|/content|/(microsoft\\.graph\\.)?createUploadSession"))
				error(ex, 400, "invalidRequest");
			else if (action.isEmpty() && "GET".equals(method) && file.exists())
				StubServer.sendJson(ex, 200, itemJson(file));
			else if (action.equals("/content") && "GET".equals(method) && file.isFile())
				redirect(ex, server.getBaseUrl() + "/graph/download/" + id(file));
			else if (action.equals("/content") && "PUT".equals(method) && !file.isDirectory())
				put(ex, file, StubServer.body(ex));
			else if (action.endsWith("createUploadSession") && "POST".equals(method))
				createUploadSession(ex, file);
			else
				error(ex, 404, "itemNotFound");
			return;
		}
		List<String> s = segments(op);
		File item = s.size() > 1 && s.get(0).equals("items") ? item(s.get(1)) : s.get(0).equals("root") ? library : null;
		boolean children = s.size() == (item == library ? 2 : 3) && s.get(s.size() - 1).equals("children");
		if (item == null || !item.exists() || !item.toPath().startsWith(library.toPath())) {
			error(ex, 404, "itemNotFound");
		} else if (children && "GET".equals(method) && item.isDirectory()) {
			List<JSONObject> value = new ArrayList<>();
			for (File child : sorted(item))
				value.add(itemJson(child));
			sendPage(ex, value);
		} else if (children && "POST".equals(method) && item.isDirectory()) {
			File folder = new File(item, new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).getString("name"));
			// Any @microsoft.graph.conflictBehavior in the body is ignored and an existing name
			// always gives 409, whereas Graph honours rename and replace.
			if (folder.exists()) {
				error(ex, 409, "nameAlreadyExists");
			} else {
				folder.mkdirs();
				StubServer.sendJson(ex, 201, itemJson(folder));
			}
		} else if (s.size() == 2 && item != library && "DELETE".equals(method)) {
			// Deletion here is permanent; Graph moves deleted OneDrive and SharePoint items to the
			// recycle bin.
			FileUtils.forceDelete(item);
			StubServer.send(ex, 204, null, null);
		} else {
			error(ex, 400, "invalidRequest");
		}
	}

	private void put(HttpExchange ex, File file, byte[] content) throws IOException {
		boolean existed = file.exists();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		StubServer.sendJson(ex, existed ? 200 : 201, itemJson(file));
	}

	private void createUploadSession(HttpExchange ex, File file) throws IOException {
		String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
		JSONObject item = body.trim().isEmpty() ? null : new JSONObject(body).optJSONObject("item");
		// Only fail is checked; with rename the upload still replaces the existing file, where
		// Graph would pick a new name.
		if (file.exists() && item != null && "fail".equals(item.optString("@microsoft.graph.conflictBehavior"))) {
			error(ex, 409, "nameAlreadyExists");
			return;
		}
		String sessionId = UUID.randomUUID().toString();
		// Sessions are never expired here, whatever expirationDateTime the replies state.
		sessions.put(sessionId, file);
		StubServer.sendJson(ex, 200, new JSONObject().put("uploadUrl", server.getBaseUrl() + "/graph/upload/" + sessionId)
				.put("expirationDateTime", Instant.now().plusSeconds(3600).toString()).put("nextExpectedRanges", new JSONArray().put("0-")));
	}

	private void upload(HttpExchange ex, String sessionId) throws IOException {
		File target = sessions.get(sessionId);
		File part = new File(server.getDataDir(), "uploads/" + sessionId);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		Matcher m = RANGE.matcher(range == null ? "" : range);
		byte[] content = StubServer.body(ex);
		if (target == null) {
			error(ex, 404, "itemNotFound");
			return;
		}
		if (!m.matches() || Long.parseLong(m.group(1)) != part.length()
				|| Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != content.length) {
			error(ex, 416, "invalidRange");
			return;
		}
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), content, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		if (part.length() < Long.parseLong(m.group(3))) {
			StubServer.sendJson(ex, 202, new JSONObject().put("expirationDateTime", Instant.now().plusSeconds(3600).toString())
					.put("nextExpectedRanges", new JSONArray().put(part.length() + "-")));
			return;
		}
		sessions.remove(sessionId);
		boolean existed = target.exists();
		target.getParentFile().mkdirs();
		Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		StubServer.sendJson(ex, existed ? 200 : 201, itemJson(target));
	}

	private List<JSONObject> users() {
		List<JSONObject> users = new ArrayList<>();
		JSONArray array = server.getUsers().optJSONArray("users");
		for (int i = 0; array != null && i < array.length(); i++)
			users.add(array.getJSONObject(i));
		return users;
	}

	private JSONObject user(String key) {
		for (JSONObject user : users())
			if (key.equalsIgnoreCase(user.getString("id")) || key.equalsIgnoreCase(user.optString("mail"))
					|| key.equalsIgnoreCase(user.optString("userPrincipalName")))
				return user;
		return null;
	}

	private static JSONObject userJson(JSONObject user) {
		return new JSONObject(user, "id", "mail", "userPrincipalName", "displayName", "givenName");
	}

	private JSONObject driveJson(File library) {
		return new JSONObject().put("id", id(library)).put("name", library.getName()).put("driveType", "business")
				.put("webUrl", server.getBaseUrl() + "/sharepoint/personal/" + library.getParentFile().getName() + "/" + library.getName());
	}

	private JSONObject itemJson(File file) {
		JSONObject item = new JSONObject().put("id", id(file)).put("name", file.getName()).put("size", FileUtils.sizeOf(file));
		if (file.isDirectory())
			return item.put("folder", new JSONObject().put("childCount", sorted(file).size()));
		// The MIME type is fixed here, while Graph reports one for the file.
		return item.put("file", new JSONObject().put("mimeType", "application/octet-stream"));
	}

	private static List<File> sorted(File folder) {
		File[] files = folder.listFiles();
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort(null);
		return list;
	}

	/** Drive and item ids: the path under data/drives, base64url-encoded, so that every id maps back to its file. */
	private String id(File file) {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(drives.toPath().relativize(file.toPath()).toString().getBytes(StandardCharsets.UTF_8));
	}

	private File item(String id) {
		String path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
		return segments(path).contains("..") ? new File(drives, "..invalid") : new File(drives, path);
	}

	private static List<String> segments(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/"))
			if (!segment.isEmpty())
				segments.add(segment);
		return segments;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		StubServer.send(ex, 302, null, null);
	}

	private static void error(HttpExchange ex, int status, String code) throws IOException {
		StubServer.sendJson(ex, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", code)));
	}

	/** Decodes an application/x-www-form-urlencoded string (a query or a form body). */
	static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}
}
