package com.lorrenix.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SyncLocalQueueTest {

	private final LorreNixService service = ServiceLocator.findService(LorreNixService.class);

	@BeforeClass
	public static void login() throws Exception {
		BootedApp.login("sync_user");
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void aSyncedSaveIsQueuedAsATransactionAndAnUnsyncedOneIsNot() {
		Task task = service.createTask("Call", service.getRootProject());
		task.setLabel("Call back");
		service.save(task);

		List<SyncTransaction> trs = service.getAllSyncTransactions();
		SyncTransaction last = Collections.max(trs, Comparator.comparingLong(SyncTransaction::getRevision));
		assertEquals(service.getRevision(), last.getRevision());
		assertEquals(SyncTransactionState.CREATED, last.getState());
		SyncEntity rename = last.getEntities().stream().filter(e -> "Task".equals(e.getEntityType())
				&& task.getId().equals(e.getEntityId()) && Arrays.asList(e.getProperties()).contains("label"))
				.findFirst().orElseThrow(() -> new AssertionError("no label change queued: " + last));
		int label = Arrays.asList(rename.getProperties()).indexOf("label");
		assertEquals("Call", rename.getOldState()[label]);
		assertEquals("Call back", rename.getNewState()[label]);

		task.setLabel("Call later");
		service.saveNoSync(task);
		assertEquals(trs.size(), service.getAllSyncTransactions().size());
	}

	@Test
	public void undoFromTheEditMenuWalksBackOneChangeAtATime() throws Exception {
		Task task = service.createTask("First", service.getRootProject());
		task.setLabel("Second");
		service.save(task);
		task.setLabel("Third");
		service.save(task);

		undo();
		assertEquals("Second", service.getTask(task.getId()).getLabel());
		undo();
		assertEquals("First", service.getTask(task.getId()).getLabel());
	}

	@Test
	public void undoIsStillOfferedAfterALogoutRightAfterAChange() throws Exception {
		service.createTask("Quick", service.getRootProject());
		BootedApp.logout();
		Thread.sleep(1500);
		BootedApp.login("sync_user");
		service.createTask("Quicker", service.getRootProject());
		assertTrue(undoable());
	}

	/**
	 * The queue learns about a second after a change that it can be undone.
	 */
	private static boolean undoable() throws InterruptedException {
		SyncLocalQueue queue = ServiceLocator.findService(SyncEngine.class).getLocalQueue();
		for (int i = 0; i < 100 && !queue.isAnythingToUndo(); i++) {
			Thread.sleep(50);
		}
		return queue.isAnythingToUndo();
	}

	/**
	 * Edit > Undo, once the menus are validated with the queue knowing there is something to undo.
	 */
	private static void undo() throws Exception {
		assertTrue("nothing to undo", undoable());
		JMenuItem item = BootedApp.onEdt(() -> {
			LorreNix.getMenuCreator().validateActions();
			return BootedApp.menuItem("undo");
		});
		assertTrue("Edit > Undo is disabled", item.isEnabled());
		BootedApp.click("undo");
	}
}
