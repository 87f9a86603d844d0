package com.lorrenix.client.swing.view.login;

import static org.junit.Assert.assertEquals;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.stubs.login.SignInServer;
import com.lorrenix.stubs.login.StubCa;
import com.lorrenix.stubs.login.UserStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * The stand-in sign-in server of the test JVM, at the port loginserver.url names
 * (BootedApp.signInPort), with its accounts in a temporary folder.
 */
public final class SignIn {

	public static final String PASSWORD = "secret1";

	private static UserStore users;
	private static HttpServer server;

	private SignIn() {
	}

	/**
	 * Serves the accounts; does nothing while serving.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		if (users == null) {
			users = new UserStore(new File(Files.createTempDirectory("signin").toFile(), "users.json"));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), BootedApp.signInPort()), 0);
		new SignInServer(users, StubCa.load()).register(server);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static UserStore users() {
		return users;
	}

	/**
	 * Posts the register page's form, as a browser would, with the password PASSWORD.
	 */
	public static void register(String username) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BootedApp.signInPort()
				+ SignInServer.REGISTER_PATH).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("username=" + username + "&password=" + PASSWORD).getBytes("UTF-8"));
		}
		assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
	}
}
