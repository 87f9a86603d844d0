/*
 * Tests menu bar items, found by their action command, while menu_user is logged in. @Before logs
 * in before every test, which also brings the user back after the logout test. @AfterClass logs
 * out once at the end. All tests share one user database, so checks compare against the state read
 * first instead of fixed values.
 */
package com.lorrenix.client.swing.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.view.login.LoginPanel;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.util.CopyUtil;

import java.awt.datatransfer.StringSelection;
import java.util.Set;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class MenuCreatorTest {

	private UIService ui;

	@Before
	public void login() throws Exception {
		BootedApp.login("menu_user");
		ui = LorreNix.getUIService();
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void showDeletedItemSwitchesTheUiState() throws Exception {
		// Read first because an earlier test may already have switched this state in the same
		// database.
		boolean before = ui.isShowDeleted();
		BootedApp.click("show_deleted");
		assertEquals(!before, ui.isShowDeleted());
		assertEquals(!before, BootedApp.menuItem("show_deleted").isSelected());
	}

	@Test
	public void newProjectItemCreatesAndSelectsAProjectUnderTheRoot() throws Exception {
		BootedApp.click("new_project");
		// Made once the focus has reached the project panel.
		BootedApp.waitFor("the new project", () -> ui.getSelectedProjects().iterator().next().getLabel()
				.startsWith(Tr.PROJECT_DEFAULT_LABEL));
		// Exactly one project must be selected: the new one.
		Set<Task> selected = ui.getSelectedProjects();
		assertEquals(1, selected.size());
		Task stored = ServiceLocator.findService(LorreNixService.class).getTask(selected.iterator().next().getId());
		assertFalse(stored.isSimple());
		assertTrue(stored.getLabel().startsWith(Tr.PROJECT_DEFAULT_LABEL));
		// The parent must be the root project, whose id is expected to be "1".
		assertEquals("1", stored.getParent().getId());
	}

	@Test
	public void pasteFollowsTextCopiedWhileTheWindowWasInTheBackground() throws Exception {
		// Blank text: nothing to paste, and the same kind of content as the text copied later.
		CopyUtil.setClipboardContents(new StringSelection(" "));
		// validateActions recomputes which items are enabled, as opening a menu would.
		BootedApp.onEdt(() -> {
			LorreNix.getMenuCreator().validateActions();
			return null;
		});
		// Blank text counts as nothing to paste, so paste starts out disabled.
		assertFalse(BootedApp.menuItem("paste").isEnabled());
		// Another window takes the focus, so the later copy happens while the main window is in
		// the background.
		JFrame other = BootedApp.onEdt(() -> {
			JFrame frame = new JFrame("another program");
			frame.setBounds(0, 0, 200, 100);
			frame.setVisible(true);
			frame.requestFocus();
			return frame;
		});
		try {
			BootedApp.waitFor("the other window focused", other::isFocused);
			CopyUtil.setClipboardContents(new StringSelection("first line\nsecond line"));
			BootedApp.settle();
			BootedApp.onEdt(() -> {
				LorreNix.getFrame().toFront();
				LorreNix.getFrame().requestFocus();
				return null;
			});
			// No explicit validateActions is called here, so paste must become enabled when the
			// main window regains focus; the poll allows for focus arriving asynchronously.
			BootedApp.waitFor("paste enabled", () -> BootedApp.menuItem("paste").isEnabled());
		} finally {
			// Disposed even on failure, so the extra window does not keep the focus from later
			// tests.
			BootedApp.onEdt(() -> {
				other.dispose();
				return null;
			});
		}
	}

	@Test
	public void logoutReturnsToTheLoginScreenAndDisablesUserItems() throws Exception {
		BootedApp.click("logout");
		assertNull(ui.getUser());
		assertEquals(Tr.WINDOW_TITLE, LorreNix.getFrame().getTitle());
		// With no user logged in, user items such as show_deleted are disabled.
		assertFalse(BootedApp.menuItem("show_deleted").isEnabled());
		assertTrue(BootedApp.onEdt(() -> BootedApp.find(LorreNix.getFrame().getContentPane(), LoginPanel.class,
				p -> true).isShowing()));
	}
}
