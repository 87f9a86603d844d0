/*
 * Checks the import dialog opened from the menu against a local feed server that is started once
 * for the class on port 443. Before the server starts, the client's trust and key managers are set
 * up from an empty key store. Each test logs in its own user, fills the dialog through importAs
 * and answers the option pane that follows by its message. It then inspects the service's contexts
 * and tasks, or closes the dialog. The logout after each test hands focus back to the frame.
 */
package com.lorrenix.client.swing.view.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.Dialogs;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.sync.SecurityInitializer;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.stubs.login.StubCa;
import com.lorrenix.stubs.rtm.RtmServer;

import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The import against the stand-in feed at https://www.rememberthemilk.com/atom/ (port 443; the
 * surefire JVM's hosts file names this machine) and its shipped user milkman.
 */
public class RTMDialogTest {

	/**
	 * Shared by all tests: started in startFeed and stopped once after the class.
	 */
	private static RtmServer server;

	@BeforeClass
	public static void startFeed() throws Exception {
		BootedApp.boot();
		// Trust as after a sign-in: the feed's certificate is signed by the CA of /truststore.ts.
		KeyStore keys = KeyStore.getInstance("JKS");
		// load(null, null) initialises an empty store, which a KeyStore needs before it can be
		// used.
		keys.load(null, null);
		SecurityInitializer.initAMQTrustAndKeyManager(keys, new char[0]);
		server = new RtmServer(443, StubCa.load(), null);
		server.start();
	}

	@AfterClass
	public static void stopFeed() {
		server.stop();
	}

	@After
	public void logout() throws Exception {
		BootedApp.logout();
		// With no window manager (xvfb) nothing else gives the frame its focus back.
		SwingUtilities.invokeAndWait(LorreNix.getFrame().getMostRecentFocusOwner()::requestFocus);
	}

	@Test
	public void importFromTheMenuCreatesTheListsTagsAndTasksOfTheFeed() throws Exception {
		BootedApp.login("rtm_import");
		importAs(open(), "milkman", "moo-moo1");
		// The service is only queried after the completion pane has been answered.
		Dialogs.answer(Tr.IMPORT_COMPLETE, JOptionPane.OK_OPTION);
		LorreNixService service = ServiceLocator.findService(LorreNixService.class);
		Set<String> tags = service.getAllContexts().stream().map(TaskContext::getLabel).collect(Collectors.toSet());
		assertEquals(new HashSet<>(Arrays.asList("errands", "dairy", "office", "writing", "phone")), tags);
		// Each list of the feed becomes a task directly under the root project.
		for (String list : new String[] { "Shopping", "Work", "Home" }) {
			assertEquals(service.getRootProject().getId(), service.getTasksByName(list).get(0).getParent().getId());
		}
		// Both items land in the same Shopping list, and the milk item carries two tags, both
		// priority flags and a due date.
		Task milk = service.getTasksByName("Buy milk").get(0);
		Task bread = service.getTasksByName("Pick up bread").get(0);
		assertEquals("Shopping", milk.getParent().getLabel());
		assertEquals(milk.getParent().getId(), bread.getParent().getId());
		assertEquals(2, milk.getContexts().size());
		assertTrue(milk.isImportant() && milk.isUrgent());
		assertNotNull(milk.getDueDate());
	}

	@Test
	public void aWrongPasswordAndAnUnknownUserGetTheirMessages() throws Exception {
		BootedApp.login("rtm_errors");
		RTMDialog dialog = open();
		// Both attempts reuse the same dialog, so after a failed import importAs first waits for
		// the fields to become editable again.
		importAs(dialog, "milkman", "not-it");
		Dialogs.answer(Tr.PASSWORD_WRONG, JOptionPane.OK_OPTION);
		importAs(dialog, "nobody", "x");
		// The unknown-user message is the translated pattern filled with the username label and
		// the name that was tried.
		Dialogs.answer(MessageFormat.format(Tr.RTM_NOTREGISTERED, Tr.USERNAME, "nobody"), JOptionPane.OK_OPTION);
		BootedApp.onEdt(() -> {
			// Neither attempt succeeds, so Cancel closes the dialog before the logout.
			BootedApp.find(dialog, JButton.class, b -> Tr.CANCEL.equals(b.getText())).doClick();
			return null;
		});
	}

	private static RTMDialog open() throws Exception {
		// The menu click is queued with invokeLater so the test thread stays free to wait for the
		// dialog, even if showing it blocks the click.
		SwingUtilities.invokeLater(() -> BootedApp.menuItem("import_rtm").doClick());
		return Dialogs.await(RTMDialog.class, d -> true);
	}

	/** Types the account once the fields are editable, and clicks Import. */
	private static void importAs(RTMDialog dialog, String username, String password) throws Exception {
		// Waiting for an editable password field covers both the first opening and the return
		// after a failed attempt.
		Dialogs.await(JPasswordField.class, f -> f.isEditable());
		BootedApp.onEdt(() -> {
			// The username field is found as the text field that is not a password field. The
			// always-true button predicate clicks the first button that find returns.
			BootedApp.find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(username);
			BootedApp.find(dialog, JPasswordField.class, f -> true).setText(password);
			BootedApp.find(dialog, JButton.class, b -> true).doClick();
			return null;
		});
	}
}
