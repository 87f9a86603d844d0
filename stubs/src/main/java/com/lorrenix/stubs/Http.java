/*
 * Stand-in only, not part of the product: small HTTP helpers shared by the stand-in servers
 * (com.lorrenix.stubs) that replace the LorreNix web services during development and tests.
 */
package com.lorrenix.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Reads url-encoded form bodies and writes text answers for com.sun.net.httpserver exchanges.
 */
public final class Http {

	public static final String CHARSET = "UTF-8";

	private Http() {
	}

	/**
	 * Reads the request body as an application/x-www-form-urlencoded form in UTF-8. A field given
	 * more than once keeps its last value; a field without '=' has the empty value.
	 */
	public static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = new String(Resources.read(exchange.getRequestBody()), CHARSET);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, CHARSET), URLDecoder.decode(value, CHARSET));
		}
		return form;
	}

	/**
	 * Sends the whole answer and closes the exchange. The body is encoded in UTF-8.
	 */
	public static void send(HttpExchange exchange, int status, String contentType, String body)
			throws IOException {
		send(exchange, status, contentType, body.getBytes(CHARSET));
	}

	/**
	 * Sends the bytes as the whole answer and closes the exchange.
	 */
	public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/**
	 * Sends a minimal HTML page with the given title and body markup.
	 */
	public static void sendPage(HttpExchange exchange, int status, String title, String bodyHtml)
			throws IOException {
		send(exchange, status, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>"
				+ escape(title) + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n" + bodyHtml
				+ "\n</body></html>\n");
	}

	/**
	 * Escapes text for use in HTML element content and attribute values.
	 */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
