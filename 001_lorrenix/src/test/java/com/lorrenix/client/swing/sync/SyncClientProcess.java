package com.lorrenix.client.swing.sync;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.StartupLoader;
import com.lorrenix.client.swing.view.login.LoginHandling;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncTransactionState;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * One client of the sync tests in a JVM of its own (LorreNix, ServiceLocator and Configuration are
 * one per JVM). SyncEngineTest starts it with its own store folder, database, sign-in, update and
 * sync addresses as system properties. It boots the program as Launcher does and answers each
 * line command on stdin with one line on stdout, "ok ..." or "err ..."; the program's log goes to
 * stderr. Commands: login USER PASSWORD, task|project|tag LABEL, rename LABEL NEW, archive LABEL,
 * list, status.
 */
public final class SyncClientProcess {

	private SyncClientProcess() {
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		System.setOut(System.err);
		new StartupLoader();
		new LorreNix();
		// The merger's own setting: the pause before its first pass and between passes (10 s).
		ServiceLocator.findService(SyncEngine.class).getMerger().setRefreshTimeout(1000);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.split(" ", 3);
			try {
				out.println("ok " + ("login".equals(words[0]) ? String.join("|", login(words[1], words[2]))
						: BootedApp.onEdt(() -> run(words))));
			} catch (Exception e) {
				e.printStackTrace();
				out.println("err " + e);
			}
		}
		System.exit(0);
	}

	/**
	 * Logs in online through LoginHandling, as the login panel does; answers every option pane shown
	 * meanwhile with No (no sample data) and returns their messages.
	 */
	public static List<String> login(String username, String password) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		LoginHandling.login(username, password.toCharArray(), false, done::countDown);
		List<String> messages = new ArrayList<>();
		while (!done.await(50, TimeUnit.MILLISECONDS)) {
			BootedApp.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? BootedApp.find(w, JOptionPane.class, p -> true) : null;
					if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
						messages.add(String.valueOf(pane.getMessage()));
						pane.setValue(JOptionPane.NO_OPTION);
					}
				}
				return null;
			});
		}
		BootedApp.onEdt(() -> null);
		if (LorreNix.getUIService().getUser() == null) {
			throw new IllegalStateException("login failed: " + messages);
		}
		return messages;
	}

	private static String run(String[] words) {
		LorreNixService service = ServiceLocator.findService(LorreNixService.class);
		SyncEngine engine = ServiceLocator.findService(SyncEngine.class);
		switch (words[0]) {
		case "task":
		case "project":
			service.createTask(words[1], service.getRootProject(), "task".equals(words[0]));
			return words[1];
		case "tag":
			service.createContext(words[1]);
			return words[1];
		case "rename":
			Task task = task(service, words[1]);
			if (task != null) {
				task.setLabel(words[2]);
				service.save(task);
			} else {
				TaskContext context = context(service, words[1]);
				context.setLabel(words[2]);
				service.save(context);
			}
			return words[2];
		case "archive":
			service.archiveTask(task(service, words[1]));
			return words[1];
		case "list":
			List<String> items = new ArrayList<>();
			for (Task t : service.getAllTasks()) {
				items.add((t.isSimple() ? "task " : "project ") + t.getLabel() + (t.isArchived() ? " (archived)" : ""));
			}
			for (TaskContext c : service.getAllContexts()) {
				items.add("tag " + c.getLabel() + (c.isArchived() ? " (archived)" : ""));
			}
			items.sort(null);
			return String.join("|", items);
		case "status":
			SubscriptionStatus s = engine.getSubscriptionStatus();
			return "connected=" + s.isConnected() + " active=" + s.isSyncActive() + " in=" + s.getIncomingCount()
					+ " out=" + s.getOutgoingCount() + " sending=" + (engine.getOutHandler().isAlive() && engine.getOutHandler().running.get())
					+ " unsent=" + unsent(engine)
					+ " client=" + service.getClient().getUuid() + " revision=" + service.getRevision();
		default:
			throw new IllegalArgumentException(words[0]);
		}
	}

	/**
	 * The SYNC transactions never sent (the queue answers null for none).
	 */
	private static int unsent(SyncEngine engine) {
		List<?> created = engine.getLocalQueue().getActiveTransactions("SYNC", new SyncCommand[] { SyncCommand.SYNC },
				SyncTransactionState.CREATED);
		return created == null ? 0 : created.size();
	}

	private static Task task(LorreNixService service, String label) {
		return service.getAllTasks().stream().filter(t -> label.equals(t.getLabel())).findFirst().orElse(null);
	}

	private static TaskContext context(LorreNixService service, String label) {
		return service.getAllContexts().stream().filter(c -> label.equals(c.getLabel())).findFirst().get();
	}
}
