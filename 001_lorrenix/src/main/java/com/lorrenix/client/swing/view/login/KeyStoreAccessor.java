package com.lorrenix.client.swing.view.login;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class opens a JKS key store from the given stream.
 */
public class KeyStoreAccessor {

	private static final Log log =
		LogFactory.getLog(KeyStoreAccessor.class);

	/**
	 * Returns null when the store type, algorithm or certificates fail; those errors are only
	 * logged. IOException, which load also uses for a bad password, propagates to the caller.
	 * The stream is closed in every case.
	 */
	public static KeyStore getKeyStore(InputStream p12Stream, char[] password)
	throws IOException {
		try {
			return openKeyStore(p12Stream,password);
		} catch (KeyStoreException e) {
			log.error(e,e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e,e);
		} catch (CertificateException e) {
			log.error(e,e);
		} finally {
			p12Stream.close();
		}
		return null;
	}


	private static KeyStore openKeyStore(InputStream p12Stream, char[] passwd)
	throws KeyStoreException, IOException, NoSuchAlgorithmException,
	CertificateException {

		// The store is always opened as JKS, whatever the stream holds.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// The stream is read here; getKeyStore closes it.
		keyStore.load(p12Stream, passwd);
		return keyStore;
	}
}
