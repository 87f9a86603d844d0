package com.lorrenix.client.swing;

import com.lorrenix.client.swing.db.DesktopSessionFactoryProvider;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The one program of the test JVM, started the way Launcher starts it, with the store folder
 * (target/test-store, from the keys.url system property) emptied first.
 */
public final class BootedApp {

	private static boolean booted;
	private static int signInPort;

	private BootedApp() {
	}

	public static synchronized void boot() {
		if (booted) {
			return;
		}
		String store = System.getProperty("keys.url");
		if (store == null || !store.contains("test-store")) {
			throw new IllegalStateException("keys.url must point to a test store, not " + store);
		}
		delete(new File(store));
		// Configuration reads these once, as it loads. The sign-in tests start the stand-in at
		// this port; the update check finds no pages there, so it shows no upgrade dialog.
		signInPort = freePort();
		System.setProperty("loginserver.url", "http://127.0.0.1:" + signInPort + "/login");
		System.setProperty("version.url", "http://127.0.0.1:" + signInPort + "/update/version.txt");
		// The other update pages beside it, where the upgrade tests serve them (StubServers' layout).
		System.setProperty("version.changes.url", "http://127.0.0.1:" + signInPort + "/update/changes.txt");
		System.setProperty("upgrade.files.url", "http://127.0.0.1:" + signInPort + "/update/sha1sums.txt");
		System.setProperty("upgrade.download.url", "http://127.0.0.1:" + signInPort + "/update/files/");
		new StartupLoader();
		new LorreNix();
		booted = true;
	}

	/**
	 * The port loginserver.url names; nothing listens there until a test starts the stand-in.
	 */
	public static int signInPort() {
		boot();
		return signInPort;
	}

	public static File store() {
		return new File(System.getProperty("keys.url"));
	}

	/**
	 * What LoginHandling does once a login is verified: open the user's database, find or create
	 * the user, and hand it to the UI service.
	 */
	public static User login(final String username) throws Exception {
		boot();
		ServiceLocator.findService(DesktopSessionFactoryProvider.class).setUsername(username);
		User user = onEdt(new Callable<User>() {
			public User call() {
				LorreNixService service = ServiceLocator.findService(LorreNixService.class);
				User user = service.getUser(username);
				if (user == null) {
					user = service.createUser(username, 17);
				}
				service.saveNoSync(user);
				LorreNix.getUIService().setUser(user);
				return user;
			}
		});
		front();
		return user;
	}

	/**
	 * Brings the main window to the front with the keyboard focus, as the tray's Open does: without
	 * a window manager the focus does not come back to it by itself after a modal dialog closes.
	 */
	public static void front() throws Exception {
		LorreNix.powerfulOpen();
		waitFor("the main window focused", () -> LorreNix.getFrame().isFocused());
	}

	/**
	 * LorreNix > Logout; does nothing when nobody is logged in (the item is disabled then).
	 */
	public static void logout() throws Exception {
		click("logout");
	}

	/**
	 * Clicks the menu bar item with the given action command on the event thread.
	 */
	public static void click(final String actionCommand) throws Exception {
		onEdt(new Callable<Void>() {
			public Void call() {
				menuItem(actionCommand).doClick();
				return null;
			}
		});
	}

	public static JMenuItem menuItem(String actionCommand) {
		for (int i = 0; i < LorreNix.getFrame().getJMenuBar().getMenuCount(); i++) {
			JMenuItem item = find(LorreNix.getFrame().getJMenuBar().getMenu(i), actionCommand);
			if (item != null) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + actionCommand);
	}

	private static JMenuItem find(JMenu menu, String actionCommand) {
		if (menu == null) {
			return null;
		}
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				JMenuItem item = find((JMenu) c, actionCommand);
				if (item != null) {
					return item;
				}
			} else if (c instanceof JMenuItem && actionCommand.equals(((JMenuItem) c).getActionCommand())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}

	/**
	 * The first component of the given type in the tree under root that passes the test, or null.
	 */
	public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T> T onEdt(Callable<T> job) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = job.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits until the UI service's post worker (UIService.addTask sends its events from there)
	 * and then the event queue have run what was queued so far.
	 */
	public static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		LorreNix.getUIService().invoke(done::countDown, "test settle");
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the post worker is stuck");
		}
		for (int i = 0; i < 3; i++) {
			onEdt(() -> null);
		}
	}

	/**
	 * Polls the condition on the event thread for up to 5 s.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting: " + what);
	}

	/**
	 * Clicks the menu bar item after validating the actions, as opening its menu does, and
	 * settles.
	 */
	public static void act(String actionCommand) throws Exception {
		onEdt(() -> {
			LorreNix.getMenuCreator().validateActions();
			menuItem(actionCommand).doClick();
			return null;
		});
		settle();
	}

	/**
	 * Drags with the mouse from point p of one component to point q of another, each in its own
	 * coordinates, and settles.
	 */
	public static void drag(Component from, Point p, Component to, Point q) throws Exception {
		Point a = onEdt(() -> screen(from, p));
		Point b = onEdt(() -> screen(to, q));
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.mouseMove(a.x, a.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(a.x + (b.x - a.x) * i / 20, a.y + (b.y - a.y) * i / 20);
		}
		// The target answers the last position asynchronously; a release before that is no drop.
		robot.delay(200);
		robot.mouseMove(b.x + 1, b.y + 1);
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(300);
		settle();
	}

	private static Point screen(Component c, Point p) {
		Point s = new Point(p);
		SwingUtilities.convertPointToScreen(s, c);
		return s;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}
}
