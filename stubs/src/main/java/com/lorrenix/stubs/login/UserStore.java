/*
 * Stand-in only, not part of the product: the account file of the stand-in sign-in server
 * (SignInServer), which replaces the LorreNix sign-in service during development and tests.
 */
package com.lorrenix.stubs.login;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrenix.core.util.Encryption;

/**
 * The accounts of the stand-in sign-in server, kept in one JSON file that is rewritten after every
 * change. Per user: the password hash as made by Encryption.encryptToBytes(password) (hash and
 * salt), the key store the client uploaded (JKS bytes protected by the login password) and the
 * paid flag. Binary values are stored Base64 encoded.
 */
public class UserStore {

	private static final String CHARSET = "UTF-8";

	private final File file;
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private Accounts accounts;

	/** The file's content. */
	private static class Accounts {
		Map<String, Account> users = new TreeMap<String, Account>();
	}

	private static class Account {
		String hash;
		String pkcs12;
		boolean paid;
	}

	/**
	 * Reads the accounts from the file, or starts without accounts when it does not exist yet.
	 */
	public UserStore(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			Reader in = new InputStreamReader(new FileInputStream(file), CHARSET);
			try {
				accounts = gson.fromJson(in, Accounts.class);
			} finally {
				in.close();
			}
		}
		if (accounts == null) {
			accounts = new Accounts();
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * Creates an unpaid account without key store. Returns false, changing nothing, when the user
	 * already exists.
	 */
	public synchronized boolean create(String username, byte[] hash) throws IOException {
		if (accounts.users.containsKey(username)) {
			return false;
		}
		Account account = new Account();
		account.hash = encode(hash);
		accounts.users.put(username, account);
		save();
		return true;
	}

	public synchronized boolean exists(String username) {
		return accounts.users.containsKey(username);
	}

	/**
	 * The stored password hash, or null for an unknown user.
	 */
	public synchronized byte[] getHash(String username) {
		Account account = accounts.users.get(username);
		return account == null ? null : decode(account.hash);
	}

	/**
	 * Whether the user exists and the proof (Encryption.encryptToBytes(password, salt) with the
	 * stored salt) matches the stored hash.
	 */
	public synchronized boolean verify(String username, byte[] hash) {
		return Encryption.compare(getHash(username), hash);
	}

	/**
	 * Replaces the password hash of an existing user.
	 */
	public synchronized void setHash(String username, byte[] hash) throws IOException {
		get(username).hash = encode(hash);
		save();
	}

	/**
	 * The key store the client uploaded last, or null when there is none or the user is unknown.
	 */
	public synchronized byte[] getPkcs12(String username) {
		Account account = accounts.users.get(username);
		return account == null ? null : decode(account.pkcs12);
	}

	public synchronized void setPkcs12(String username, byte[] pkcs12) throws IOException {
		get(username).pkcs12 = encode(pkcs12);
		save();
	}

	/**
	 * Whether the user has paid for sync. False for an unknown user.
	 */
	public synchronized boolean isPaid(String username) {
		Account account = accounts.users.get(username);
		return account != null && account.paid;
	}

	/**
	 * Sets the paid flag. Accounts are created unpaid and nothing in the server calls this: it is
	 * meant for test code only.
	 */
	public synchronized void setPaid(String username, boolean paid) throws IOException {
		get(username).paid = paid;
		save();
	}

	private Account get(String username) {
		Account account = accounts.users.get(username);
		if (account == null) {
			throw new IllegalArgumentException("Unknown user: " + username);
		}
		return account;
	}

	private void save() throws IOException {
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), CHARSET);
		try {
			gson.toJson(accounts, out);
		} finally {
			out.close();
		}
	}

	private static String encode(byte[] bytes) {
		return bytes == null ? null : new String(Base64.encodeBase64(bytes));
	}

	private static byte[] decode(String text) {
		return text == null ? null : Base64.decodeBase64(text.getBytes());
	}
}
