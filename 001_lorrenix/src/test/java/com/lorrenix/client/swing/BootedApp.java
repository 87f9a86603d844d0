package com.lorrenix.client.swing;

import com.lorrenix.client.swing.db.DesktopSessionFactoryProvider;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.concurrent.Callable;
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
		new StartupLoader();
		new LorreNix();
		booted = true;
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
		return onEdt(new Callable<User>() {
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
