/*
 * Stand-in only, not part of the product: reads the data that the stand-in servers
 * (com.lorrenix.stubs) ship on their classpath, for development and tests.
 */
package com.lorrenix.stubs;

import com.lorrenix.core.util.TempDirectory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Classpath data of the stand-ins: single resources as bytes and resource folders as folders on
 * disk.
 */
public final class Resources {

	private Resources() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The classpath resource, e.g. "/rtm-users.json".
	 */
	public static byte[] read(String resource) throws IOException {
		InputStream in = Resources.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException(resource + " not found on the classpath");
		}
		return read(in);
	}

	/**
	 * A classpath folder, e.g. "/update", as a folder on disk: the folder itself when the classes
	 * come from a folder (exec:java), else a copy of its entries in a new temporary folder that is
	 * deleted when the JVM exits (the stand-ins run from a jar).
	 */
	public static File folder(String resource) throws IOException {
		URL url = Resources.class.getResource(resource);
		if (url == null) {
			throw new IOException(resource + " not found on the classpath");
		}
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				throw new IOException("Bad resource URL " + url, e);
			}
		}
		JarURLConnection connection = (JarURLConnection) url.openConnection();
		String prefix = connection.getEntryName() + "/";
		final TempDirectory temp = new TempDirectory();
		temp.create();
		File copy = temp.getDirectory();
		Runtime.getRuntime().addShutdownHook(new Thread("delete " + copy) {
			public void run() {
				temp.dispose();
			}
		});
		JarFile jar;
		try {
			jar = new JarFile(new File(connection.getJarFileURL().toURI()));
		} catch (URISyntaxException e) {
			throw new IOException("Bad resource URL " + url, e);
		}
		try {
			Enumeration<? extends ZipEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
					continue;
				}
				File target = new File(copy, entry.getName().substring(prefix.length()));
				target.getParentFile().mkdirs();
				byte[] bytes = read(jar.getInputStream(entry));
				OutputStream out = new FileOutputStream(target);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
		} finally {
			jar.close();
		}
		return copy;
	}
}
