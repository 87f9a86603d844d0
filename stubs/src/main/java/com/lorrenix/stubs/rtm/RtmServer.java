/*
 * Stand-in only, not part of the product: a small replacement of the Remember The Milk Atom feed
 * (https://www.rememberthemilk.com/atom/<user>), for development and tests. The client's RTM import
 * (RTMDialog, HttpClientUtil, RTMImporter) reads it once -Djdk.net.hosts.file points the host here.
 */
package com.lorrenix.stubs.rtm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrenix.stubs.Http;
import com.lorrenix.stubs.Resources;
import com.lorrenix.stubs.login.StubCa;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * An HTTPS server on 127.0.0.1 answering GET {@value #ATOM_PATH}&lt;username&gt; from a data file
 * of users (JSON, read at each request; the classpath resource {@value #RESOURCE} unless a file is
 * given):
 * <pre>
 * { "&lt;username&gt;": { "password": "...", "tasks": [ { "name": "...", "list": "...",
 *     "tags": ["...", ...], "priority": "1" | "2" | "3", "due": "Fri 15 Jan 27 at 9:30am" | "Fri 15 Jan 27",
 *     "location": "...", "url": "http://...", "notes": ["...", ...] }, ... ] }, ... }
 * </pre>
 * Every task field but name may be left out; the feed then says "none" ("never" for due).
 * <ul>
 * <li>an unknown user: status 404 and a small XHTML page (root element html), which the client
 * takes for "user not registered";</li>
 * <li>Basic credentials missing, of another user or with a wrong password: status 401
 * (realm {@value #REALM}) and a plain text body, which the client takes for a wrong password;</li>
 * <li>else: status 200 and the user's tasks as an Atom feed, one entry per task: a
 * &lt;title type="html"&gt; and then a &lt;content type="xhtml"&gt; holding one
 * &lt;div xmlns="http://www.w3.org/1999/xhtml"&gt; with the spans rtm_due_value,
 * rtm_priority_value, rtm_time_estimate_value, rtm_tags_value (comma separated),
 * rtm_location_value, rtm_list_value, rtm_url_value (an &lt;a href&gt; whose text is the URL) and
 * one rtm_note_content div per note. The content element has no other child, as RTMImporter
 * needs.</li>
 * </ul>
 * The TLS key and certificate (CN and subjectAltName DNS:{@value #HOST}) are made at start-up and
 * signed by the stand-in CA, which the signed-in client trusts (SecurityInitializer's
 * /truststore.ts).
 */
public class RtmServer {
	private static final Logger log = Logger.getLogger(RtmServer.class.getName());

	public static final String HOST = "www.rememberthemilk.com";
	public static final String ATOM_PATH = "/atom/";
	public static final String REALM = "RememberTheMilk Atom Feed";
	public static final String RESOURCE = "/rtm-users.json";

	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final String NONE = "none";
	private static final String NEVER = "never";

	private final HttpsServer server;
	private final File usersFile;
	private final Gson gson = new Gson();

	/** One user of the data file. */
	private static class User {
		String password;
		List<Task> tasks;
	}

	/** One task of a user. */
	private static class Task {
		String name;
		String list;
		List<String> tags;
		String priority;
		String due;
		String location;
		String url;
		List<String> notes;
	}

	/**
	 * Makes the TLS key and certificate and binds to 127.0.0.1 at the port (0: any free port);
	 * call start() to serve.
	 *
	 * @param usersFile the data file, or null for the classpath resource {@value #RESOURCE}
	 */
	public RtmServer(int port, StubCa ca, File usersFile) throws IOException, GeneralSecurityException {
		this.usersFile = usersFile;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(ca)));
		server.createContext(ATOM_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (!"GET".equals(exchange.getRequestMethod())) {
						Http.send(exchange, HttpURLConnection.HTTP_BAD_METHOD, TEXT, "GET only\n");
					} else {
						answer(exchange);
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "Failure on " + exchange.getRequestURI(), e);
					Http.send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, TEXT, "Server error: " + e + "\n");
				} finally {
					exchange.close();
				}
			}
		});
	}

	private static SSLContext sslContext(StubCa ca) throws IOException, GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X509Certificate cert = ca.issueServerCertificate(keyPair, HOST);
		char[] password = "rtm".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, null);
		keyStore.setKeyEntry(HOST, keyPair.getPrivate(), password, new Certificate[] { cert, ca.getCertificate() });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String username = exchange.getRequestURI().getPath().substring(ATOM_PATH.length());
		if (username.endsWith("/")) {
			username = username.substring(0, username.length() - 1);
		}
		User user = readUsers().get(username);
		if (user == null) {
			log.info("RTM feed: unknown user " + username);
			Http.send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html; charset=UTF-8",
					"<html><head><title>Remember The Milk</title></head><body><p>There is no user called "
							+ Http.escape(username) + ".</p></body></html>\n");
			return;
		}
		String credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
		if (credentials == null || !credentials.equals(username + ":" + user.password)) {
			log.info("RTM feed: wrong or missing credentials for " + username);
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
			Http.send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, TEXT, "Authorization failed: wrong user name or password.\n");
			return;
		}
		log.info("RTM feed: " + (user.tasks == null ? 0 : user.tasks.size()) + " tasks of " + username);
		Http.send(exchange, HttpURLConnection.HTTP_OK, "application/atom+xml; charset=UTF-8", feed(username, user));
	}

	/**
	 * "user:password" of a Basic Authorization header, or null.
	 */
	private static String basicCredentials(String authorization) throws IOException {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		return new String(Base64.decodeBase64(authorization.substring(6).trim().getBytes("US-ASCII")), Http.CHARSET);
	}

	private Map<String, User> readUsers() throws IOException {
		Reader in = new InputStreamReader(usersFile == null
				? new ByteArrayInputStream(Resources.read(RESOURCE)) : new FileInputStream(usersFile), Http.CHARSET);
		try {
			Map<String, User> users = gson.fromJson(in, new TypeToken<TreeMap<String, User>>() {
			}.getType());
			return users == null ? new TreeMap<String, User>() : users;
		} finally {
			in.close();
		}
	}

	private static String feed(String username, User user) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String updated = utc.format(new Date());
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		xml.append("<title>").append(Http.escape(username)).append("'s tasks</title>\n");
		xml.append("<id>https://").append(HOST).append(ATOM_PATH).append(Http.escape(username)).append("</id>\n");
		xml.append("<updated>").append(updated).append("</updated>\n");
		int number = 0;
		if (user.tasks != null) {
			for (Task task : user.tasks) {
				number++;
				xml.append("<entry>\n");
				xml.append("<title type=\"html\">").append(Http.escape(task.name)).append("</title>\n");
				xml.append("<id>https://").append(HOST).append(ATOM_PATH).append(Http.escape(username)).append("/task/")
						.append(number).append("</id>\n");
				xml.append("<updated>").append(updated).append("</updated>\n");
				xml.append("<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">\n");
				field(xml, "Due", "rtm_due_value", text(task.due, NEVER));
				field(xml, "Priority", "rtm_priority_value", text(task.priority, NONE));
				field(xml, "Time estimate", "rtm_time_estimate_value", NONE);
				field(xml, "Tags", "rtm_tags_value", task.tags == null || task.tags.isEmpty() ? NONE
						: Http.escape(join(task.tags)));
				field(xml, "Location", "rtm_location_value", text(task.location, NONE));
				field(xml, "List", "rtm_list_value", text(task.list, NONE));
				field(xml, "URL", "rtm_url_value", task.url == null ? NONE : "<a href=\"" + Http.escape(task.url)
						+ "\">" + Http.escape(task.url) + "</a>");
				if (task.notes != null && !task.notes.isEmpty()) {
					xml.append("<div class=\"rtm_notes\">\n");
					for (String note : task.notes) {
						xml.append("<div class=\"rtm_note\"><div class=\"rtm_note_content\">").append(Http.escape(note))
								.append("</div></div>\n");
					}
					xml.append("</div>\n");
				}
				xml.append("</div></content>\n");
				xml.append("</entry>\n");
			}
		}
		xml.append("</feed>\n");
		return xml.toString();
	}

	private static void field(StringBuilder xml, String title, String valueClass, String valueMarkup) {
		xml.append("<div class=\"rtm_field\"><span class=\"rtm_field_title\">").append(title)
				.append(":</span> <span class=\"").append(valueClass).append("\">").append(valueMarkup)
				.append("</span></div>\n");
	}

	private static String text(String value, String none) {
		return value == null || value.length() == 0 ? none : Http.escape(value);
	}

	private static String join(List<String> values) {
		StringBuilder joined = new StringBuilder();
		for (String value : values) {
			if (joined.length() > 0) {
				joined.append(", ");
			}
			joined.append(value);
		}
		return joined.toString();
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
}
