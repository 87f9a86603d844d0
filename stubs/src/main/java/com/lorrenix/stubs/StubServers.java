/*
 * Stand-in only, not part of the product: starts the stand-in servers that replace the LorreNix
 * web services during development and tests (the sign-in server, SignInServer; the update server,
 * UpdateServer; the feedback page, FeedbackServer; the Remember The Milk feed, RtmServer).
 */
package com.lorrenix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import com.lorrenix.stubs.feedback.FeedbackServer;
import com.lorrenix.stubs.login.SignInServer;
import com.lorrenix.stubs.login.StubCa;
import com.lorrenix.stubs.login.UserStore;
import com.lorrenix.stubs.rtm.RtmServer;
import com.lorrenix.stubs.sync.SyncServer;
import com.lorrenix.stubs.update.UpdateServer;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server on 127.0.0.1 carrying the stand-in pages, matching tgt.properties:
 * loginserver.url http://127.0.0.1:8089/login, loginserver.register .../register,
 * loginserver.activate .../activate.
 * <p>
 * Arguments: [port [data folder]]; otherwise the system properties {@value #PORT_PROPERTY} and
 * {@value #DATA_PROPERTY}; otherwise port {@value #DEFAULT_PORT} and the folder .lorrenix-stubs in
 * the user's home. The accounts live in {@value #USERS_FILE} in the data folder.
 * <p>
 * The same server carries the update pages under http://127.0.0.1:8089/update/ (tgt.properties
 * version.url, version.changes.url, upgrade.files.url, upgrade.download.url). Beside it, on
 * 127.0.0.1 too, listen the feedback page (HTTP, port {@value #DEFAULT_FEEDBACK_PORT}) and the
 * Remember The Milk feed (HTTPS, port {@value #DEFAULT_RTM_PORT}): the ports of the client's fixed
 * URLs, whose host names the client's JVM setting -Djdk.net.hosts.file=stubs/hosts points here. The
 * feedback received is appended to {@value #FEEDBACK_FILE} in the data folder. System properties:
 * {@value #FEEDBACK_PORT_PROPERTY} and {@value #RTM_PORT_PROPERTY} (0: any free port),
 * {@value #UPDATE_PROPERTY} (the folder of the newer version, else the shipped example),
 * {@value #UPDATE_BASE_PROPERTY} (the install folder that version is built on, see UpdateServer) and
 * {@value #RTM_USERS_PROPERTY} (the RTM users file, else the shipped one).
 */
public class StubServers {

	public static final int DEFAULT_PORT = 8089;
	public static final String PORT_PROPERTY = "lorrenix.stubs.port";
	public static final String DATA_PROPERTY = "lorrenix.stubs.data";
	public static final String USERS_FILE = "signin-users.json";
	public static final int DEFAULT_FEEDBACK_PORT = 80;
	public static final int DEFAULT_RTM_PORT = 443;
	public static final String FEEDBACK_PORT_PROPERTY = "lorrenix.stubs.feedback.port";
	public static final String RTM_PORT_PROPERTY = "lorrenix.stubs.rtm.port";
	public static final String UPDATE_PROPERTY = "lorrenix.stubs.update";
	public static final String UPDATE_BASE_PROPERTY = "lorrenix.stubs.update.base";
	public static final String RTM_USERS_PROPERTY = "lorrenix.stubs.rtm.users";
	public static final String FEEDBACK_FILE = "feedback.jsonl";

	private final HttpServer server;
	private final UserStore users;
	private final UpdateServer update;
	private final FeedbackServer feedback;
	private final RtmServer rtm;
	private final SyncServer sync;

	/**
	 * Binds to 127.0.0.1 at the port (0: any free port) and reads the accounts; call start() to serve.
	 */
	public StubServers(int port, File dataFolder) throws IOException, GeneralSecurityException {
		users = new UserStore(new File(dataFolder, USERS_FILE));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		StubCa ca = StubCa.load();
		new SignInServer(users, ca).register(server);
		String updateFolder = System.getProperty(UPDATE_PROPERTY, "");
		String updateBase = System.getProperty(UPDATE_BASE_PROPERTY, "");
		File base = updateBase.length() == 0 ? null : new File(updateBase);
		update = updateFolder.length() == 0 ? UpdateServer.shipped(base) : new UpdateServer(new File(updateFolder), base);
		update.register(server);
		String rtmUsers = System.getProperty(RTM_USERS_PROPERTY, "");
		FeedbackServer feedbackServer = null;
		try {
			feedbackServer = new FeedbackServer(Integer.getInteger(FEEDBACK_PORT_PROPERTY, DEFAULT_FEEDBACK_PORT).intValue(),
					new File(dataFolder, FEEDBACK_FILE));
			rtm = new RtmServer(Integer.getInteger(RTM_PORT_PROPERTY, DEFAULT_RTM_PORT).intValue(), ca,
					rtmUsers.length() == 0 ? null : new File(rtmUsers));
		} catch (Exception e) {
			// Frees the ports bound so far.
			server.stop(0);
			if (feedbackServer != null) {
				feedbackServer.stop();
			}
			throw e;
		}
		feedback = feedbackServer;
		sync = new SyncServer(System.getProperty(SyncServer.URL_PROPERTY, SyncServer.DEFAULT_URL), users, dataFolder);
	}

	public void start() throws IOException {
		server.start();
		feedback.start();
		rtm.start();
		sync.start();
	}

	/**
	 * Stops serving at once and frees the port.
	 */
	public void stop() {
		server.stop(0);
		feedback.stop();
		rtm.stop();
		sync.stop();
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

	/**
	 * The stand-in sync server (broker and relay) at {@value SyncServer#URL_PROPERTY}, by default
	 * {@value SyncServer#DEFAULT_URL}.
	 */
	public SyncServer getSync() {
		return sync;
	}

	/**
	 * The update server on the main port; its folders say what it serves.
	 */
	public UpdateServer getUpdate() {
		return update;
	}

	/**
	 * The feedback page's port, also when 0 was asked for.
	 */
	public int getFeedbackPort() {
		return feedback.getPort();
	}

	/**
	 * The file the feedback received is appended to.
	 */
	public File getFeedbackFile() {
		return feedback.getFile();
	}

	/**
	 * The RTM feed's port, also when 0 was asked for.
	 */
	public int getRtmPort() {
		return rtm.getPort();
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
		System.out.println("Update server on http://127.0.0.1:" + servers.getPort() + UpdateServer.PATH + ", newer version from "
				+ servers.getUpdate().getFolder().getAbsolutePath() + (servers.getUpdate().getBase() == null
						? " alone (no base install folder)" : " on " + servers.getUpdate().getBase().getAbsolutePath()));
		System.out.println("Feedback page on http://127.0.0.1:" + servers.getFeedbackPort() + FeedbackServer.PATH
				+ ", stored in " + servers.getFeedbackFile().getAbsolutePath());
		System.out.println("Remember The Milk feed on https://127.0.0.1:" + servers.getRtmPort() + RtmServer.ATOM_PATH
				+ "<user> (certificate for " + RtmServer.HOST + ")");
	}
}
