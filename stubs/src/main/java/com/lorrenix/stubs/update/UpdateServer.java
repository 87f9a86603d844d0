/*
 * Stand-in only, not part of the product: a small replacement of the LorreNix update server, for
 * development and tests. It serves a newer version to the client's UpdateChecker and UpgradeThread
 * (tgt.properties version.url, version.changes.url, upgrade.files.url, upgrade.download.url).
 */
package com.lorrenix.stubs.update;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.lorrenix.stubs.Http;
import com.lorrenix.stubs.Resources;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The update pages, added to the stand-in HTTP server under {@value #PATH}:
 * <ul>
 * <li>{@value #VERSION_PATH}: the file {@value #VERSION_FILE} as it is, the newer version's string,
 * e.g. "1.0.1 (b2)" (UpdateChecker compares it up to its first ')' with the client's
 * version_info.txt).</li>
 * <li>{@value #CHANGES_PATH}: the file {@value #CHANGES_FILE} as it is, the change list with
 * "# &lt;version&gt;" header lines, newest first.</li>
 * <li>{@value #FILES_LIST_PATH}: one line "&lt;sha1 in lowercase hex&gt; &lt;relative path&gt;"
 * per file of the newer version, '/' separated, sorted by path, computed at each request.</li>
 * <li>{@value #DOWNLOAD_PATH}&lt;relative path&gt;: that file; any path not in the list is 404.</li>
 * </ul>
 * The newer version's files are those of the base folder (the install folder of the current build,
 * optional), replaced or joined by those of the folder {@value #FILES_FOLDER} beside the two text
 * files; names starting with '.' are left out, as the client does. When the base holds
 * {@value #PRODUCT_JAR} and {@value #FILES_FOLDER} does not, the newer version's jar is the base's
 * with its /{@value #VERSION_ENTRY} set to {@value #VERSION_FILE}, so the upgraded program reports
 * the new version. The client deletes every local file of lib/ that the list lacks: without a base,
 * an upgrade empties lib/ of the install folder it runs in.
 */
public class UpdateServer {
	private static final Logger log = Logger.getLogger(UpdateServer.class.getName());

	public static final String PATH = "/update/";
	public static final String VERSION_PATH = PATH + "version.txt";
	public static final String CHANGES_PATH = PATH + "changes.txt";
	public static final String FILES_LIST_PATH = PATH + "sha1sums.txt";
	public static final String DOWNLOAD_PATH = PATH + "files/";

	/** The shipped example of a newer version: a classpath folder. */
	public static final String RESOURCE = "/update";
	public static final String VERSION_FILE = "version.txt";
	public static final String CHANGES_FILE = "changes.txt";
	public static final String FILES_FOLDER = "files";
	public static final String PRODUCT_JAR = "lib/lorrenix.jar";
	public static final String VERSION_ENTRY = "version_info.txt";

	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final String BINARY = "application/octet-stream";

	private final File folder;
	private final File base;

	/** The rewritten product jar and what it was made from. */
	private byte[] productJar;
	private String productJarSource;

	/**
	 * @param folder holds {@value #VERSION_FILE}, {@value #CHANGES_FILE} and {@value #FILES_FOLDER}
	 * @param base the install folder the newer version is built on, or null
	 */
	public UpdateServer(File folder, File base) {
		this.folder = folder;
		this.base = base;
	}

	/**
	 * The shipped example (classpath folder {@value #RESOURCE}) on the given base.
	 */
	public static UpdateServer shipped(File base) throws IOException {
		return new UpdateServer(Resources.folder(RESOURCE), base);
	}

	public File getFolder() {
		return folder;
	}

	public File getBase() {
		return base;
	}

	/**
	 * Adds the update pages to the server.
	 */
	public void register(HttpServer server) {
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				try {
					if (!"GET".equals(exchange.getRequestMethod())) {
						Http.send(exchange, HttpURLConnection.HTTP_BAD_METHOD, TEXT, "GET only\n");
					} else if (VERSION_PATH.equals(path)) {
						Http.send(exchange, HttpURLConnection.HTTP_OK, TEXT, readFile(new File(folder, VERSION_FILE)));
					} else if (CHANGES_PATH.equals(path)) {
						Http.send(exchange, HttpURLConnection.HTTP_OK, TEXT, readFile(new File(folder, CHANGES_FILE)));
					} else if (FILES_LIST_PATH.equals(path)) {
						Http.send(exchange, HttpURLConnection.HTTP_OK, TEXT, filesList());
					} else if (path.startsWith(DOWNLOAD_PATH)) {
						byte[] content = content(path.substring(DOWNLOAD_PATH.length()), files());
						if (content == null) {
							Http.send(exchange, HttpURLConnection.HTTP_NOT_FOUND, TEXT, "Not in the newer version: " + path + "\n");
						} else {
							Http.send(exchange, HttpURLConnection.HTTP_OK, BINARY, content);
						}
					} else {
						Http.send(exchange, HttpURLConnection.HTTP_NOT_FOUND, TEXT, "Not found\n");
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "Failure on " + path, e);
					Http.send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, TEXT, "Server error: " + e + "\n");
				} finally {
					exchange.close();
				}
			}
		});
	}

	/**
	 * The text of {@value #FILES_LIST_PATH}.
	 */
	public String filesList() throws IOException {
		Map<String, File> files = files();
		StringBuilder list = new StringBuilder();
		for (String path : files.keySet()) {
			list.append(sha1(content(path, files))).append(' ').append(path).append('\n');
		}
		return list.toString();
	}

	/**
	 * The newer version's files by relative path: the base's, then those of
	 * {@value #FILES_FOLDER} over them.
	 */
	private Map<String, File> files() {
		Map<String, File> files = new TreeMap<String, File>();
		if (base != null) {
			collect(base, "", files);
		}
		collect(new File(folder, FILES_FOLDER), "", files);
		return files;
	}

	private static void collect(File dir, String prefix, Map<String, File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				collect(child, prefix + child.getName() + "/", files);
			} else if (child.isFile()) {
				files.put(prefix + child.getName(), child);
			}
		}
	}

	/**
	 * The bytes served for the path, or null when the newer version has no such file.
	 */
	private byte[] content(String path, Map<String, File> files) throws IOException {
		File file = files.get(path);
		if (file == null) {
			return null;
		}
		if (PRODUCT_JAR.equals(path) && base != null && file.equals(new File(base, PRODUCT_JAR))) {
			return productJar(file);
		}
		return readFile(file);
	}

	/**
	 * The base's product jar with /{@value #VERSION_ENTRY} replaced by {@value #VERSION_FILE}; made
	 * again only when the jar or the version changed, so the list and the download agree.
	 */
	private synchronized byte[] productJar(File jar) throws IOException {
		byte[] version = readFile(new File(folder, VERSION_FILE));
		String source = jar.getAbsolutePath() + " " + jar.lastModified() + " " + jar.length() + " "
				+ new String(version, Http.CHARSET);
		if (source.equals(productJarSource)) {
			return productJar;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(readFile(jar)));
		try {
			ZipOutputStream out = new ZipOutputStream(bytes);
			boolean written = false;
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				ZipEntry copy = new ZipEntry(entry.getName());
				copy.setTime(entry.getTime());
				out.putNextEntry(copy);
				if (VERSION_ENTRY.equals(entry.getName())) {
					out.write(version);
					written = true;
				} else {
					out.write(Resources.read(new NonClosing(in)));
				}
				out.closeEntry();
			}
			if (!written) {
				ZipEntry added = new ZipEntry(VERSION_ENTRY);
				added.setTime(jar.lastModified());
				out.putNextEntry(added);
				out.write(version);
				out.closeEntry();
			}
			out.close();
		} finally {
			in.close();
		}
		productJar = bytes.toByteArray();
		productJarSource = source;
		log.info("Newer version's " + PRODUCT_JAR + ": " + jar + " with " + VERSION_ENTRY + " \""
				+ new String(version, Http.CHARSET) + "\"");
		return productJar;
	}

	/** Reads one zip entry: closing it leaves the zip stream open. */
	private static class NonClosing extends FilterInputStream {
		NonClosing(InputStream in) {
			super(in);
		}

		public void close() {
		}
	}

	private static byte[] readFile(File file) throws IOException {
		return Resources.read(new FileInputStream(file));
	}

	private static String sha1(byte[] content) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest(content)) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
