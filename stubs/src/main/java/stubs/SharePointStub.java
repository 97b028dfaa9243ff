/*
 * Serves a few SharePoint REST folder and file calls from local folders; other calls, file
 * metadata reads among them, get 400.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for SharePoint Online REST on OneDrive for Business personal sites (a token's sharePointUrl is
 * <base>/sharepoint): folder and file calls under /personal/{account}/_api/web on the drive folders of
 * StubServer.library(account, library), the same folders the Graph stand-in serves. Server-relative paths are
 * /personal/{account}/{library}/{path}. A request without a bearer token gets 401.
 */
public class SharePointStub implements HttpHandler {

	private static final Pattern CALL = Pattern.compile(
			"/sharepoint/personal/[^/]+/_api/web/(GetFolderByServerRelativeUrl|GetFileByServerRelativeUrl|folders/add)\\('([^']*)'\\)(.*)");
	/**
	 * Only overwrite=true uploads match; overwrite=false falls through to 400, whereas SharePoint
	 * accepts it and refuses to replace an existing file.
	 */
	private static final Pattern FILE_ADD = Pattern.compile("/Files/add\\(url='([^']+)',overwrite=true\\)");
	private static final Pattern FILE = Pattern.compile("/Files\\('([^']+)'\\)");

	private final StubServer server;

	public SharePointStub(StubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = StubServer.body(exchange);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any Authorization value longer than Bearer passes; SharePoint Online validates the token
		// and answers 401 for invalid or expired ones.
		if (auth == null || auth.trim().length() <= "Bearer".length()) {
			StubServer.sendJson(exchange, 401, error("Unauthorized"));
			return;
		}
		Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
		File target = call.matches() ? file(call.group(2)) : null;
		if (target == null) {
			StubServer.sendJson(exchange, 400, error("Unsupported call"));
			return;
		}
		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
		if (override != null) {
			method = override;
		}
		String rest = call.group(3);
		Matcher fileAdd = FILE_ADD.matcher(rest);
		Matcher file = FILE.matcher(rest);
		if (call.group(1).equals("folders/add") && method.equals("POST")) {
			if (!target.getParentFile().isDirectory()) {
				StubServer.sendJson(exchange, 404, error("Parent folder not found"));
				return;
			}
			target.mkdir();
			StubServer.sendJson(exchange, 200, new JSONObject().put("d", folder(call.group(2), target)));
		} else if (call.group(1).equals("GetFileByServerRelativeUrl") && rest.equals("/$value") && method.equals("GET")) {
			if (target.isFile()) {
				StubServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(target.toPath()));
			} else {
				StubServer.sendJson(exchange, 404, error("File Not Found."));
			}
		} else if (!call.group(1).equals("GetFolderByServerRelativeUrl")) {
			StubServer.sendJson(exchange, 400, error("Unsupported call"));
		} else if (!target.isDirectory()) {
			StubServer.sendJson(exchange, 404, error("File Not Found."));
		} else if (fileAdd.matches() && method.equals("POST")) {
			File added = new File(target, fileAdd.group(1));
			Files.write(added.toPath(), body);
			StubServer.sendJson(exchange, 200, new JSONObject().put("d", new JSONObject().put("Name", added.getName())
					.put("ServerRelativeUrl", call.group(2) + "/" + added.getName()).put("Length", added.length())));
		} else if (file.matches() && method.equals("DELETE")) {
			boolean deleted = new File(target, file.group(1)).delete();
			StubServer.send(exchange, deleted ? 200 : 404, null, null);
		} else if (rest.equals("/itemcount") && method.equals("GET")) {
			StubServer.sendJson(exchange, 200, new JSONObject().put("d", new JSONObject().put("ItemCount", target.list().length)));
		} else if ((rest.isEmpty() || rest.equals("/")) && method.equals("GET")) {
			JSONObject folder = folder(call.group(2), target);
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.contains("$expand=Folders")) {
				JSONArray results = new JSONArray();
				for (File child : target.listFiles(File::isDirectory)) {
					results.put(folder(call.group(2) + "/" + child.getName(), child));
				}
				folder.put("Folders", new JSONObject().put("results", results));
			}
			StubServer.sendJson(exchange, 200, new JSONObject().put("d", folder));
		} else {
			StubServer.sendJson(exchange, 400, error("Unsupported call"));
		}
	}

	/** The file or folder of a server-relative path /personal/{account}/{library}/{path}, or null for other paths. */
	private File file(String serverRelativeUrl) {
		String[] parts = serverRelativeUrl.replaceAll("/+", "/").split("/", 5);
		if (parts.length < 4 || !parts[0].isEmpty() || !parts[1].equals("personal") || serverRelativeUrl.contains("..")) {
			return null;
		}
		File library = server.library(parts[2].toLowerCase(), parts[3]);
		return parts.length == 5 ? new File(library, parts[4]) : library;
	}

	private JSONObject folder(String serverRelativeUrl, File folder) {
		String[] site = serverRelativeUrl.split("/");
		String filesUri = server.getBaseUrl() + "/sharepoint/personal/" + site[2]
				+ "/_api/web/GetFolderByServerRelativeUrl('" + serverRelativeUrl + "')/Files";
		return new JSONObject().put("Name", folder.getName()).put("ServerRelativeUrl", serverRelativeUrl)
				.put("ItemCount", folder.list().length)
				.put("Files", new JSONObject().put("__deferred", new JSONObject().put("uri", filesUri)));
	}

	private static JSONObject error(String message) {
		// SharePoint's verbose errors also carry code and lang fields; this body holds only the
		// message value.
		return new JSONObject().put("error", new JSONObject().put("message", new JSONObject().put("value", message)));
	}
}
