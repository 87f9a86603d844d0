/*
 * Exercises the login panel end to end. Each test registers a fresh account with the sign-in
 * server over HTTP, drives the panel through login and answers the option panes it raises, in
 * order. It then checks the resulting user, menu buttons, status bar, login panel and local key
 * store. login answers its panes first and only returns once the panel's OK button is enabled
 * again. waitFor polls any condition on the event thread for about 30 seconds, and pane and login
 * both build on it. The server starts before the class and is restarted after each test, because
 * some tests stop it; each test ends with a logout.
 */
package com.lorrenix.client.swing.view.login;

import static com.lorrenix.client.swing.view.login.SignIn.PASSWORD;
import static javax.swing.JOptionPane.NO_OPTION;
import static javax.swing.JOptionPane.OK_OPTION;
import static javax.swing.JOptionPane.YES_OPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.menu.MenuCreator;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.view.StatusBar;
import com.lorrenix.client.swing.view.project.UpgradeAdPanel;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-in jobs as the login panel drives LoginHandling, against the stand-in sign-in server.
 */
public class LoginHandlingTest {

	@BeforeClass
	public static void startServer() throws Exception {
		SignIn.start();
	}

	@After
	public void logout() throws Exception {
		// Restarts a server that a test stopped. start returns at once if the server is already
		// serving.
		SignIn.start();
		BootedApp.logout();
	}

	@AfterClass
	public static void stopServer() {
		SignIn.stop();
	}

	@Test
	public void registeredUserLogsInOnlineAndSampleDataFillsTheLists() throws Exception {
		SignIn.register("ann");
		// YES answers the pane a new online user is shown, whose message is the initial-data text;
		// a successful login also leaves a key store named after the user in the store folder.
		assertEquals(Arrays.asList(Tr.INITIAL_DATA_LOAD_TEXT), login("ann", PASSWORD, false, YES_OPTION));
		assertEquals("ann", LorreNix.getUIService().getUser().getUsername());
		assertTrue(new File(BootedApp.store(), "ann.jks").isFile());
		assertTrue(ServiceLocator.findService(LorreNixService.class).getAllProjects().size() > 1);
		// The login panel is no longer showing once the user is signed in.
		assertFalse(BootedApp.onEdt(panel()::isShowing));
	}

	@Test
	public void onlineUserWithoutSyncSeesTheAdvertAndActivateUntilLogout() throws Exception {
		SignIn.register("una");
		// NO declines the initial data, so only one project exists.
		assertEquals(Arrays.asList(Tr.INITIAL_DATA_LOAD_TEXT), login("una", PASSWORD, false, NO_OPTION));
		assertTrue(ServiceLocator.findService(LorreNixService.class).getAllProjects().size() == 1);
		MenuCreator menu = LorreNix.getMenuCreator();
		UpgradeAdPanel ad = BootedApp.onEdt(() -> BootedApp.find(LorreNix.getFrame(), UpgradeAdPanel.class, p -> true));
		assertTrue(menu.activateButton.isVisible() && ad.isShowing());
		assertFalse(menu.loginButton.isVisible() || menu.onlineButton.isVisible());
		// A saved change makes the local queue report its status: no sync runs, so no Online/Offline.
		BootedApp.onEdt(() -> LorreNix.getUIService().addTask("status check"));
		// Waits until the sync engine's outgoing queue holds the new task, so the status bar has
		// had its chance to change.
		waitFor(() -> ServiceLocator.findService(SyncEngine.class).getSubscriptionStatus().getOutgoingCount() > 0);
		BootedApp.settle();
		assertEquals(Tr.STATUS_READY, status());
		// Neither a local sync error event nor the logout changes the status text. The logout also
		// clears the user, hides the activate button and shows the login panel again.
		LorreNix.getUIService().sendEvent(TGTEventListener.SYNC_LOCAL_ERROR, "lost");
		BootedApp.logout();
		assertEquals(Tr.STATUS_READY, status());
		assertNull(LorreNix.getUIService().getUser());
		assertFalse(menu.activateButton.isVisible());
		assertTrue(BootedApp.onEdt(panel()::isShowing));
	}

