/*
 * Runs as a background thread that checks for a newer release once on start and then every two
 * hours, and the same check can also be called directly through the static checkForLatest. The
 * check fetches the latest version string and trims it and the running version after the first
 * ')'. If they differ, it downloads the change list and extractChanges keeps only the entries
 * newer than the running version. If they match, on Windows checkTgtExe compares the SHA-1 of the
 * local executable with the published checksum list. Either case hands a message to the UI
 * service, and interrupting the thread while it sleeps ends the loop.
 */
package com.lorrenix.client.swing.update;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.service.Service;
import com.lorrenix.core.util.TGTUtil;
import com.lorrenix.core.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Periodically checks for updates on the internet.
 * 
 */
public class UpdateChecker extends Thread implements Service {

	private static final Log log = LogFactory.getLog(UpdateChecker.class);

	public UpdateChecker() {
		// Names the thread so it can be identified in thread dumps and logs.
		super("UpdateChecker thread");
	}
	
	public void run() {
		for (;;) {
			// The check runs before the first sleep, so starting the thread checks right away.
			checkForLatest();

			try {
				// 2*3600*1000 = 7,200,000 ms, which is two hours between checks.
				Thread.sleep(2*3600*1000); // Sleep a while...
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the endless loop and ends the thread.
				break;
			}
		}
	}

	/**
	 * Returns whether a newer version was found, or null when no check was made.
	 */
	public static final Boolean checkForLatest() {
		// Offline mode returns null before any network access, so the UI receives no event.
		if (LorreNix.getUIService().isWorkOffline()) {
			log.debug("Work offline mode enabled, not checking for updates!");
			return null; // Do not check for updates if working offline...
		}
		String latest = UrlUtil.loadUrl(Configuration.LATEST_VERSION_URL);
		// A null result is treated as "cannot connect" and also yields null rather than false.
		if(latest==null)
			return null; // Cannot connect...
		String currentVersion = Configuration.VERSION_STRING;
		// The untrimmed text is kept because it is what the UI message receives, not the cut
		// version.
		String origLatest = latest;
		// Cut off beyond ')'
		int pos = latest.indexOf(')');
		// For example, "1.4.9 (b456) extra" becomes "1.4.9 (b456)"; pos>0 leaves text alone when
		// ')' is missing or is the first character.
		if(pos>0) {
			latest = latest.substring(0, pos+1);
		}
		pos = currentVersion.indexOf(')');
		if(pos>0) {
			currentVersion = currentVersion.substring(0, pos+1);
		}

		log.info("Latest version URL: "+Configuration.LATEST_VERSION_URL);
		log.info("Latest version: "+latest);
		log.info("Current version: " + currentVersion);
		
		// If versions differ, download change list and construct string...
		boolean fire = false;
		String msg = "";
		if (latest != null && !latest.equals(currentVersion)) {
			String changelist = UrlUtil.loadUrl(Configuration.VERSION_CHANGES_URL);
			StringBuffer changes = extractChanges(currentVersion, changelist);
			msg = msg + changes.toString();
			fire = true; // New version available...
		}

		// Runs only when no version change was found, so a version update takes priority over the
		// executable mismatch message.
		if (!fire && checkTgtExe() && LorreNix.isWin()) {
			msg = "Please uninstall LorreNix and install the newest version from http://product.example\n" +
					"We are very sorry for the invonvenience but this is needed in order to get one of the files properly upgraded!\n" +
					"Your data WILL be safe, uninstall will NOT delete it!\n" +
					"Use the 'Later' button or X at the top right of this window to close it.\n" +
					"\n" +
					"Thank you and please e-mail dev@product.example if you encounter any surprises during this process.\n" +
					"\n" +
					"Your LorreNix devteam";
			fire = true; // New version available...
		}

		if (fire) {
			LorreNix.getUIService().fireNewVersionMessage(origLatest, msg);
		}
		return fire;
	}
	
	/**
	 * Returns true only when the checksum list loads, has an entry for the executable, the local
	 * file exists and can be hashed, and the two lowercase hex digests differ; every other path
	 * returns false.
	 */
	private static boolean checkTgtExe() {
		String url = Configuration.UPGRADE_FILES_URL;
		String sha1sums = UrlUtil.loadUrl(url);
		if(sha1sums!=null) {
			int idx = sha1sums.indexOf(" lorrenix.exe");
			if(idx==-1)
				return false; // Not found...
			// Assumes lines of the form "<40-char sha1> lorrenix.exe", taking the 40 characters just
			// before the name.
			String tgtsha1 = sha1sums.substring(idx-40, idx).toLowerCase();
			// The relative path resolves against the process working directory, not the install
			// folder.
			String localFn = ".\\lorrenix.exe";
			File localf = new File(localFn);
			if(!localf.exists()) {
				log.info("Local lorrenix.exe not found for potential upgrade. Not found: "+localf.getAbsolutePath());
				return false;
			}
			byte[] digest;
			try {
				digest = UpdateDiffCalculator.getDigestForFile(localFn);
			} catch (IOException e) {
				log.error("Failed to calculate digest for local lorrenix.exe file. Not upgrading.", e);
				return false;
			}
			String localsha1 = TGTUtil.toHexString(digest).toLowerCase();
			log.info("Comparing local lorrenix.exe sha1 '"+localsha1+"' with the latest: '"+tgtsha1+"'");
			if(localsha1!=null && tgtsha1!=null && !localsha1.equals(tgtsha1)) {
				log.info("lorrenix.exe sha1 differes, fireing upgrade request.");
				return true;
			}
		}
		return false;
	}
	
	// e.g. 1.4.8
	private static StringBuffer extractChanges(String current, String changelist) {
		// Here we remove revision number...
		String bare = current.split(" ")[0];
		// For example, "1.4.8-rc1 (b123)" becomes "1.4.8" after splitting on the space and then on
		// '-'.
		bare = bare.split("-")[0];
		log.info("Bare version number for change list scanning: ("+bare+")");
		String ver;
		if (changelist == null) {
			changelist = "No changes.";
		} else {
			// Line endings are normalised first so the later split on "\n" works for CRLF and CR
			// text.
			changelist = changelist.replaceAll("\r\n", "\n");
			changelist = changelist.replaceAll("\r", "\n");
		}
		// First we get to correct line, 
		String[] rows = changelist.split("\n");
		StringBuffer changes = new StringBuffer();
		
		ver = "";
		// Lines starting with '#' set the section version. Text lines are kept with that version
		// appended until the section of the running version has been passed. For "#1.5.0, A,
		// #1.4.8, B, #1.4.7" and bare "1.4.8" the result is "A (1.5.0)", and the loop breaks at
		// "#1.4.7". Lines before any header get "()", and if the running version never appears,
		// every text line is kept.
		for(String row : rows) {
			if (row.startsWith("#")) {
				if (bare.equalsIgnoreCase(ver)) {
					break;
				}
				ver = row.substring(1).trim();
			} else if(!bare.equalsIgnoreCase(ver)){
				changes.append(row+" ("+ver+")\n");
			}
		}
		
		return changes;
	}
	
	/**
	 * Fetches the change list and runs the executable checksum comparison, discarding both
	 * results, so only the network calls and logging are exercised.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, IOException {
		String current = "1.4.8 (b123123)";
		UrlUtil.loadUrl(Configuration.VERSION_CHANGES_URL);
		checkTgtExe();
	}
}
