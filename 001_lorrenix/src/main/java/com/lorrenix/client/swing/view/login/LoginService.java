package com.lorrenix.client.swing.view.login;

import com.lorrenix.client.swing.view.login.improved.LoginServiceCommunication;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.sql.SQLException;

/**
 * Verifies login data, online against the login server or offline against the local key store,
 * and changes the user's password.
 *
 */
public interface LoginService {

	/**
	 * Same as verifyLoginData(username, password, false).
	 */
	public ValidateResult verifyLoginData(String username, char[] password)
			throws SQLException, ValidationException, ConnectionException,
			IOException, GeneralCommunicationException;

	/**
	 * Verifies the credentials and sets up security for the user. Wrong credentials are a
	 * ValidationException; with offline set, only the local key store is used.
	 */
	public ValidateResult verifyLoginData(String username, char[] password,
			boolean offline) throws SQLException, ValidationException,
			ConnectionException, IOException, GeneralCommunicationException;

	/**
	 * Returns whether the password opens the user's local key store.
	 */
	public boolean verifyLocalPassword(String username, char[] password)
			throws IOException;

	/**
	 * Changes the password on the server and, once the server accepts it, in the local key store.
	 */
	public void changePassword(String username, char[] oldPassword,
			char[] newPassword) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException, GeneralCommunicationException;

	/**
	 * The communication with the login server this service uses.
	 */
	public LoginServiceCommunication getLsc();
}
