/*
 * Caches cryptographic material per username in four process-wide static maps: key stores, private
 * keys, X.509 certificates and public keys. Each store method replaces any earlier entry for that
 * username, and each getter returns null when nothing was stored. A static initializer listens to
 * the "loggedIn" flag and empties all four maps whenever the flag reads false after a change, so
 * logging out discards cached keys. PKIMessageTranscrypter reads key stores and private keys from
 * here.
 */
package com.lorrenix.client.swing.sync.message;

import com.lorrenix.client.swing.menu.FlagDoesntExistException;
import com.lorrenix.client.swing.menu.FlagNotBooleanException;
import com.lorrenix.client.swing.menu.Flags;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertStoreForCrypto {
	private static final Log log = LogFactory.getLog(CertStoreForCrypto.class);
	/**
	 * Keyed by username; the capacity of 2 is only an initial size, and the maps grow as more
	 * users are stored.
	 */
	private static HashMap<String, KeyStore> keyStores = new HashMap<String, KeyStore>(2);

	private static HashMap<String, Key> privateKeys = new HashMap<String, Key>(2);
	private static HashMap<String, X509Certificate> certificates = new HashMap<String, X509Certificate>(2);
	private static HashMap<String, PublicKey> publicKeys = new HashMap<String, PublicKey>();

	static {
		// Registered once, when the class is first loaded, so the cache is cleared only for
		// logouts that happen after that.
		Flags.addPropertyChangeListener("loggedIn", new PropertyChangeListener() {
			@Override
            public void propertyChange(PropertyChangeEvent evt) {
				try {
			        // The flag is read again rather than taken from the event; if the lookup
			        // throws, the error is only logged and all maps keep their contents.
			        if(!Flags.getBooleanFlag("loggedIn")) {
			        	keyStores.clear();
			        	privateKeys.clear();
			        	certificates.clear();
			        	publicKeys.clear();
			        }
                } catch (FlagDoesntExistException ex) {
	                log.error(ex,ex);
                } catch (FlagNotBooleanException ex) {
	                log.error(ex,ex);
                }
			}
		});
	}
	
	public static void storeKeyStore(String username, KeyStore keyStore) {
		keyStores.put(username, keyStore);
	}
	
	public static KeyStore get(String username) {
		return keyStores.get(username);
	}
	
	public static void storeKey(String username, Key privateKey) {
		privateKeys.put(username, privateKey);
	}
	
	public static Key getKey(String username) {
		return privateKeys.get(username);
	}
	
	public static void storeCertificate(String username, X509Certificate certificate) {
		certificates.put(username, certificate);
	}
	
	public static X509Certificate getCertificate(String username) {
		return certificates.get(username);
	}
	
	public static void storePublicKey(String username, PublicKey publicKey) {
		publicKeys.put(username, publicKey);
	}
	
	public static PublicKey getPublicKey(String username) {
		return publicKeys.get(username);
	}
	
}
