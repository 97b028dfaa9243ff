/*
 * Adds the token fixed at construction as a bearer Authorization header on each request passed in.
 * getInstance builds a new instance on each call, and because the field is final, a refreshed
 * token needs a fresh instance.
 */
package com.pg.controller;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

/**
 * Graph SDK authentication provider that sends one fixed bearer token.
 */
public class Graph implements IAuthenticationProvider {

	private final String accessToken;

	private Graph(String accessToken) {
		this.accessToken = accessToken;
	}

	public static Graph getInstance(String accessToken) {
		return new Graph(accessToken);
	}

	@Override
	public void authenticateRequest(IHttpRequest request) {
		request.addHeader("Authorization", "Bearer " + accessToken);
	}
}
