/*
 * Checks the update check and the in-place upgrade against an HTTP server on the loopback address
 * at the port BootedApp gives. The server is an UpdateServer that serves the update and base
 * folders under the test store. Before each test the folders are rewritten: the update offers
 * 1.0.1 and the install copy holds a changed core.jar, an identical same.jar, a stale.jar that the
 * update lacks, and no release notes. Each test runs UpgradeThread with diff(), a calculator
 * pointed at the install copy, and finish() lets the thread run only up to its restart countdown.
 * The server and the folder root are static state shared by all tests.
 */
package com.lorrenix.client.swing.view.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.Dialogs;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.VersionInfo;
import com.lorrenix.client.swing.update.UpdateChecker;
import com.lorrenix.client.swing.update.UpdateDiffCalculator;
import com.lorrenix.stubs.Http;
import com.lorrenix.stubs.update.UpdateServer;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Update check and upgrade against the stand-in update server at the update URLs' port (BootedApp),
 * serving a newer version built on base. The upgrade runs on a copy of an install folder, install,
 * and is stopped at its restart countdown: the test JVM is never relaunched.
 */
public class UpgradeThreadTest {

	private static File root;
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		BootedApp.boot();
		root = new File(BootedApp.store(), "upgrade");
		// Backlog 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), BootedApp.signInPort()), 0);
		new UpdateServer(new File(root, "update"), new File(root, "base")).register(server);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void folders() throws Exception {
		// A changes file listing 1.0.1 above 1.0.0.
		write("update/version.txt", "1.0.1 (b2)");
		write("update/changes.txt", "# 1.0.1\n * Upgrades in place.\n# 1.0.0\n * First release.\n");
		write("update/files/release-notes.txt", "Notes of 1.0.1");
		write("base/lib/core.jar", "core 1.0.1");
		write("base/lib/same.jar", "same");
		// core.jar differs from the base copy, same.jar matches it, and stale.jar exists only in
		// the install.
		write("install/lib/core.jar", "core 1.0.0");
		write("install/lib/same.jar", "same");
		write("install/lib/stale.jar", "stale");
		// Deleting the release notes makes them a new file every test, whatever a past run
		// installed.
		new File(root, "install/release-notes.txt").delete();
	}

