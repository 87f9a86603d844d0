/*
 * Logs a user in and manages their certificate key store. verifyLoginData rejects empty input,
 * then tries the online path: it fetches the salt and has the server verify the password and
 * return the sync flag. It then opens the local key store, or else downloads one, or else
 * generates a key pair, has it signed by the server and uploads the result. Any non-validation
 * failure online falls back to opening the local key store offline. activateSecurity then extracts
 * the key and certificate, renews a certificate expiring within 30 days when a salt is known, and
 * publishes both to CertStoreForCrypto and the messaging security setup.
 */
package com.lorrenix.client.swing.view.login.improved;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.sync.SecurityInitializer;
import com.lorrenix.client.swing.sync.message.CertStoreForCrypto;
import com.lorrenix.client.swing.view.login.ConnectionException;
import com.lorrenix.client.swing.view.login.GeneralCommunicationException;
import com.lorrenix.client.swing.view.login.KeyStoreAccessor;
import com.lorrenix.client.swing.view.login.LoginService;
import com.lorrenix.client.swing.view.login.LoginServiceHttp;
import com.lorrenix.client.swing.view.login.ValidateResult;
import com.lorrenix.client.swing.view.login.ValidationException;
import com.lorrenix.core.comm.VerifyPasswordResponse;
import com.lorrenix.core.crypt.CryptoFactory;
import com.lorrenix.core.service.Service;
import com.lorrenix.core.util.AbstractConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class ImprovedLoginService implements Service, LoginService {
	private static final Log log = LogFactory
			.getLog(ImprovedLoginService.class);

	/**
	 * Server channel for salts, password checks, key store download and upload, and certificate
	 * signing; it can be replaced through the constructor or setLsc.
	 */
	private LoginServiceCommunication lsc;
	/**
	 * Set only when generateFirstP12 creates a new key pair; null otherwise.
	 */
	private PublicKey publickey;

	public ImprovedLoginService() {
		this(new LoginServiceHttp());
	}

	public ImprovedLoginService(LoginServiceCommunication lsc) {
		this.lsc = lsc;
	}

	/**
	 * Rebuilds the store under the new password. It takes the private key from CertStoreForCrypto
	 * (which activateSecurity fills), plus the CA certificate and the current client certificate
	 * from the file opened with the old password. It serialises the store and sends it to the
	 * server with both passwords and the salt. The local file is overwritten only if the server
	 * reports success; with no local file the method returns silently.
	 */
	@Override
	public void changePassword(String username, char[] oldPassword,
			char[] newPassword) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException, GeneralCommunicationException {
		InputStream p12Stream = getP12Stream(username);
		if (p12Stream == null) {
			return;
		}
		KeyStore keyStore = KeyStoreAccessor.getKeyStore(p12Stream, oldPassword);
		X509Certificate caCert = CryptoFactory.getCaCert();
		KeyStore p12 = CryptoFactory.generatePKCS12fromPKCS7((PrivateKey) CertStoreForCrypto.getKey(username), caCert, (X509Certificate) keyStore
				.getCertificate(username + CryptoFactory.ENTRY_POSTFIX), username,
				newPassword);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		p12.store(bout, newPassword);
		byte[] pkcs12 = bout.toByteArray();
		byte[] salt = lsc.getSalt(username);
		if (lsc.changePassword(username, oldPassword, newPassword, salt, pkcs12)){
			storeP12(username, newPassword, p12);
		}
	}

	/**
	 * Returns true only when a local file exists and KeyStoreAccessor returns a non-null store for
	 * this password; a missing file gives false.
	 */
	@Override
	public boolean verifyLocalPassword(String username, char[] password)
			throws IOException {
		InputStream p12Stream = getP12Stream(username);
		if (p12Stream != null) {
			KeyStore keyStore = KeyStoreAccessor.getKeyStore(p12Stream, password);
			if (keyStore != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ValidateResult verifyLoginData(String username, char[] password)
			throws SQLException, ValidationException, ConnectionException,
			IOException, GeneralCommunicationException {
		return verifyLoginData(username, password, false);
	}

	/**
	 * Empty input is rejected before any network or file access. Online validation errors are
	 * rethrown so that a wrong password is not masked by the fallback. Any other exception,
	 * including an SSL handshake failure, is logged and the offline path decides the result
	 * instead.
	 */
	@Override
	public ValidateResult verifyLoginData(String username, char[] password,
			boolean offline) throws SQLException, ValidationException,
			ConnectionException, IOException, GeneralCommunicationException {
		if (username.length() == 0 || password.length == 0) {
			throw new ValidationException("Username or password is empty!");
		}
		if (offline) {
			return logInOffline(username, password);
		}
		try {
			return logInOnline(username, password);
		} catch (ValidationException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error while logging in!", e);
			return logInOffline(username, password);
		}
	}

	/**
	 * The salt is needed by both later steps, and setUpSecurity runs only after the server has
	 * accepted the password; the result is always marked online.
	 */
	private ValidateResult logInOnline(String username, char[] password)
			throws ConnectionException, GeneralCommunicationException,
			ValidationException, IOException {

		byte[] salt = getSalt(username);
		boolean syncEnabled = getSyncEnabledIfPasswordCorrect(username,
				password, salt);
		boolean newUser = setUpSecurity(username, password, salt);
		return new ValidateResult(newUser, syncEnabled, true);
	}

	/**
	 * Offline login requires a local store opened with the password, otherwise it throws
	 * ConnectionException. The null salt makes activateSecurity skip the expiry check, and all
	 * three result flags are false.
	 */
	private ValidateResult logInOffline(String username, char[] password)
			throws ConnectionException, IOException,
			GeneralCommunicationException, ValidationException {
		KeyStore keyStore = openLocalKeystore(username, password);
		if (keyStore == null) {
			throw new ConnectionException();
		}
		activateSecurity(username, password, keyStore, null);
		return new ValidateResult(false, false, false);
	}

	/**
	 * A null salt from the server is treated as a validation failure. HTTP and other IO errors
	 * become ConnectionException, except SSLHandshakeException, which is rethrown unchanged.
	 */
	private byte[] getSalt(String username) throws ConnectionException,
			GeneralCommunicationException, ValidationException,
			SSLHandshakeException {
		try {
			byte[] salt = lsc.getSalt(username);
			if (salt == null) {
				throw new ValidationException();
			}
			return salt;
		} catch (HttpException e) {
			throw new ConnectionException(e.getMessage());
		} catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				throw (SSLHandshakeException) e;
			}
			log.error(e.getMessage(), e);
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * A false verified flag raises the case-sensitivity message. Exceptions map as in getSalt, but
	 * IO errors are not logged here.
	 */
	private boolean getSyncEnabledIfPasswordCorrect(String username,
			char[] password, byte[] salt)
			throws GeneralCommunicationException, ConnectionException,
			SSLHandshakeException, ValidationException {
		try {
			VerifyPasswordResponse verifyPassword = lsc.verifyPassword(
					username, password, salt);
			if (!verifyPassword.verified) {
				throw new ValidationException(
						"Wrong username or password! Please note that both are case sensitive.");
			}
			return verifyPassword.syncEnabled;
		} catch (HttpException e) {
			throw new ConnectionException(e.getMessage());
		} catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				throw (SSLHandshakeException) e;
			}
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Tries three sources in turn: the local file, the server's copy, then a freshly generated
	 * store. Only the last sets newUser.
	 */
	private boolean setUpSecurity(String username, char[] password, byte[] salt)
			throws ConnectionException, GeneralCommunicationException,
			ValidationException, IOException {
		boolean newUser = false;
		KeyStore keyStore = openLocalKeystore(username, password);
		if (keyStore == null) {
			// Returns null only when the server holds no store for this user. A download that
			// fails to load raises ValidationException instead of falling through to generation.
			keyStore = getKeyStoreFromServer(username, password, salt);
		}
		if (keyStore == null) {
			newUser = true;
			keyStore = generateAndStoreP12(username, password, salt);
		}
		activateSecurity(username, password, keyStore, salt);
		return newUser;
	}

	/**
	 * Does nothing if the entry named username plus ENTRY_POSTFIX lacks a key or certificate. Any
	 * GeneralSecurityException in this block, including one from renewal, becomes a
	 * GeneralCommunicationException.
	 */
	private void activateSecurity(String username, char[] password,
			KeyStore keyStore, byte[] salt) throws IOException,
			GeneralCommunicationException {
		try {
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(username
					+ CryptoFactory.ENTRY_POSTFIX, password);
			X509Certificate certificate = (X509Certificate) keyStore
					.getCertificate(username + CryptoFactory.ENTRY_POSTFIX);

			if (privateKey != null && certificate != null) {
				CryptoFactory.verifyPKCS7(certificate);
				// 30 × 24 × 3600 × 1000 = 2,592,000,000 ms.
				final long expireWarn30d = 2592000000L; // ms=30d
				try {
					// Validity is tested at now plus 30 days, so a certificate ending in 10 days
					// counts as expired and is renewed early. The check is skipped offline (null
					// salt) and in DEVEL mode, since renewal needs the server and salt.
					if (!(salt == null || AbstractConfiguration.DEVEL)) {
						certificate.checkValidity(new Date(System
								.currentTimeMillis()
								+ expireWarn30d));
					}
				} catch (CertificateExpiredException e) {
					log
							.info("Certificate is expiring in next 30 days. Will try to renew.");
					// Renewal keeps the existing key pair, so privateKey stays matched to the new
					// certificate. Only the store and certificate are replaced, and the new store
					// is written to disk.
					PublicKey publicKey = certificate.getPublicKey();
					KeyPair keyPair = new KeyPair(publicKey, privateKey);
					keyStore = renewCert(keyPair, username, password, salt, true);
					certificate = (X509Certificate) keyStore
							.getCertificate(username + CryptoFactory.ENTRY_POSTFIX);
					storeP12(username, password, keyStore);
				}
				// Publishes the possibly renewed store, the key and the certificate, then sets up
				// the messaging trust and key managers with the same password.
				CertStoreForCrypto.storeKeyStore(username, keyStore);
				CertStoreForCrypto.storeKey(username, privateKey);
				CertStoreForCrypto.storeCertificate(username, certificate);
				SecurityInitializer.initAMQTrustAndKeyManager(keyStore, password);

			}
		} catch (GeneralSecurityException e) {
			log.error(e, e);
			throw new GeneralCommunicationException(null);
		}
	}

	/**
	 * A null result or any security error becomes a ValidationException. The new store is written
	 * to disk before it is returned.
	 */
	private KeyStore generateAndStoreP12(String username, char[] password,
			byte[] salt) throws ValidationException, IOException,
			GeneralCommunicationException {
		try {
			KeyStore p12 = generateFirstP12(username, password, salt);
			if (p12 == null) {
				throw new ValidationException();
			}
			storeP12(username, password, p12);
			return p12;
		} catch (GeneralSecurityException e) {
			log.error(e, e);
			throw new ValidationException();
		}
	}

	/**
	 * HTTP and IO errors map as in getSalt. Load failures are logged and end in
	 * ValidationException, so only an absent download returns null.
	 */
	private KeyStore getKeyStoreFromServer(String username, char[] password,
			byte[] salt) throws ConnectionException,
			GeneralCommunicationException, ValidationException,
			SSLHandshakeException {
		try {
			byte[] p12 = lsc.getP12(username, password, salt);
			return getAndStoreP12(username, password, p12);
		} catch (HttpException e) {
			throw new ConnectionException(e.getMessage());
		} catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				throw (SSLHandshakeException) e;
			}
			throw new ConnectionException(e.getMessage());
		} catch (CertificateException e) {
			log.error(e, e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e, e);
		} catch (NoSuchProviderException e) {
			log.error(e, e);
		} catch (KeyStoreException e) {
			log.error(e, e);
		}
		throw new ValidationException();

	}

	/**
	 * Returns null when no file exists or when an IOException has any cause other than
	 * UnrecoverableKeyException. That cause (a wrong password) becomes a ValidationException,
	 * which stops login instead of triggering a download or generation.
	 */
	private KeyStore openLocalKeystore(String username, char[] password)
			throws ValidationException {
		InputStream p12Stream = getP12Stream(username);
		if (p12Stream != null) {
			try {
				return KeyStoreAccessor.getKeyStore(p12Stream, password);
			} catch (IOException e) {
				log.error("Failed to open keystore!", e);
				final Throwable cause = e.getCause();
				if (cause instanceof UnrecoverableKeyException) {
					e.printStackTrace();
					throw new ValidationException(e);
				}
			}
		}
		return null;
	}

	/**
	 * The caller receives an open stream; the method returns null when the file is absent or
	 * cannot be opened.
	 */
	public InputStream getP12Stream(String username) {
		final File f = new File(getP12Location(username));
		if (f.exists()) {
			try {
				return new FileInputStream(f);
			} catch (FileNotFoundException e) {
				log.error(e, e);
			}
		}
		return null;
	}

	/**
	 * storeP12 builds the same name with '/' in place of File.separator.
	 */
	private String getP12Location(String username) {
		return getStoreFolder() + File.separator + username + ".jks";
	}

	/**
	 * The downloaded bytes are loaded as a JKS store with the login password and saved locally.
	 * Null input returns null.
	 */
	private KeyStore getAndStoreP12(String username, char[] password,
			byte[] p12) throws KeyStoreException, NoSuchProviderException,
			IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = null;
		if (p12 != null) {
			ByteArrayInputStream p12In = new ByteArrayInputStream(p12);
			keyStore = KeyStore.getInstance("JKS");
			keyStore.load(p12In, password);
			storeP12(username, password, keyStore);
		}
		return keyStore;

	}

	private KeyStore generateFirstP12(String username, char[] password,
			byte[] salt) throws NoSuchAlgorithmException, CertificateException,
			KeyStoreException, IOException, InvalidKeyException,
			NoSuchProviderException, SignatureException,
			GeneralCommunicationException {
		// The public key is kept in publickey before the first certificate is requested with renew
		// set to false.
		KeyPair keypair = CryptoFactory.generatePKCS1();
		publickey = keypair.getPublic();

		return renewCert(keypair, username, password, salt, false);
	}

	/**
	 * Builds a certification request for the key pair, has the server sign it, and parses the
	 * reply as one X.509 certificate. The resulting store of private key, CA certificate and
	 * client certificate is uploaded before being returned. A null reply or a refused upload
	 * raises GeneralCommunicationException. Nothing is saved locally here; callers do that.
	 */
	private KeyStore renewCert(KeyPair keypair, String username,
			char[] password, byte[] salt, boolean renew)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException, HttpException,
			IOException, GeneralCommunicationException, CertificateException,
			KeyStoreException {
		PKCS10CertificationRequest pkcs10 = CryptoFactory
				.generatePKCS10fromPKCS1(keypair, username);

		byte[] pkcs7 = lsc.getPkcs7(pkcs10, username, password, salt, renew);

		if (pkcs7 == null) {
			throw new GeneralCommunicationException(null);
		}
		CertificateFactory certificateFactory = CertificateFactory
				.getInstance("X.509");
		X509Certificate caCert = CryptoFactory.getCaCert();

		X509Certificate clientCert = (X509Certificate) certificateFactory
				.generateCertificate(new ByteArrayInputStream(pkcs7));

		KeyStore p12 = CryptoFactory.generatePKCS12fromPKCS7(keypair
				.getPrivate(), caCert, clientCert, username, password);

		if (!lsc.sendPkcs12(p12, username, password, salt)) {
			throw new GeneralCommunicationException(null);
		}

		return p12;
	}

	/**
	 * Creates the folder if needed and overwrites username.jks under the given password. The
	 * stream is closed even if store throws.
	 */
	private void storeP12(String username, char[] password, KeyStore keyStore)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		new File(getStoreFolder()).mkdirs();
		String filename = MessageFormat.format("{0}/{1}.jks", getStoreFolder(),
				username);

		FileOutputStream fOut = new FileOutputStream(filename);
		try {
			keyStore.store(fOut, password);
		} finally {
			fOut.close();
		}
	}

	/**
	 * getLorreNix is called before the startup loader is read; its return value is discarded.
	 */
	public String getStoreFolder() {
		LorreNix.getLorreNix();
		return LorreNix.getStartupLoader().getStoreFolder();
	}

	public LoginServiceCommunication getLsc() {
		return lsc;
	}

	public void setLsc(LoginServiceCommunication lsc) {
		this.lsc = lsc;
	}

	public PublicKey getPublickey() {
		return publickey;
	}
}
