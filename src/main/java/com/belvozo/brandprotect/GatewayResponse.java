package com.belvozo.brandprotect;

import java.util.Map;

/**
 * The result of a handler. The Lambda runtime serialises it to JSON, and API Gateway's proxy
 * integration reads statusCode, headers and body from it.
 */
public class GatewayResponse {
	private final String body;
	private final Map<String, String> headers;
	private final int statusCode;

	public GatewayResponse(final String body, final Map<String, String> headers, final int statusCode) {
		this.body = body;
		this.headers = headers;
		this.statusCode = statusCode;
	}

	public String getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