	@After
	public void closeDialogs() throws Exception {
		// Disposes every upgrade dialog after each test, so the next Dialogs.await finds a fresh
		// one.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof UpgradeDialog)
				.forEach(Window::dispose));
	}

	@Test
	public void theCheckFromTheMenuOffersTheNewerVersionAndTheUpgradeInstallsIt() throws Exception {
		// invokeLater, since the check can open a modal dialog.
		SwingUtilities.invokeLater(() -> BootedApp.menuItem("check_updates").doClick());
		UpgradeDialog dialog = Dialogs.await(UpgradeDialog.class, d -> true);
		assertEquals(Tr.UPGRADE_AVAILABLE, dialog.title.getText());
		// Only the entry above 1.0.0 is offered, tagged with its version.
		assertEquals(" * Upgrades in place. (1.0.1)\n", dialog.changes.getText());
		// The status must reach the restart countdown.
		assertTrue(finish(dialog, start(dialog)).startsWith(countdown()));
		assertEquals("core 1.0.1", read("install/lib/core.jar"));
		assertEquals("Notes of 1.0.1", read("install/release-notes.txt"));
		// Files the newer version lacks are removed from the install.
		assertFalse(new File(root, "install/lib/stale.jar").exists());
	}

	@Test
	public void theComparisonListsNewAndChangedFilesAndTheLocalFilesTheNewerVersionLacks() {
		UpdateDiffCalculator diff = diff();
		assertEquals(new HashSet<String>(Arrays.asList("lib/core.jar", "release-notes.txt")), diff.getFilesToUpgrade().keySet());
		assertEquals(Arrays.asList("lib/stale.jar"), diff.getFilesToDelete());
	}

	@Test
	public void aListInUppercaseHexMarksOnlyTheNewAndChangedFiles() throws Exception {
		// Each row of the list starts with a 40-character checksum, which is upper-cased here.
		String list = new UpdateServer(new File(root, "update"), new File(root, "base")).filesList();
		StringBuilder upper = new StringBuilder();
		for (String row : list.split("\n")) {
			upper.append(row.substring(0, 40).toUpperCase()).append(row.substring(40)).append('\n');
		}
		// Serves the upper-cased list at the list path until the finally block removes it.
		HttpContext context = server.createContext(UpdateServer.FILES_LIST_PATH, exchange -> {
			Http.send(exchange, 200, "text/plain; charset=UTF-8", upper.toString());
			exchange.close();
		});
		try {
			// The same two files are marked, so checksum case does not matter.
			assertEquals(new HashSet<String>(Arrays.asList("lib/core.jar", "release-notes.txt")), diff().getFilesToUpgrade().keySet());
		} finally {
			server.removeContext(context);
		}
	}

	@Test
	public void theRestartClassPathListsTheLocalLibrariesWhileTheUpdateServerIsUnreachable() {
		// With the update context removed the server cannot answer, and the class path is built
		// from the local lib folder.
		server.removeContext(UpdateServer.PATH);
		try {
			assertEquals(new HashSet<String>(Arrays.asList("lib/core.jar", "lib/same.jar", "lib/stale.jar")),
					new HashSet<String>(Arrays.asList(diff().getClassPath().replace(diff().getInstallFolder(), "").split(File.pathSeparator))));
		} finally {
			// Registers the server again for the later tests.
			new UpdateServer(new File(root, "update"), new File(root, "base")).register(server);
		}
	}

	@Test
	public void aDownloadNotMatchingItsListedChecksumStopsTheUpgradeBeforeInstalling() throws Exception {
		SwingUtilities.invokeLater(() -> new UpgradeDialog(LorreNix.getFrame(), Tr.UPGRADE_AVAILABLE, new VersionInfo("1.0.1 (b2)", "")));
		UpgradeDialog dialog = Dialogs.await(UpgradeDialog.class, d -> true);
		UpgradeThread upgrade = new UpgradeThread(dialog);
		upgrade.diff = diff();
		// Reads the list now, so it holds the checksum of the unchanged core.jar.
		upgrade.diff.getFilesToUpgrade();
		// The base file then changes, so the downloaded bytes no longer match the listed checksum.
		write("base/lib/core.jar", "core 1.0.1, changed after the list was read");
		dialog.upgradeThread = upgrade;
		upgrade.start();
		assertEquals(Tr.UPGRADE_ERROR_CHECKSUM, finish(dialog, upgrade));
		// Nothing is installed: core.jar keeps its old text and no release notes appear.
		assertEquals("core 1.0.0", read("install/lib/core.jar"));
		assertFalse(new File(root, "install/release-notes.txt").exists());
	}

	@Test(timeout = 30000)
	public void theSameVersionWithAnotherSuffixOffersNoUpgrade() throws Exception {
		// The version in use plus a suffix must count as up to date.
		write("update/version.txt", Configuration.VERSION_STRING.trim() + " nightly");
		SwingUtilities.invokeLater(() -> BootedApp.menuItem("check_updates").doClick());
		// Answers the up-to-date message; the timeout fails the test if it never comes.
		Dialogs.answer(Tr.UPGRADE_UPTODATE, JOptionPane.OK_OPTION);
		assertNull(BootedApp.onEdt(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof UpgradeDialog && w.isShowing()).findFirst().orElse(null)));
	}

	private static String countdown() {
		// The countdown text before its first "{" placeholder, so it matches whatever number is
		// shown.
		return Tr.UPGRADE_RESTARTIN.substring(0, Tr.UPGRADE_RESTARTIN.indexOf('{'));
	}

	/** The calculator of the program, on the install folder copy. */
	private static UpdateDiffCalculator diff() {
		return new UpdateDiffCalculator() {
			@Override
			public String getInstallFolder() {
				// The trailing separator lets the class-path test strip the folder and keep
				// "lib/core.jar".
				return new File(root, "install").getAbsolutePath() + File.separator;
			}
		};
	}

	/** What the dialog's Upgrade button does, with the calculator on the copy. */
	private static UpgradeThread start(UpgradeDialog dialog) {
		UpgradeThread upgrade = new UpgradeThread(dialog);
		upgrade.diff = diff();
		dialog.upgradeThread = upgrade;
		upgrade.start();
		return upgrade;
	}

	/**
	 * Waits until the upgrade ends or counts down to its restart, whose sleep it interrupts; returns
	 * the status shown then.
	 */
	private static String finish(UpgradeDialog dialog, UpgradeThread upgrade) throws Exception {
		// Polls every 20 ms for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (upgrade.isAlive() && !BootedApp.onEdt(dialog.status::getText).startsWith(countdown())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Interrupts again until the thread ends, since one interrupt can arrive before it starts
		// to sleep.
		while (upgrade.isAlive()) {
			upgrade.interrupt();
			upgrade.join(50);
		}
		return BootedApp.onEdt(dialog.status::getText);
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(root, path);
		// Creates missing parent folders; the write replaces any earlier content.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
	}
}
