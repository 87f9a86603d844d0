package com.lorrenix.core.crypt;

import com.lorrenix.core.util.AbstractConfiguration;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Facilitates the usage of Bouncy Castle for Private CA.
 * This class has only static methods, since class has no state.
 * Apart from key generation, it also handles verification of incoming keys.
 * 
 * Provides methods for PKCS#1 to PKCS#7-12 "signing"
 * 
 */
public class CryptoFactory {

    private final static Log log = LogFactory.getLog(CryptoFactory.class);

    public static final String ENTRY_POSTFIX = "@u.company.example";
  
    //Certificate attributes
    private static String KEY_ALG = "RSA";
    private static String STORE_TYPE = "JKS";
    private static String STORE_PASSWD = "<STORE_PASSWORD>";
    private static String KEY_PASSWD = "<KEY_PASSWORD>";
    private static String ALIAS = "CLIENT"; //Alias of the user's private key
    private static int KEY_SIZE = 2048;

    static {
        init();
    }
    
    public static final synchronized void init() {
        boolean exists = false;
        for (Provider provider : Security.getProviders()) {
            if (provider.getClass().equals(BouncyCastleProvider.class)) {
                // never register the provider more than once
                exists = true;
                break;
            }
        }
        if (!exists) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
    
    /**
     * Generate PKCS#1 from java itself, located in a KeyPair.
     * 
     * @return KeyPair
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    public static final KeyPair generatePKCS1() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {        
        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KEY_ALG);
        keyGenerator.initialize(KEY_SIZE);
        KeyPair key = keyGenerator.generateKeyPair();
        PublicKey publicKey = key.getPublic();
        PrivateKey privateKey = key.getPrivate();
        return new KeyPair(publicKey,privateKey);
    }

    /**
     * Generate PKCS#10 from PKCS#1 (keypair)
     * @param pair
     * @param username
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws SignatureException
     */
    @SuppressWarnings("deprecation")
    public static PKCS10CertificationRequest generatePKCS10fromPKCS1(KeyPair pair, String username ) 
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        
        // Package the data to be signed -- the public key and name
        // (CN = CommonName)
        X500Principal subjectName = new X500Principal("CN="+username+ENTRY_POSTFIX);
        GeneralNames subjectAltName= new GeneralNames(new GeneralName(GeneralName.rfc822Name, username+ENTRY_POSTFIX));
        Vector oids = new Vector();
        Vector values = new Vector();
        oids.add(X509Extensions.SubjectAlternativeName);
        values.add(new X509Extension(false,new DEROctetString(subjectAltName)));
        X509Extensions extensions = new X509Extensions(oids,values);
        Attribute attribute = new Attribute( PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,new DERSet(extensions));
        return new PKCS10CertificationRequest(
                "SHA256WithRSA", subjectName, pair.getPublic(),new DERSet(attribute),pair.getPrivate());
    }

    /**
     *  Create the signed PKCS#7 given the private key and certificate of the CA and the client's public key
     *  
     * @param caKey
     * @param caCert
     * @param clientPublicKey
     * @param username
     * @param serialNumber
     * @return
     * @throws CertificateParsingException
     * @throws CertificateEncodingException
     * @throws InvalidKeyException
     * @throws IllegalStateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     */
    @SuppressWarnings("deprecation")
    public static X509Certificate generatePKCS7fromPKCS10 (PrivateKey caKey,X509Certificate caCert,
            PublicKey clientPublicKey, String username, BigInteger serialNumber) 
                    throws CertificateParsingException, CertificateEncodingException,
                    InvalidKeyException, IllegalStateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException 
    {
        // Create the signed PKCS#7
        Date startDate = new Date();
        long year = 365L*24*60*60*1000; // 1 year == 365 days
        Date expiryDate = new Date(System.currentTimeMillis() + year);
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        X500Principal subjectName = new X500Principal("CN="+username+ENTRY_POSTFIX);
        certGen.setSerialNumber(serialNumber);
        certGen.setIssuerDN(caCert.getSubjectX500Principal());
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(expiryDate);
        certGen.setSubjectDN(subjectName);
        certGen.setPublicKey(clientPublicKey);
        certGen.setSignatureAlgorithm("SHA256WithRSA");
        
        certGen.addExtension(
                X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
        certGen.addExtension(
                X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(clientPublicKey));
        
        return certGen.generate(caKey, "BC");
    }

    /**
     * Method to generate a PKCS#12 keystore from a PKCS#7 cert, not needing a PKCS#10
     * 
     * @param userPrivateKey
     * @param cacert
     * @param usercert
     * @param username
     * @param password
     * @return
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public static KeyStore generatePKCS12fromPKCS7(PrivateKey userPrivateKey, X509Certificate cacert,
            X509Certificate usercert, String username, char[] password) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        Certificate[] chain = new Certificate[2];
        chain[1] = cacert;
        chain[0] = usercert;

        KeyStore store = KeyStore.getInstance(STORE_TYPE);
        store.load(null, null);
        store.setKeyEntry(username+ENTRY_POSTFIX, userPrivateKey, password, chain);
        return store;
    }
    
    /**
     * Static method to verify PKCS#7 (X509Cert) using the public key 
     * of the file containing the certificate of the CA
     * 
     * @param cert
     * @return
     * @throws CertificateException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws SignatureException
     */
    public static boolean verifyPKCS7( X509Certificate cert) 
            throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, 
            NoSuchProviderException, SignatureException {
        
        log.debug("cert issuer name: "+cert.getIssuerX500Principal().getName());
        
        // load the certificate of the trusted CA
        final X509Certificate caCert=getCaCert();
        log.debug("CA cert is:"+caCert.getSubjectX500Principal().getName());
                        
        if (!AbstractConfiguration.DEVEL) {
            cert.verify(caCert.getPublicKey()); // Cert is signed by the CA?
        }
        return true;
    }
    
    public static X509Certificate getCaCert() throws CertificateException {
        // read the CA certificate from the classpath
        final CertificateFactory instance = CertificateFactory.getInstance("X.509");
        String fn = "cert/lorrenix-users-ca.crt";
        X509Certificate caCert = (X509Certificate) instance.generateCertificate(
                CryptoFactory.class.getClassLoader().getResourceAsStream(fn));
        return caCert;
    }

}
