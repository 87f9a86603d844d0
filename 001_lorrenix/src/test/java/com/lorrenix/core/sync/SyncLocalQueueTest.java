/*
 * Tests the local sync queue in two ways. One way uses the service and the booted Swing app for a
 * logged-in user, where saves become queued sync transactions and Edit > Undo walks them back. The
 * other uses queues built by queueOf, whose stored transactions live in an in-memory list.
 * Transactions are matched to connectors by connector name, which the connector helper sets as the
 * connector's identifier property. The test that logs out and back in leaves sync_user logged in
 * for the class-level logout.
 */
package com.lorrenix.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.connector.gcal.GoogleCalendarConnector;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.sync.connector.SyncConnector;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.sync.connector.IConnector;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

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
		// The newest transaction is the one with the highest revision. It must carry the service's
		// current revision, which shows that the save just made was the last one queued.
		SyncTransaction last = Collections.max(trs, Comparator.comparingLong(SyncTransaction::getRevision));
		assertEquals(service.getRevision(), last.getRevision());
		assertEquals(SyncTransactionState.CREATED, last.getState());
		// Finds the rename among the transaction's entities: a Task entity with this task's id
		// whose property list includes label. The old and new state arrays are indexed in the same
		// order as the properties, so label's index reads both values.
		SyncEntity rename = last.getEntities().stream().filter(e -> "Task".equals(e.getEntityType())
				&& task.getId().equals(e.getEntityId()) && Arrays.asList(e.getProperties()).contains("label"))
				.findFirst().orElseThrow(() -> new AssertionError("no label change queued: " + last));
		int label = Arrays.asList(rename.getProperties()).indexOf("label");
		assertEquals("Call", rename.getOldState()[label]);
		assertEquals("Call back", rename.getNewState()[label]);

		task.setLabel("Call later");
		// saveNoSync must not add a transaction, so the count still equals the size read before
		// it.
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

		// Each undo reverts only the latest save: first Third goes back to Second, then Second
		// goes back to First.
		undo();
		assertEquals("Second", service.getTask(task.getId()).getLabel());
		undo();
		assertEquals("First", service.getTask(task.getId()).getLabel());
	}

	@Test
	public void undoIsStillOfferedAfterALogoutRightAfterAChange() throws Exception {
		service.createTask("Quick", service.getRootProject());
		// The 1500 ms pause is longer than the roughly one-second delay noted on undoable. The
		// change made after logging back in must then be offered for undo.
		BootedApp.logout();
		Thread.sleep(1500);
		BootedApp.login("sync_user");
		service.createTask("Quicker", service.getRootProject());
		assertTrue(undoable());
	}

	@Test
	public void transactionsWithoutOwnChangesLoadInRevisionOrder() {
		// A fresh database's status request, a change from the sync server and one from a calendar.
		SyncTransaction status = transaction("SYNC", SyncCommand.STATUSREQUEST, 0, SyncTransactionState.CREATED);
		SyncTransaction incoming = transaction("SYNC", SyncCommand.SYNC, 5, SyncTransactionState.INCOMING);
		SyncTransaction calendar = transaction("gcal", SyncCommand.SYNC, -1, SyncTransactionState.INCOMING);
		// The inputs are passed out of order with no argument. The expected result is 0, 5, -1, so
		// the calendar transaction's -1 does not sort ahead of the others.
		List<SyncTransaction> loaded = queueOf(incoming, calendar, status).getActiveTransactions(null);
		assertEquals(Arrays.asList(0L, 5L, -1L), loaded.stream().map(SyncTransaction::getRevision).collect(Collectors.toList()));
	}

	@Test
	public void confirmingAnOwnChangeLeavesCopiesForOtherConnectorsToBeSent() {
		SyncTransaction copy = transaction("gcal", SyncCommand.SYNC, 1, SyncTransactionState.CREATED);
		SyncTransaction own = transaction("SYNC", SyncCommand.SYNC, 2, SyncTransactionState.SENT);
		SyncLocalQueue queue = queueOf(copy, own);
		// The identifiers SYNC and gcal tie each connector to the transactions carrying that
		// connector name.
		queue.setConnectors(Arrays.asList(connector(new SyncConnector(), "SYNC"), connector(new GoogleCalendarConnector(), "gcal")));
		// The incoming SYNC transaction has the same revision 2 as own, which moves own from SENT
		// to CONFIRMED. The gcal copy at revision 1 must stay CREATED so it is still sent.
		queue.addIncomingTransaction(transaction("SYNC", SyncCommand.SYNC, 2, SyncTransactionState.INCOMING));
		assertEquals(SyncTransactionState.CONFIRMED, own.getState());
		assertEquals(SyncTransactionState.CREATED, copy.getState());
	}

	private static SyncTransaction transaction(String connector, SyncCommand command, long revision, SyncTransactionState state) {
		SyncTransaction tr = new SyncTransaction();
		tr.setConnector(connector);
		tr.setCommand(command);
		// Min and max revision are set to the same number, so each transaction covers a single
		// revision.
		tr.setMinRevision(revision);
		tr.setRevision(revision);
		tr.setState(state);
		return tr;
	}

	private static IConnector connector(IConnector connector, String identifier) {
		Properties props = new Properties();
		props.setProperty("identifier", identifier);
		connector.setConnectionProperties(props);
		return connector;
	}

	/**
	 * A queue of the logged-in user whose stored transactions are the given ones, kept in memory;
	 * the rest goes to the user's persister.
	 */
	private static SyncLocalQueue queueOf(SyncTransaction... trs) {
		// The persister of the running engine's queue takes every call that the proxy does not
		// answer itself.
		SyncPersister persister = ServiceLocator.findService(SyncEngine.class).getLocalQueue().getPersister();
		List<SyncTransaction> stored = new ArrayList<SyncTransaction>(Arrays.asList(trs));
		SyncLocalQueue queue = new SyncLocalQueue();
		// getAllSyncTransactions returns the one shared list, so the queue and the test see the
		// same transaction objects. addTransaction appends its first argument to the list passed
		// as its second, and update and delete are ignored.
		queue.setPersister((SyncPersister) Proxy.newProxyInstance(SyncPersister.class.getClassLoader(),
				new Class<?>[] { SyncPersister.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAllSyncTransactions":
						return stored;
					case "addTransaction":
						((List<SyncTransaction>) args[1]).add((SyncTransaction) args[0]);
						return null;
					case "update":
					case "delete":
						return null;
					default:
						return method.invoke(persister, args);
					}
				}));
		// The queue is given the user currently logged in through the UI service.
		queue.setUser(LorreNix.getUIService().getUser());
		return queue;
	}

	/**
	 * The queue learns about a second after a change that it can be undone.
	 */
	private static boolean undoable() throws InterruptedException {
		SyncLocalQueue queue = ServiceLocator.findService(SyncEngine.class).getLocalQueue();
		// Polls every 50 ms up to 100 times, about five seconds, and then reports the final state
		// whether or not it turned true.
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
		// Validating the actions and reading the menu item happen on the event dispatch thread.
		// Validation comes first, so the enabled check reflects the queue's current state.
		JMenuItem item = BootedApp.onEdt(() -> {
			LorreNix.getMenuCreator().validateActions();
			return BootedApp.menuItem("undo");
		});
		assertTrue("Edit > Undo is disabled", item.isEnabled());
		BootedApp.click("undo");
	}
}
