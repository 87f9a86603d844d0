/*
 * Runs two client processes of one paid account against sign-in and sync servers in this JVM and
 * checks that edits on one reach the other, that concurrent edits merge, that a snapshot request
 * gets the full state, and that losing paid status stops sending. Each client is driven by text
 * commands on its stdin with one answer line read back from stdout, and waitFor polls their status
 * until a condition holds or 90 seconds pass. Setup logs both in and waits until they are in step;
 * method order matters because the inactive-status case leaves client A stopped. Some cases
 * instead boot the app in this JVM and drive MergeHandler, the engine or login directly.
 */
package com.lorrenix.client.swing.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.login.SignIn;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.SyncPersister;
import com.lorrenix.core.sync.SyncTransactionState;
import com.lorrenix.core.sync.message.JsonTransformer;
import com.lorrenix.core.sync.message.Message;
import com.lorrenix.core.sync.message.SyncUtil;
import com.lorrenix.core.util.Encryption;
import com.lorrenix.stubs.login.SignInServer;
import com.lorrenix.stubs.login.StubCa;
import com.lorrenix.stubs.login.UserStore;
import com.lorrenix.stubs.sync.SyncRelay;
import com.lorrenix.stubs.sync.SyncServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sync between two clients of one paid user, each a SyncClientProcess with its own store folder
 * and database, through the stand-in sign-in and sync servers of this JVM. Both log in online
 * first and are in step before each case. The inactive status stops client A for good, so that
 * case runs after the others (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncEngineTest {

	private static final String USER = "sue";
	private static final String PASSWORD = "secret1";

	private static File dir;
	private static UserStore users;
	private static HttpServer signIn;
	private static SyncServer sync;
	private static Client a;
	private static Client b;

	@BeforeClass
	public static void startServersAndClients() throws Exception {
		// The test folder sits beside the app's store folder and holds the user file, the sync
		// server's data and each client's store and log.
		dir = Files.createTempDirectory(BootedApp.store().getParentFile().toPath(), "sync-test").toFile();
		users = new UserStore(new File(dir, "users.json"));
		users.create(USER, Encryption.encryptToBytes(PASSWORD));
		// The inactive-status case clears this flag later to make the server report sync as
		// inactive.
		users.setPaid(USER, true);
		// Port 0 lets the system pick a free port; Client reads the real one back to build the
		// clients' addresses.
		signIn = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		new SignInServer(users, StubCa.load()).register(signIn);
		signIn.start();
		// The clients and the snapshot case take this server's address from getUrl.
		sync = new SyncServer("tcp://127.0.0.1:0", users, dir);
		sync.start();
		a = new Client("a");
		b = new Client("b");
		// Each call blocks until its client answers, so B logs in only after A has finished.
		a.call("login " + USER + " " + PASSWORD);
		b.call("login " + USER + " " + PASSWORD);
		inStep();
	}

	@AfterClass
	public static void stopClientsAndServers() throws Exception {
		// Either client may be null if setup failed part way, so each is checked before it is
		// killed, and the wait for its exit is bounded.
		for (Client c : new Client[] { a, b }) {
			if (c != null) {
				c.process.destroy();
				c.process.waitFor(10, TimeUnit.SECONDS);
			}
		}
		if (sync != null) {
			sync.stop();
		}
		if (signIn != null) {
			signIn.stop(0);
		}
		// The clients' windows took the display's focus, which the next classes need here.
		if (LorreNix.getFrame() != null) {
			// Brings the frame forward again and waits until it holds the focus before the class
			// ends.
			LorreNix.powerfulOpen();
			BootedApp.waitFor("the frame focused", () -> LorreNix.getFrame().isFocused());
		}
	}

	@Test
	public void addedItemsAppearOnTheOtherAndARenameAndAnArchiveTravelBack() throws Exception {
		// Each command returns once A has applied it locally; arrival on B is awaited by polling
		// B's list.
		a.call("task mom");
		a.call("project garden");
		a.call("tag home");
		waitForItems(b, "task mom", "project garden", "tag home");
		// The rename and archive made on B must travel back to A, where the archived project
		// carries its suffix and the tag is unchanged.
		b.call("rename mom dad");
		b.call("archive garden");
		waitForItems(a, "task dad", "project garden (archived)", "tag home");
		inStep();
	}

	@Test
	public void editsOnBothAtOnceEndMergedOnBoth() throws Exception {
		// Both edits take the same next revision: the relay takes one, and the other client rolls its
		// own back, applies the one taken and sends its own again on top.
		a.call("task left");
		b.call("task right");
		// Each side must end with both tasks, whichever edit the relay took.
		waitForItems(a, "task left", "task right");
		waitForItems(b, "task left", "task right");
		inStep();
	}

	@Test
	public void mergeStoppedByARevisionOutOfOrderRestoresOnlyWhatItRolledBack() throws Exception {
		// Runs in this JVM: the queue and merge handler are built by hand and no client process is
		// involved.
		BootedApp.boot();
		SyncTransaction first = transaction("own", 1, SyncTransactionState.SENT);
		SyncTransaction second = transaction("own", 2, SyncTransactionState.SENT);
		// Two SENT own transactions at revisions 1 and 2 and an INCOMING one from another client
		// at revision 1.
		List<SyncTransaction> stored = new ArrayList<>(Arrays.asList(first, second, transaction("other", 1, SyncTransactionState.INCOMING)));
		List<SyncTransaction> restored = new ArrayList<>();
		SyncLocalQueue queue = new SyncLocalQueue();
		// The database stays at revision 2: the second rolls back, the first no longer matches.
		queue.setPersister((SyncPersister) Proxy.newProxyInstance(SyncPersister.class.getClassLoader(),
				new Class<?>[] { SyncPersister.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAllSyncTransactions":
						return stored;
					case "getRevision":
						return 2L;
					case "storeAsNew":
						restored.add((SyncTransaction) args[0]);
						return null;
					default:
						return null;
					}
				}));
		queue.setUser(new User());
		new MergeHandler(queue).process();
		// Only the second transaction, which the merge rolled back before stopping, is stored
		// again; the first is not.
		assertEquals(Arrays.asList(second), restored);
	}

	@Test
	public void snapshotRequestSendsTheFullState() throws Exception {
		// Connects to the sync server's broker directly, as a third party on the user's topic.
		Connection connection = new ActiveMQConnectionFactory(sync.getUrl()).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session.createTopic(SyncUtil.getCustomDestinationName(SyncRelay.TOPIC_PREFIX, USER));
			// The request carries no tgtrevisionmin property, so this consumer gets only the
			// snapshot and not the request echoed back.
			MessageConsumer echoes = session.createConsumer(topic, "tgtrevisionmin = '1'");
			// As the sync server asks a client for its state: SyncConnector flags it, and the incoming
			// handler makes the snapshot once a receive comes back empty.
			javax.jms.Message request = session.createObjectMessage();
			request.setStringProperty(SyncRelay.PROP_COMMAND, "SNAPSHOT_REQUEST");
			// The target is A's client id as read from its status answer.
			request.setStringProperty(SyncRelay.PROP_TARGET, a.status().get("client"));
			session.createProducer(topic).send(request);
			// Waits up to 90 seconds, since A answers only after its incoming handler finds an
			// empty receive.
			ObjectMessage snapshot = (ObjectMessage) echoes.receive(90000);
			assertNotNull("no snapshot", snapshot);
			// The snapshot's revision property must match A's current revision.
			assertEquals(a.status().get("revision"), snapshot.getStringProperty(SyncRelay.PROP_REVISION));
			Map<String, Integer> types = new HashMap<>();
			// Counts the decoded entities by their tgtentitytype property.
			for (Message entity : new JsonTransformer().decode((String) snapshot.getObject(), Message[].class)) {
				types.merge(entity.getProperties().getProperty("tgtentitytype"), 1, Integer::sum);
			}
			List<String> items = Arrays.asList(a.call("list").split("\\|"));
			long tags = items.stream().filter(i -> i.startsWith("tag ")).count();
			// Every task or project A lists must appear as a Task entity and every tag as a
			// TaskContext, so the counts equal those of A's list.
			assertEquals(items.size() - tags, (long) types.get("Task"));
			assertEquals(tags, (long) types.get("TaskContext"));
		} finally {
			connection.close();
		}
	}

	@Test
	public void statusAnswerWithSyncInactiveStopsSending() throws Exception {
		// Clears the paid flag in the user store, so that the server's status answer to A's next
		// edit marks sync as inactive.
		users.setPaid(USER, false);
		a.call("task unpaid");
		// Both the active flag and the sending thread must turn false.
		waitFor("A stopped", () -> a.status().get("active").equals("false") && a.status().get("sending").equals("false"));
		// The status put the dropped edit back among the unsent, to go when sync is active again.
		assertEquals("1", a.status().get("unsent"));
	}

	@Test
	public void statusChangeWhileTheUiTakesThePreviousOneReachesTheUiToo() throws Exception {
		BootedApp.boot();
		SyncEngine engine = ServiceLocator.findService(SyncEngine.class);
		AtomicInteger shown = new AtomicInteger();
		// The listener fires a second status change from inside its handling of the first; the
		// wait checks that the second still reaches it.
		TGTEventListener listener = new TGTEventListener() {
			public Set<Integer> getSupportedEventCodes() {
				return Collections.singleton(SUBSCRIPTION_STATUS_CHANGED);
			}

			public void handleEvent(int eventCode, Object eventPayload) {
				// Only the first delivery fires again, so the count stops at 2.
				if (shown.incrementAndGet() == 1) {
					engine.fireSubscriptionStatusChanged();
				}
			}

			public String getName() {
				return "status counter";
			}
		};
		LorreNix.getUIService().addListener(listener);
		try {
			engine.fireSubscriptionStatusChanged();
			BootedApp.waitFor("the second status shown", () -> shown.get() == 2);
		} finally {
			LorreNix.getUIService().removeListener(listener);
		}
	}

	@Test
	public void unpaidLoginNeverStartsTheEngine() throws Exception {
		// Runs in this JVM: a fresh user is registered with SignIn and logged in through the same
		// helper the client processes use.
		SignIn.start();
		try {
			SignIn.register("ula");
			SyncClientProcess.login("ula", SignIn.PASSWORD);
			assertEquals("ula", LorreNix.getUIService().getUser().getUsername());
			SyncEngine engine = ServiceLocator.findService(SyncEngine.class);
			// The login succeeded, yet none of the engine's three threads is running.
			assertFalse(engine.getOutHandler().isAlive() || engine.getInHandler().isAlive() || engine.getMerger().isAlive());
		} finally {
			// Logout and stopping the sign-in run even when an assertion fails, so later classes
			// start logged out.
			BootedApp.logout();
			SignIn.stop();
		}
	}

	/**
	 * Builds a SYNC transaction whose min revision and revision are equal.
	 */
	private static SyncTransaction transaction(String client, long revision, SyncTransactionState state) {
		SyncTransaction tr = new SyncTransaction();
		tr.setConnector("SYNC");
		tr.setCommand(SyncCommand.SYNC);
		tr.setClient(client);
		tr.setMinRevision(revision);
		tr.setRevision(revision);
		tr.setState(state);
		return tr;
	}

	/**
	 * Both clients list the same items, are connected and have nothing to merge or send.
	 */
	private static void inStep() throws Exception {
		// The two lists are compared as text; the list command sorts its items, so equal contents
		// give equal text.
		waitFor("both clients in step", () -> a.call("list").equals(b.call("list")) && quiet(a) && quiet(b));
	}

	private static boolean quiet(Client c) throws Exception {
		Map<String, String> status = c.status();
		// Quiet means connected with no incoming or outgoing count pending.
		return status.get("connected").equals("true") && status.get("in").equals("0") && status.get("out").equals("0");
	}

	/**
	 * Only requires the given items to be present, so items left by earlier cases do not break the
	 * check.
	 */
	private static void waitForItems(Client c, String... items) throws Exception {
		waitFor(c.name + " lists " + Arrays.toString(items),
				() -> Arrays.asList(c.call("list").split("\\|")).containsAll(Arrays.asList(items)));
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every half second for up to 90 seconds; on timeout the failure message carries
		// both clients' status.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			assertTrue("timed out waiting: " + what + "; A: " + a.status() + ", B: " + b.status(),
					System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
	}

	/**
	 * A SyncClientProcess with its store folder and log in the test folder.
	 */
	private static final class Client {
		private final String name;
		private final Process process;
		private final PrintWriter in;
		private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

		/**
		 * Starts a JVM with the current java and class path, pointing the key folder, database,
		 * sign-in, update and sync addresses at this test's folder and servers.
		 */
		Client(String name) throws IOException {
			this.name = name;
			File store = new File(dir, name);
			String http = "http://127.0.0.1:" + signIn.getAddress().getPort();
			ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), "-Dkeys.url=" + store,
					"-Dhibernate.connection.url=jdbc:h2:" + store + "/lorrenix", "-Dloginserver.url=" + http
							+ SignInServer.LOGIN_PATH, "-Dversion.url=" + http + "/update/version.txt",
					"-Dsync.url=" + sync.getUrl(), SyncClientProcess.class.getName());
			// The program's log on stderr goes to a file per client, so stdout carries only
			// answers.
			builder.redirectError(new File(dir, name + ".log"));
			process = builder.start();
			in = new PrintWriter(process.getOutputStream(), true);
			// A daemon reader moves each stdout line into answers; when the stream ends it adds an
			// err line, so a waiting call fails at once instead of timing out.
			Thread reader = new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
					for (String line; (line = out.readLine()) != null;) {
						answers.add(line);
					}
				} catch (IOException e) {
					// ended below
				}
				answers.add("err client " + name + " ended");
			}, "client " + name);
			reader.setDaemon(true);
			reader.start();
		}

		String call(String command) throws Exception {
			in.println(command);
			// Commands and answers pair by order; a null answer after two minutes, or one not
			// starting with ok, fails the test, otherwise the ok prefix is stripped.
			String answer = answers.poll(120, TimeUnit.SECONDS);
			assertTrue(name + ": " + command + ": " + answer, answer != null && answer.startsWith("ok "));
			return answer.substring(3);
		}

		Map<String, String> status() throws Exception {
			Map<String, String> status = new HashMap<>();
			// Splitting each pair at the first equals sign keeps any later one in the value.
			for (String pair : call("status").split(" ")) {
				status.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			return status;
		}
	}
}