	@Test
	public void wrongPasswordUnknownUserAndStoppedServerEachHaveTheirMessage() throws Exception {
		SignIn.register("walt");
		// The wrong-password message starts with the generic text and adds more to it, while the
		// unknown-user message is the generic text alone.
		String wrong = (String) login("walt", "wrong1", false, OK_OPTION).get(0);
		assertTrue(wrong, wrong.startsWith(Tr.LOGIN_WRONGCREDENTIALS) && !wrong.equals(Tr.LOGIN_WRONGCREDENTIALS));
		assertEquals(Arrays.asList(Tr.LOGIN_WRONGCREDENTIALS), login("nobody", PASSWORD, false, OK_OPTION));
		// With the server stopped, an online login gives the connection error and signs nobody in.
		SignIn.stop();
		assertEquals(Arrays.asList(Tr.LOGIN_CONNECT_ERROR), login("walt", PASSWORD, false, OK_OPTION));
		assertNull(LorreNix.getUIService().getUser());
	}

	@Test
	public void unreachableServerFallsBackToOffline() throws Exception {
		SignIn.register("olga");
		// The first online login creates the local key store that the later fallback opens.
		login("olga", PASSWORD, false, NO_OPTION);
		BootedApp.logout();
		SignIn.stop();
		// With the server down, the offline-mode notice is the only pane. The session then runs as
		// the user, with the login button shown so it can go online later.
		assertEquals(Arrays.asList(Tr.OFFLINE_MODE), login("olga", PASSWORD, false, OK_OPTION));
		assertEquals("olga", LorreNix.getUIService().getUser().getUsername());
		assertTrue(LorreNix.getMenuCreator().loginButton.isVisible());
	}

	@Test
	public void offlineLoginOpensTheLocalKeyStore() throws Exception {
		SignIn.register("otto");
		login("otto", PASSWORD, false, NO_OPTION);
		BootedApp.logout();
		SignIn.stop();
		// Choosing offline from the start raises no pane, and the activate button stays hidden.
		assertEquals(Collections.emptyList(), login("otto", PASSWORD, true));
		assertEquals("otto", LorreNix.getUIService().getUser().getUsername());
		assertFalse(LorreNix.getMenuCreator().activateButton.isVisible());
	}

	@Test
	public void loginButtonOfAnOfflineSessionGoesOnline() throws Exception {
		SignIn.register("lena");
		login("lena", PASSWORD, false, NO_OPTION);
		BootedApp.logout();
		login("lena", PASSWORD, true);
		MenuCreator menu = LorreNix.getMenuCreator();
		assertTrue(menu.loginButton.isVisible());
		// The login button opens a password prompt whose message array holds the password field at
		// index 1. Setting OK as its value closes the prompt just as its button would.
		SwingUtilities.invokeLater(menu.loginButton::doClick);
		JOptionPane pane = pane();
		BootedApp.onEdt(() -> {
			((JPasswordField) ((Object[]) pane.getMessage())[1]).setText(PASSWORD);
			pane.setValue(OK_OPTION);
			return null;
		});
		// Once the session is online the login button hides and the activate button appears.
		waitFor(() -> !menu.loginButton.isVisible());
		assertTrue(menu.activateButton.isVisible());
	}

