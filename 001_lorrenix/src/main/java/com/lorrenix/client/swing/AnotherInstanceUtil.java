/*
 * Coordinates one running instance with later launches through two marker files in the login
 * service's store folder. A running instance calls initAnotherInstanceWatchdog, whose thread polls
 * every 500 ms for a fresh request file, replaces any old reply with a new one and brings its
 * window forward. A new launch calls requestAnotherInstanceFocus, which writes the request and
 * polls for the reply, exiting on success or ending through crashBadly. Both sides treat a file as
 * valid only if it was modified within the last 5 seconds, so leftovers from earlier runs are
 * ignored.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.login.improved.ImprovedLoginService;
import com.lorrenix.core.service.ServiceLocator;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lets a second LorreNix instance ask the running one to come to the front. Two files in the login
 * service's store folder form the handshake: the new instance creates signal.tgt, and the running
 * instance answers by creating tgt.signal.
 */
public class AnotherInstanceUtil {
	/**
	 * Each name starts with the platform separator because callers append it directly to the store
	 * folder path, e.g. folder "/x" gives "/x/signal.tgt".
	 */
	public static final String FN_FROM_SIGNAL_TO_LORRENIX = File.separator+"signal.tgt";
	public static final String FN_FROM_LORRENIX_TO_SIGNAL = File.separator+"tgt.signal";
	private static final Log log = LogFactory.getLog(AnotherInstanceUtil.class);
	/**
	 * Deletes both marker files whether or not they exist; any exception, including one from
	 * looking up the service or its store folder, is logged and not thrown.
	 */
	public static final void cleanup()  {
		try {
			ImprovedLoginService ls = ServiceLocator.findService(ImprovedLoginService.class);
			File signalFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_SIGNAL_TO_LORRENIX);
			File responseFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_LORRENIX_TO_SIGNAL);
			signalFile.delete();
			responseFile.delete();
		} catch (Exception e) {
			log.error("Failed to clean up the signal files for the bring-to-front feature.",e);
		}
	}
	/**
	 * The thread is non-daemon and its loop never ends, so once started it keeps the JVM running
	 * until System.exit is called.
	 */
	public static final void initAnotherInstanceWatchdog()  {
		Thread tr = new Thread(new Runnable() {
			public void run()  {
				// Paths are resolved once when the thread starts, so the store folder must already
				// be known then; a later change of folder is not picked up.
				ImprovedLoginService ls = ServiceLocator.findService(ImprovedLoginService.class);
				File signalFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_SIGNAL_TO_LORRENIX);
				File responseFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_LORRENIX_TO_SIGNAL);
				while (true) {
					try {
						// Example: now is 10000 and lastModified is 6000; 6000 > 5000, so the
						// request counts as fresh, while one written before 5000 is ignored.
						if (signalFile.exists() && signalFile.lastModified()>System.currentTimeMillis()-5000) {
							// The request is deleted first so later polls do not answer it again,
							// and the old reply is removed so createNewFile makes a new file with
							// a current timestamp, which the requester's freshness check needs.
							signalFile.delete();
							responseFile.delete();
							try {
								boolean created = responseFile.createNewFile();
								if (!created) {
									log.warn("Unable to create response file!");
								}
							} catch (IOException e) {
								log.warn("Unable to create response file!",e);
							}
							// The window is raised even if no reply could be written; the
							// requester then times out.
							LorreNix.powerfulOpen();
						}
						Thread.sleep(500);
					} catch (Exception e) {
						log.warn("Something unexpected happened with the LorreNix Another Instance Watchdog (TGTAIW)! No problem, will keep working.",e);
					}
				}
			}
		});
		tr.setPriority(Thread.MIN_PRIORITY);
		tr.setDaemon(false);
		tr.setName("Watchdog for Another LorreNix instance");
		tr.start();
	}
	/**
	 * Writes the request, then polls 10 times 500 ms apart, about 5 seconds, for a reply newer
	 * than 5 seconds; on a reply it deletes both files and exits with status 0, otherwise it ends
	 * through LorreNix.crashBadly.
	 */
	public static void requestAnotherInstanceFocus() {
		ImprovedLoginService ls = ServiceLocator.findService(ImprovedLoginService.class);
		
		// Translations are loaded before the crashBadly calls below, which pass Tr.ERROR_LAUNCH.
		Tr.initTranslations();

		try {
			File signalFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_SIGNAL_TO_LORRENIX);
			// createNewFile leaves an existing file and its old timestamp untouched, so deleting
			// first is what gives the request a current timestamp.
			signalFile.delete();
			signalFile.createNewFile();
			for (int i=0;i<10;i++) {
				Thread.sleep(500);
				File responseFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_LORRENIX_TO_SIGNAL);
				if (responseFile.exists() && responseFile.lastModified()>System.currentTimeMillis()-5000) {
					log.info("Received focus confirmation from another LorreNix instance. Trying to remove confirmation signal and exiting.");
					responseFile.delete();
					signalFile.delete();
					System.exit(0);
				}
			}
			log.error("Timeout occurred while waiting for another LorreNix instance to respond!");
			LorreNix.crashBadly("Timeout occurred while waiting for another LorreNix instance to respond!\nRemove .lock.db files from "+ls.getStoreFolder()+" and try again!",Tr.ERROR_LAUNCH);
		} catch (Exception e) {
			log.error("Unable to notify another LorreNix instance to focus!");
			LorreNix.crashBadly("Unable to notify another LorreNix instance to focus!",Tr.ERROR_LAUNCH);
		}
	}
	/**
	 * Writes a fresh request and returns at once without waiting for any reply; failure to create
	 * the file is only logged.
	 */
	public static void requestFocusNoTimeout() {
		ImprovedLoginService ls = ServiceLocator.findService(ImprovedLoginService.class);
		File signalFile = new File(ls.getStoreFolder()+AnotherInstanceUtil.FN_FROM_SIGNAL_TO_LORRENIX);
		signalFile.delete();
		try {
			signalFile.createNewFile();
		} catch (IOException e) {
			log.warn("Error while creating ping to notify any existing lorrenix instances. ok to ignore!",e);
		}
	}
}
