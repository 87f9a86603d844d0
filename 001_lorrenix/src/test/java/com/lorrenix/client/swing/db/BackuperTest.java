/*
 * Drives backup and restore through the "backup" and "restore" menu items, the file chooser they
 * open, and the message boxes that follow. Each test logs in as its own user, so it starts from an
 * empty database of its own.
 */
package com.lorrenix.client.swing.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.Dialogs;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BackuperTest {

	private final LorreNixService service = ServiceLocator.findService(LorreNixService.class);

	@BeforeClass
	public static void boot() {
		BootedApp.boot();
	}

	@After
	public void logout() throws Exception {
		// The next test's login then opens a different user's database; this does nothing when
		// nobody is logged in.
		BootedApp.logout();
	}

	@Test
	public void aBackupRestoredIntoAnotherUsersDatabaseBringsBackTasksProjectsAndTags() throws Exception {
		BootedApp.login("backup_from");
		TaskContext tag = service.createContext("fun & health");
		Task project = service.createTask("Backup project", service.getRootProject(), false);
		// The angle brackets and ampersands in these labels check that they survive the backup
		// file's markup unchanged.
		Task task = service.createTask("Order beans <fair> & cheap", project);
		service.addContext(task, tag);
		File file = new File(BootedApp.store(), "backup.xml");
		choose("backup", file);
		// An empty job returns only after the events queued before it, so the backup has run
		// before logout.
		BootedApp.onEdt(() -> null);
		BootedApp.logout();

		BootedApp.login("backup_to");
		choose("restore", file);
		// The message box is found by any message that contains the first 10 characters of the
		// data-loss warning; YES lets the restore replace this user's data.
		Dialogs.answer(Tr.WARNING_DATALOSS_TEXT.substring(0, 10), JOptionPane.YES_OPTION);
		BootedApp.onEdt(() -> null);
		// Task ids carry over between databases, so the restored task is looked up by its original
		// id.
		Task restored = service.getTask(task.getId());
		assertEquals("Order beans <fair> & cheap", restored.getLabel());
		assertEquals("Backup project", restored.getParent().getLabel());
		assertEquals(service.getRootProject().getId(), restored.getParent().getParent().getId());
		assertEquals("fun & health", restored.getContexts().iterator().next().getLabel());
		assertEquals(1, restored.getContexts().size());
	}

	@Test
	public void aBackupOfANewerFormatIsRefusedWithItsWarning() throws Exception {
		BootedApp.login("backup_newer");
		Task kept = service.createTask("Kept", service.getRootProject());
		File file = new File(BootedApp.store(), "newer.xml");
		// The version is one above what a new BackupEntity holds, so the file claims a newer
		// format.
		Files.write(file.toPath(), ("<lorrenix version=\"" + (new BackupEntity().version + 1)
				+ "\"><task><id>x</id><label>New</label></task></lorrenix>").getBytes("UTF-8"));
		choose("restore", file);
		Dialogs.answer(Tr.WARNING_IMPORT, JOptionPane.OK_OPTION);
		BootedApp.onEdt(() -> null);
		// The refused restore must leave the existing task in place.
		assertNotNull(service.getTask(kept.getId()));
	}

	@Test
	public void aBackupThatCannotBeWrittenShowsTheError() throws Exception {
		BootedApp.login("backup_full");
		service.createTask("Not on a full disk", service.getRootProject());
		// On Linux, every write to /dev/full fails with no space left, so the backup cannot be
		// written.
		choose("backup", new File("/dev/full"));
		JTextArea error = Dialogs.await(JTextArea.class, t -> t.getText().startsWith(Tr.ERROR_BACKUP_MESSAGE));
		// The error text sits in a JTextArea inside a JOptionPane; setting the pane's value closes
		// the box.
		SwingUtilities.invokeLater(() -> ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, error))
				.setValue(JOptionPane.OK_OPTION));
		BootedApp.onEdt(() -> null);
	}

	/**
	 * Clicks the menu item and picks the file in the file dialog it opens.
	 */
	private static void choose(String item, File file) throws Exception {
		// invokeLater is used because the click opens a modal chooser that blocks the event
		// thread, so onEdt would not return.
		SwingUtilities.invokeLater(() -> BootedApp.menuItem(item).doClick());
		JFileChooser chooser = Dialogs.await(JFileChooser.class, c -> true);
		BootedApp.onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}
}