	@Test
	public void rememberMeFillsTheNextLoginPanel() throws Exception {
		SignIn.register("rita");
		LoginPanel panel = panel();
		BootedApp.onEdt(() -> {
			// Clearing the box and then clicking it leaves it selected and fires its action,
			// whatever state it started in.
			panel.rememberMe.setSelected(false);
			panel.rememberMe.doClick();
			return null;
		});
		login("rita", PASSWORD, false, NO_OPTION);
		// A new panel reads the remembered values when it is constructed.
		LoginPanel next = BootedApp.onEdt(LoginPanel::new);
		assertEquals("rita", next.usernameField.getText());
		assertEquals(PASSWORD, new String(next.passwordField.getPassword()));
		BootedApp.onEdt(() -> {
			// A second click clears remember-me, after which a new panel has an empty password
			// field.
			panel.rememberMe.doClick();
			return null;
		});
		assertEquals("", new String(BootedApp.onEdt(LoginPanel::new).passwordField.getPassword()));
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		SignIn.register("carl");
		login("carl", PASSWORD, false, NO_OPTION);
		BootedApp.click("change_password");
		Window dialog = BootedApp.onEdt(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof PasswordDialog && w.isShowing()).findFirst().get());
		List<JPasswordField> fields = new ArrayList<>();
		// The predicate adds each field and returns false, because add returns true, so find
		// visits every password field and fields keeps them in visiting order. The first field
		// gets the old password and the other two the new one.
		BootedApp.onEdt(() -> BootedApp.find(dialog, JPasswordField.class, f -> !fields.add(f)));
		BootedApp.onEdt(() -> {
			fields.get(0).setText(PASSWORD);
			fields.get(1).setText("secret2");
			fields.get(2).setText("secret2");
			return null;
		});
		JButton ok = BootedApp.onEdt(() -> BootedApp.find(dialog, JButton.class, b -> Tr.OK.equals(b.getText())));
		// Clicked with invokeLater so the test thread can answer the success pane that the click
		// raises.
		SwingUtilities.invokeLater(ok::doClick);
		assertEquals(Tr.CHANGE_PASSWORD_SUCCESS, answer(OK_OPTION));
		BootedApp.logout();
		// After the change the old password is refused, and the new one logs in with no pane at
		// all.
		assertTrue(((String) login("carl", PASSWORD, false, OK_OPTION).get(0)).startsWith(Tr.LOGIN_WRONGCREDENTIALS));
		assertEquals(Collections.emptyList(), login("carl", "secret2", false));
		assertEquals("carl", LorreNix.getUIService().getUser().getUsername());
	}

	/**
	 * The status text is read from the first label that find returns inside the frame's status
	 * bar.
	 */
	private static String status() throws Exception {
		return BootedApp.onEdt(() -> BootedApp.find(BootedApp.find(LorreNix.getFrame(), StatusBar.class, b -> true),
				JLabel.class, l -> true).getText());
	}

	private static LoginPanel panel() throws Exception {
		return BootedApp.onEdt(() -> BootedApp.find(LorreNix.getFrame().getContentPane(), LoginPanel.class, p -> true));
	}

	/**
	 * Types the credentials into the login panel and clicks its button; answers the option panes
	 * shown meanwhile in order, and returns their messages once the panel is ready again.
	 */
	static List<Object> login(String user, String password, boolean offline, int... answers) throws Exception {
		LoginPanel panel = panel();
		BootedApp.onEdt(() -> {
			panel.usernameField.setText(user);
			panel.passwordField.setText(password);
			panel.startOffline.setSelected(offline);
			panel.okButton.doClick();
			return null;
		});
		List<Object> messages = new ArrayList<>();
		// Each answer waits for the next showing pane and closes it, so messages are collected in
		// the order the panes appeared.
		for (int answer : answers) {
			messages.add(answer(answer));
		}
		// Returning only once OK is enabled again means the login attempt has finished before the
		// caller checks its results.
		waitFor(panel.okButton::isEnabled);
		return messages;
	}

	/**
	 * Waits for an option pane, closes it with the value as its button would and returns its message.
	 */
	static Object answer(int value) throws Exception {
		JOptionPane pane = pane();
		BootedApp.onEdt(() -> {
			pane.setValue(value);
			return null;
		});
		return pane.getMessage();
	}

	private static JOptionPane pane() throws Exception {
		// A one-element array lets the lambda hand the found pane out, because lambdas can only
		// capture effectively final locals.
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Hidden windows are skipped. The slot is overwritten for each window, so it is
				// only non-null when the current window holds a pane.
				pane[0] = w.isShowing() ? BootedApp.find(w, JOptionPane.class, p -> true) : null;
				if (pane[0] != null) {
					return true;
				}
			}
			return false;
		});
		return pane[0];
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls on the event thread every 50 ms for at most 600 tries, about 30 seconds. It then
		// asserts once more, so a late success still passes and a real timeout fails with a
		// message.
		for (int i = 0; i < 600 && !BootedApp.onEdt(condition); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", BootedApp.onEdt(condition));
	}
}
