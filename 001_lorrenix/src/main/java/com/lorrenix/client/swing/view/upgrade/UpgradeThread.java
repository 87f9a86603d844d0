/*
 * Runs the upgrade on a background thread. It asks UpdateDiffCalculator for a map of relative file
 * paths to expected digests, downloads each file into a temporary directory and verifies it. It
 * then copies the files into the install folder, deletes obsolete files and relaunches the
 * program. Status and progress reach the UI only through the dialog's methods, which block this
 * thread until the event thread applies them. The stop flag, set by stopThread from the event
 * thread, is checked before each download and once after the download loop, but not during
 * installation.
 */
package com.lorrenix.client.swing.view.upgrade;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.update.UpdateDiffCalculator;
import com.lorrenix.core.util.FileUtil;
import com.lorrenix.core.util.TGTUtil;
import com.lorrenix.core.util.TempDirectory;
import com.lorrenix.core.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpgradeThread extends Thread {

	private static final Log log = LogFactory.getLog(UpdateDiffCalculator.class);

	TempDirectory temp = null;

	UpgradeDialog dialog;
	/**
	 * Volatile, so a write from the event thread is seen by this thread's loop.
	 */
	volatile boolean stop = false;
	UpdateDiffCalculator diff = new UpdateDiffCalculator();
	
	
	UpgradeThread(UpgradeDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		dialog.disableButtons();
		dialog.enableCancel();
		dialog.setStatus(Tr.UPGRADE_CHECKING);
		
		Hashtable<String, String> files = diff.getFilesToUpgrade();
		
		// A missing or empty map ends the run with an error status before any temp directory is
		// created.
		if (files == null || files.size() == 0) {
			dialog.setStatus(Tr.UPGRADE_ERROR_NOFILES);
			return;
		}
		dialog.setStatus(MessageFormat.format(Tr.UPGRADE_FILES, files.size()));
		
		temp = new TempDirectory();
		temp.create();
		
		// On a failed or stopped download the partial temp files are removed. The dialog is closed
		// only when a stop request caused the failure, and in either case killThread lets the
		// second button close the dialog.
		if (!downloadFiles(files)) {
			temp.dispose();

			if (stop)
				closeDialog();
			dialog.killThread();
			return;
		}
		
		// Catches a stop request that arrived after the loop's last check, before anything in the
		// install folder is touched.
		if (stop) {
			temp.dispose();
			closeDialog();
			return;
		}
		dialog.setStatus(Tr.UPGRADE_INSTALLING);
		// The buttons stay disabled during installation, so no stop request can interrupt the copy
		// halfway.
		dialog.disableButtons();
		
		if (!installFiles(files)) {
			dialog.setStatus(Tr.UPGRADE_ERROR_INSTALLING);
			temp.dispose();
			dialog.enableCancel();
			dialog.killThread();
			return;
		}
		
		deleteFiles();
		
		temp.dispose();
		restartProgram(5);
	}

	private void deleteFiles() {
		ArrayList<String> filesToDelete = diff.getFilesToDelete();
		
		for (String fileString : filesToDelete) {
			// The install folder and the entry are joined by plain string concatenation and then
			// canonicalised by isInsideFolder; an entry such as ../x that resolves outside the
			// folder is logged and skipped.
			File f = new File(diff.getInstallFolder() + fileString);
			
			if (!isInsideFolder(new File(String.valueOf(diff.getInstallFolder())), f)) {
				log.warn("Skipping delete outside install folder: " + fileString);
				continue;
			}
			
			log.info("Trying to delete: " + fileString + " (" + f + ")");
			log.debug(".. result:" + f.delete());
		}
	}

	/**
	 * With count 5 the status shows 5, 4, 3, 2, 1 at one-second intervals before restarting; an
	 * interrupt skips the restart entirely.
	 */
	private void restartProgram(int count) {
		try {
			for (int i = count; i > 0; i--) {
				dialog.setStatus(MessageFormat.format(Tr.UPGRADE_RESTARTIN, i));
				Thread.sleep(1000);
			}
			dialog.setStatus(Tr.UPGRADE_FINISHED);
			
			doRestart();
			
		} catch (InterruptedException e) {
			/* no-op */
		}
	}


	private void doRestart() {
		
		// Uses the java binary of the running installation, with the class path supplied by the
		// calculator.
		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] toExec = new String[]{javaBin, "-cp", diff.getClassPath(), "-Xms32m", "-Xmx128m", "-Dsun.java2d.d3d=false", "com.lorrenix.client.swing.Launcher" };

		try {
			Runtime.getRuntime().exec(toExec);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Exits only after the new process has started; if exec throws, this process keeps running
		// with the finished status shown.
		System.exit(0);
	}

	private boolean installFiles(Hashtable<String, String> files) {
		log.debug("install folder: " +diff.getInstallFolder());
		// Stops at the first failed copy; files already copied stay in the install folder.
		for (String fileString : files.keySet()) {
			if (!copyToInstallFolder(fileString))
				return false;
		}
		return true;
	}

	private boolean copyToInstallFolder(String fileString) {
		try {
			File target = new File(diff.getInstallFolder() + fileString);
			File source = new File(temp.getDirectory().getPath() + File.separator + fileString);
			// The target under the install folder and the source under the temp directory must
			// both pass the containment check, or the copy counts as failed.
			if (!isInsideFolder(new File(String.valueOf(diff.getInstallFolder())), target)
					|| !isInsideFolder(new File(temp.getDirectory().getPath()), source))
				return false;
			(new File(target.getParent())).mkdirs();
			FileUtil.copy(source, target);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private boolean downloadFiles(Hashtable<String, String> files) {
		int i = 0;
		for (String fileString : files.keySet()) {
			if (stop)
				return false;
			
			dialog.setProgress(0, i, files.size());
			dialog.setStatus(MessageFormat.format(Tr.UPGRADE_DOWNLOADING, i + 1, files.size()));
			
			File file = new File(temp.getDirectory().getPath() + File.separator + fileString);
			if (!isInsideFolder(new File(temp.getDirectory().getPath()), file)) {
				dialog.setStatus(Tr.UPGRADE_ERROR_DOWNLOADING);
				return false;
			}
			File dir = new File(file.getParent());
			dir.mkdirs();
			
			try {

				// Where the separator is not '/', each separator in the relative path becomes '/'
				// in the download URL, e.g. a\b.jar becomes a/b.jar.
				if (File.separator.equals("/")) {
					UrlUtil.saveUrlToFile(Configuration.UPGRADE_DOWNLOAD_URL + fileString, file);
				}
				else {
					UrlUtil.saveUrlToFile(Configuration.UPGRADE_DOWNLOAD_URL + fileString.replaceAll(Matcher.quoteReplacement(File.separator), "/"), file);
				}
			}
			catch (IOException e) {
				log.debug(e);
				dialog.setStatus(Tr.UPGRADE_ERROR_DOWNLOADING);
				return false;
			}
			
			String hash = files.get(fileString);
			String filename = file.getPath();
			
			if (!checkHash(hash, filename)) {
				dialog.setStatus(Tr.UPGRADE_ERROR_CHECKSUM);
				return false;
			}
			
			// i counts verified files, so after the loop the bar is set full, for example 3 of 3.
			i++;
		}
		dialog.setProgress(0, files.size(), files.size());
		return true;
	}
	
	private boolean checkHash(String hash, String filename) {
		try {
			byte[] digest = UpdateDiffCalculator.getDigestForFile(filename);
			// The hex digest is lowercased, so the map's expected value must be lowercase hex to
			// match; a read error counts as a mismatch.
			String sha1 = TGTUtil.toHexString(digest).toLowerCase();
			
			if (sha1.equals(hash))
				return true;
			return false;
		}
		catch (IOException e) {
			return false;
		}
	}

	private void closeDialog() {
		dialog.close();
	}

	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			// Appending the separator stops a sibling such as /opt/app2 from matching the base
			// /opt/app. The base itself also fails the check, because its canonical form has no
			// trailing separator. An IOException during canonicalisation returns false.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}

	public void stopThread() {
		stop = true;
	}

}
