/*
 * Stand-in only, not part of the product: a small replacement of the LorreNix feedback page, for
 * development and tests. It receives what the client's FeedbackDialog posts to
 * http://feedback.example/feedback.php (the host pointed here by -Djdk.net.hosts.file).
 */
package com.lorrenix.stubs.feedback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrenix.stubs.Http;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 with one page, {@value #PATH}: a POST of the form fields
 * {@value #FIELD_EMAIL}, {@value #FIELD_TYPE} and {@value #FIELD_MESSAGE} is appended to the
 * feedback file as one JSON object per line (received: UTC time, then the three fields as
 * posted; a missing field is null) and answered "OK" with status 200, which FeedbackDialog reads
 * to its end as success.
 */
public class FeedbackServer {
	private static final Logger log = Logger.getLogger(FeedbackServer.class.getName());

	public static final String PATH = "/feedback.php";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_MESSAGE = "message";

	private static final String TEXT = "text/plain; charset=UTF-8";

	private final HttpServer server;
	private final File file;
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/**
	 * Binds to 127.0.0.1 at the port (0: any free port); call start() to serve.
	 */
	public FeedbackServer(int port, File file) throws IOException {
		this.file = file;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (!PATH.equals(exchange.getRequestURI().getPath())) {
						Http.send(exchange, HttpURLConnection.HTTP_NOT_FOUND, TEXT, "Not found\n");
					} else if (!"POST".equals(exchange.getRequestMethod())) {
						Http.send(exchange, HttpURLConnection.HTTP_BAD_METHOD, TEXT, "POST only\n");
					} else {
						store(Http.readForm(exchange));
						Http.send(exchange, HttpURLConnection.HTTP_OK, TEXT, "OK\n");
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "Failure on " + PATH, e);
					Http.send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, TEXT, "Server error: " + e + "\n");
				} finally {
					exchange.close();
				}
			}
		});
	}

	private synchronized void store(Map<String, String> form) throws IOException {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, String> record = new LinkedHashMap<String, String>();
		record.put("received", utc.format(new Date()));
		record.put(FIELD_EMAIL, form.get(FIELD_EMAIL));
		record.put(FIELD_TYPE, form.get(FIELD_TYPE));
		record.put(FIELD_MESSAGE, form.get(FIELD_MESSAGE));
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file, true), Http.CHARSET);
		try {
			out.write(gson.toJson(record) + "\n");
		} finally {
			out.close();
		}
		log.info("Feedback (" + form.get(FIELD_TYPE) + ") from " + form.get(FIELD_EMAIL) + " stored in " + file);
	}

	public void start() {
		server.start();
	}

	/**
	 * Stops serving at once and frees the port.
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * The port bound, also when 0 was asked for.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The file the feedback is appended to.
	 */
	public File getFile() {
		return file;
	}
}
