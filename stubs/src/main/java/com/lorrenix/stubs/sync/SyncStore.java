/*
 * Stand-in only, not part of the product: the revision counters and stored containers of the
 * stand-in sync server (SyncServer, SyncRelay), which replaces the LorreNix sync server during
 * development and tests.
 */
package com.lorrenix.stubs.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Per user: the head revision (0 before the first container) and every container taken so far, in
 * the order taken, kept in one JSON file that is rewritten after every change. A container is kept
 * as it came: its body (the client's JSON text) and its string properties.
 */
public class SyncStore {

	private static final String CHARSET = "UTF-8";

	private final File file;
	private final Gson gson = new GsonBuilder().create();
	private Content content;

	/** The file's content. */
	private static class Content {
		Map<String, Account> users = new TreeMap<String, Account>();
	}

	private static class Account {
		long head;
		List<Container> containers = new ArrayList<Container>();
	}

	/**
	 * One container taken from a client: the revision it brought the head to, its body and its
	 * properties.
	 */
	public static class Container {
		private long revision;
		private String body;
		private Map<String, String> properties;

		Container(long revision, String body, Map<String, String> properties) {
			this.revision = revision;
			this.body = body;
			this.properties = properties;
		}

		public long getRevision() {
			return revision;
		}

		public String getBody() {
			return body;
		}

		public Map<String, String> getProperties() {
			return properties;
		}
	}

	/**
	 * Reads the store from the file, or starts empty when it does not exist yet.
	 */
	public SyncStore(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			Reader in = new InputStreamReader(new FileInputStream(file), CHARSET);
			try {
				content = gson.fromJson(in, Content.class);
			} finally {
				in.close();
			}
		}
		if (content == null) {
			content = new Content();
		}
	}

	/**
	 * The user's head revision; 0 for a user without containers.
	 */
	public synchronized long getHead(String username) {
		Account account = content.users.get(username);
		return account == null ? 0 : account.head;
	}

	/**
	 * Keeps a container taken at the given revision, which becomes the user's head.
	 */
	public synchronized void add(String username, long revision, String body, Map<String, String> properties)
			throws IOException {
		Account account = content.users.get(username);
		if (account == null) {
			account = new Account();
			content.users.put(username, account);
		}
		account.containers.add(new Container(revision, body, new LinkedHashMap<String, String>(properties)));
		account.head = revision;
		save();
	}

	/**
	 * The user's containers whose revision is above the given one, in the order taken.
	 */
	public synchronized List<Container> getAfter(String username, long revision) {
		List<Container> result = new ArrayList<Container>();
		Account account = content.users.get(username);
		if (account != null) {
			for (Container container : account.containers) {
				if (container.revision > revision) {
					result.add(container);
				}
			}
		}
		return result;
	}

	private void save() throws IOException {
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), CHARSET);
		try {
			gson.toJson(content, out);
		} finally {
			out.close();
		}
	}
}
