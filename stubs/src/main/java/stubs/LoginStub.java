package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the Microsoft identity platform token endpoint (context /login; the program's loginUrl setting is
 * <base>/login/): POST /login/{tenant}/oauth2/v2.0/token with a form grant_type=refresh_token, client_id and
 * refresh_token answers a new random access_token and refresh_token.
 */
public class LoginStub implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = GraphStub.form(new String(StubServer.body(ex), StandardCharsets.UTF_8));
		if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/oauth2/v2.0/token")) {
			StubServer.sendJson(ex, 404, new JSONObject().put("error", "not_found"));
		} else if (!"refresh_token".equals(form.get("grant_type")) || isEmpty(form.get("client_id"))
				|| isEmpty(form.get("refresh_token"))) {
			StubServer.sendJson(ex, 400, new JSONObject().put("error", "invalid_grant")
					.put("error_description", "grant_type=refresh_token with client_id and refresh_token expected"));
		} else {
			StubServer.sendJson(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3599)
					.put("scope", "https://graph.microsoft.com/.default").put("access_token", UUID.randomUUID().toString())
					.put("refresh_token", UUID.randomUUID().toString()));
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
