/*
 * Decides which install files to download, replace or delete by comparing SHA-1 digests of local
 * files with a published list of "sha1 path" lines, and builds a classpath from the local files.
 * Both tables map a relative path using the platform separator to a lowercase hex digest.
 * loadLocalAndLatest fills the local and latest fields lazily and caches them on the instance, so
 * getFilesToUpgrade and getFilesToDelete share one snapshot, while getClassPath clears the cache
 * first. The published paths are rejected if they resolve outside the install folder.
 */
package com.lorrenix.client.swing.update;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.core.util.TGTUtil;
import com.lorrenix.core.util.UrlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Figures out which files to upgrade.
 * 
 */
public class UpdateDiffCalculator {

	private static final Log log = LogFactory.getLog(UpdateDiffCalculator.class);
	Hashtable<String, String> local = null;
	Hashtable<String, String> latest = null;
	/**
	 * This is the working directory with a trailing separator, so keys such as "lib/x.jar" can be
	 * appended directly.
	 */
	private String installFolder = new File("").getAbsolutePath()+File.separator;

	public UpdateDiffCalculator() {
		if(!new File(installFolder+"lib"+File.separator+"lorrenix.jar").exists()) {
			installFolder = ""; // lorrenix.jar not found under lib, use relative paths
		}
	}
	
	public String getInstallFolder() {
		return installFolder;
	}

	public static byte[] getDigestForFile(String fn) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			// The stream is reassigned to the DigestInputStream below, so the close in finally
			// also closes the file stream. A missing file throws IOException to the caller.
			InputStream is = new FileInputStream(fn);
			byte[] buffer = new byte[1024];
			try {
				is = new DigestInputStream(is, md);
				// read the file and update the hash calculation
				while (is.read(buffer) != -1) {
				}
			} finally {
				is.close();
			}
			// The 20-byte SHA-1 value; null is returned only when the algorithm is unavailable.
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private void loadExisting(String dir, String dirPrefix, Dictionary<String, String> table, boolean validateCurrentDir) {
		if(validateCurrentDir && !new File("version_info.txt").exists()) {
			log.warn("version_info.txt not found in launch directory, unable to perform auto-update check! Looked at "+new File(".").getAbsolutePath());
			return; // Not location of LorreNix data...
		}
		// File.list returns null for a missing folder or a non-directory, which leaves the table
		// unchanged.
		String[] files = new File(dir+dirPrefix).list();
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith("."))
				continue; // Ignore this folder...
			File file = new File(dir + dirPrefix + File.separator + files[i]);

			if (file.isFile()) {
				try {
					// Keys are prefix-relative, for example "lib/sub/a.jar", to match the paths in
					// the published list. A file that fails to hash gets no key, so it is later
					// listed as a download.
					String relpath = dirPrefix + File.separator + files[i];
					digest(dir, relpath, table);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (file.isDirectory()) {
				loadExisting(dir, dirPrefix+File.separator+file.getName(), table, validateCurrentDir);
			}
		}
	}
	
	private static void digest(String dir, String relpath, Dictionary<String, String> table) throws IOException {
		byte[] digest = getDigestForFile(dir + relpath);
		table.put(relpath, TGTUtil.toHexString(digest).toLowerCase());
	}

	private void clearLocalAndLatest() {
		latest = null;
		local = null;
	}
	
	public boolean loadLocalAndLatest() {
		// The local table is built once and kept even when the fetch below fails. A failed fetch
		// leaves latest null, so the next call retries only the network part.
		if (local == null) {
			local = new Hashtable<String, String>();
			log.debug("Install folder: "+getInstallFolder());
			/* Here we add the other libraries jars too in order to verify that they get
			 * upgraded - they have not been swapped manually... */
			loadExisting(getInstallFolder(), "lib", local, false);
			try {
				digest(getInstallFolder(), "lorrenix.exe", local);
			} catch (IOException e) {
				// A missing lorrenix.exe just has no entry, so it is listed as a new download.
				log.error("Failed to calculate local lorrenix.exe digest!", e);
			}
		}
		if (latest == null) {
			latest = loadLatest();
			if(latest==null)
				return false; // Cannot connect...
		}
		return true;
	}

