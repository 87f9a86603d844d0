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
	private static HashMap<String, KeyStore> store = new HashMap<String, KeyStore>(2);

	private static HashMap<String, Key> keystore = new HashMap<String, Key>(2);
	private static HashMap<String, X509Certificate> cert = new HashMap<String, X509Certificate>(2);
	private static HashMap<String, PublicKey> publicKeyStore = new HashMap<String, PublicKey>();

	static {
		Flags.addPropertyChangeListener("loggedIn", new PropertyChangeListener() {
			@Override
            public void propertyChange(PropertyChangeEvent evt) {
				try {
			        if(!Flags.getBooleanFlag("loggedIn")) {
			        	store.clear();
			        	keystore.clear();
			        	cert.clear();
			        	publicKeyStore.clear();
			        }
                } catch (FlagDoesntExistException ex) {
	                log.error(ex,ex);
                } catch (FlagNotBooleanException ex) {
	                log.error(ex,ex);
                }
			}
		});
	}
	
	public static void storeKeyStore(String username, KeyStore key) {
		store.put(username, key);
	}
	
	public static KeyStore get(String username) {
		return store.get(username);
	}
	
	public static void storeKey(String username, Key privateKey) {
		keystore.put(username, privateKey);
	}
	
	public static Key getKey(String username) {
		return keystore.get(username);
	}
	
	public static void storeCertificate(String username, X509Certificate certificate) {
		cert.put(username, certificate);
	}
	
	public static X509Certificate getCertificate(String username) {
		return cert.get(username);
	}
	
	public static void storePublicKey(String username, PublicKey publicKey) {
		publicKeyStore.put(username, publicKey);
	}
	
	public static PublicKey getPublicKey(String username) {
		return publicKeyStore.get(username);
	}
	
}
