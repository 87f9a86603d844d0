/*
 * Sets up TLS for client connections. The key manager is built from the caller's keystore and
 * password, and the trust manager from a JKS truststore bundled on the classpath. The resulting
 * context is installed both as ActiveMQ's current SslContext and as the JVM's default TLS context.
 * The factories are kept in static fields. The getters refuse to return them until initialization
 * has completed, and reset clears them.
 */
package com.lorrenix.client.swing.sync;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.broker.SslContext;

public class SecurityInitializer {

    private static KeyManagerFactory kmf;
    private static TrustManagerFactory tmf;
    /**
     * Set true only as the last step of a complete initialization.
     */
    private static boolean trustInitialized = false;

    public static final synchronized void initAMQTrustAndKeyManager(KeyStore keyStore, char[] password)
            throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException, KeyManagementException {
        // The flag is cleared first, so if any later step throws, the getters keep refusing rather
        // than returning half-built factories.
        trustInitialized = false;
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // The leading slash resolves the resource from the classpath root. When it is absent, a
        // RuntimeException is thrown before any context is installed.
        InputStream is = SyncEngine.class.getResourceAsStream("/truststore.ts");
        if (is == null) {
            throw new RuntimeException("truststore.ts not found!");
        } else {
            trustStore.load(is, "StorePass".toCharArray());
        }
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        // create ssl context
        SecureRandom random = new SecureRandom();
        // The ActiveMQ context and the JVM default context share the same key managers, trust
        // managers and SecureRandom.
        org.apache.activemq.broker.SslContext amqContext = new SslContext(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
        SslContext.setCurrentSslContext(amqContext);
        SSLContext defaultSslContext = SSLContext.getInstance("TLS");
        defaultSslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
        // From here on, every code path in the JVM that uses the default SSL context gets these
        // managers.
        SSLContext.setDefault(defaultSslContext);
        trustInitialized = true;
    }
     public static final TrustManagerFactory getActiveTMF()
     {
         if (!trustInitialized)
             throw new RuntimeException("TrustManagerFactory not initialized!!");
         return tmf;
     }
     public static final KeyManagerFactory getActiveKMF()
     {
         if (!trustInitialized)
             throw new RuntimeException("KeyManagerFactory not initialized!!");
         return kmf;
     }

    /**
     * Installs a new ActiveMQ context from the stored factories with a fresh SecureRandom. The JVM
     * default context is left unchanged. It reads the fields directly, without the check the
     * getters apply.
     */
    public static void initAMQSSL() {
        SecureRandom random = new SecureRandom();
        org.apache.activemq.broker.SslContext ctx = new org.apache.activemq.broker.SslContext(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
        org.apache.activemq.broker.SslContext.setCurrentSslContext(ctx);

    }
    /**
     * Shares the class lock with initialization. Afterwards the getters throw until
     * initAMQTrustAndKeyManager runs again.
     */
    public static synchronized   void reset()
     {
         trustInitialized = false;
         kmf =null;
         tmf=null;

     }
}
