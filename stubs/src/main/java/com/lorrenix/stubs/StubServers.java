/*
 * Stand-in only, not part of the product: starts the stand-in servers that replace the LorreNix
 * web services during development and tests (now the sign-in server, SignInServer).
 */
package com.lorrenix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import com.lorrenix.stubs.login.SignInServer;
import com.lorrenix.stubs.login.StubCa;
import com.lorrenix.stubs.login.UserStore;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server on 127.0.0.1 carrying the stand-in pages, matching tgt.properties:
 * loginserver.url http://127.0.0.1:8089/login, loginserver.register .../register,
 * loginserver.activate .../activate.
 * <p>
 * Arguments: [port [data folder]]; otherwise the system properties {@value #PORT_PROPERTY} and
 * {@value #DATA_PROPERTY}; otherwise port {@value #DEFAULT_PORT} and the folder .lorrenix-stubs in
 * the user's home. The accounts live in {@value #USERS_FILE} in the data folder.
 */
public class StubServers {

	public static final int DEFAULT_PORT = 8089;
	public static final String PORT_PROPERTY = "lorrenix.stubs.port";
	public static final String DATA_PROPERTY = "lorrenix.stubs.data";
	public static final String USERS_FILE = "signin-users.json";

	private final HttpServer server;
	private final UserStore users;

	/**
	 * Binds to 127.0.0.1 at the port (0: any free port) and reads the accounts; call start() to serve.
	 */
	public StubServers(int port, File dataFolder) throws IOException, GeneralSecurityException {
		users = new UserStore(new File(dataFolder, USERS_FILE));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		new SignInServer(users, StubCa.load()).register(server);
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
	 * The sign-in server's accounts; tests set the paid flag through UserStore.setPaid.
	 */
	public UserStore getUsers() {
		return users;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0]
				: System.getProperty(PORT_PROPERTY, String.valueOf(DEFAULT_PORT)));
		File dataFolder = new File(args.length > 1 ? args[1]
				: System.getProperty(DATA_PROPERTY, new File(System.getProperty("user.home"), ".lorrenix-stubs").getPath()));
		StubServers servers = new StubServers(port, dataFolder);
		servers.start();
		System.out.println("Stand-in sign-in server on http://127.0.0.1:" + servers.getPort()
				+ SignInServer.LOGIN_PATH + " (register: " + SignInServer.REGISTER_PATH + ", activate: "
				+ SignInServer.ACTIVATE_PATH + "), accounts in " + servers.getUsers().getFile().getAbsolutePath());
	}
}