	public Hashtable<String, String> getFilesToUpgrade() {
		if (!loadLocalAndLatest())
			return null;

		// Yields null when the list cannot be loaded, otherwise a map from path to expected
		// digest.
		return getFileDifference(local, latest);
	}
	
	public ArrayList<String> getFilesToDelete() {
		if (!loadLocalAndLatest())
			return null;
		ArrayList<String> toDelete = new ArrayList<String>();
		// Any local file absent from the published list, including the executable entry, is
		// reported for deletion.
		for(String key : local.keySet()) {
			if(!latest.containsKey(key)) {
				toDelete.add(key);
			}
		}
		return toDelete;
	}

	/**
	 * Return a list of files which must be upgraded when comparing the first
	 * snapshot with the second snapshot.
	 */
	private Hashtable<String, String> getFileDifference(Hashtable<String, String> local, Hashtable<String, String> latest) {
		Hashtable<String,String> filelist = new Hashtable<String, String>();
		
		// Find all new and changed files
		for(String key : latest.keySet()) {
			// For example, latest {a:1, b:2} against local {a:1, b:9} yields {b:2}; a path only in
			// latest is added as a download.
			if(!local.containsKey(key)) {
				log.debug("Must download: "+key);
				filelist.put(key, latest.get(key));
			} else {
				// Both sides are lowercase hex.
				if(!local.get(key).equals(latest.get(key))) {
					log.debug("Must upgrade: "+key);
					filelist.put(key, latest.get(key));
				}
			}
		}
		
		return filelist;
	}


	private Hashtable<String, String> loadLatest() {
		String sha1sums = UrlUtil.loadUrl(Configuration.UPGRADE_FILES_URL);
		if (sha1sums == null)
			return null;
		// 42C78659366B3D6D566FF6640F3D6DCD513072A0 doc/jdocs/allclasses-frame.html
		Hashtable<String, String> table = new Hashtable<String, String>();
		String[] rows = sha1sums.split("\n");
		for (String row : rows) {
			// Splitting at the first space only keeps paths that contain spaces intact. Rows
			// without a 40-character digest are skipped without a warning.
			String[] data = row.split(" ", 2);
			if (data.length == 2 && data[0].length() == 40) {
				if(!File.separator.equals("/")) {
					// quoteReplacement is needed because a backslash separator is special in
					// replacement text.
					data[1] = data[1].replaceAll("/", Matcher.quoteReplacement(File.separator));
				}
				if(!isInsideInstallFolder(data[1])) {
					log.warn("Ignoring upgrade entry outside the install folder: "+data[1]);
					continue;
				}
				table.put(data[1], data[0].toLowerCase());
			}
		}

		return table;
	}

	private boolean isInsideInstallFolder(String relpath) {
		try {
			String folder = getInstallFolder();
			// Canonical paths resolve ".." and links. For base "/opt/app", "../etc/x" becomes
			// "/opt/etc/x" and is rejected. The trailing separator stops "/opt/app2/x" from
			// matching. An IOException rejects the entry.
			File base = new File(folder.length() > 0 ? folder : ".").getCanonicalFile();
			File target = new File(base, relpath).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws NoSuchAlgorithmException, IOException {
		UpdateDiffCalculator c = new UpdateDiffCalculator();
		Hashtable<String, String> local = new Hashtable<String, String>();
		// Prints each entry in the same "digest path" shape that loadLatest parses.
		c.loadExisting("target/lorrenix/", "lib", local, false);
		digest("target/lorrenix/", "lorrenix.exe", local);
		for (String key : local.keySet()) {
			System.out.println(local.get(key) + " " + key);
		}
	}

	/**
	 * Returns a classpath built from the local files found under the install
	 * folder.
	 */
	public String getClassPath() {
		// The cache is cleared so that files replaced by an update are seen. The local table is
		// filled even when the fetch fails, so a classpath is still built offline.
		clearLocalAndLatest(); // Need to re-calculate if an update has been done...
		loadLocalAndLatest();
		String classpath = "";
		if (this.local != null) {
			// Entries come out in Hashtable iteration order and are joined with the platform path
			// separator; the executable entry is included when it was hashed.
			for (String relpath : this.local.keySet()) {
				classpath += (classpath.length() > 0 ? File.pathSeparator : "")
						+ getInstallFolder() + relpath;
			}
		}
		return classpath;
	}
}
