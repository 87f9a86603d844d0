/*
 * Stand-in only, not part of the product: the throwaway certificate authority of the stand-in
 * sign-in server (SignInServer). Its certificate is the product's cert/lorrenix-users-ca.crt; it
 * also issues the TLS certificate of the stand-in Remember The Milk feed (rtm.RtmServer).
 */
package com.lorrenix.stubs.login;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import com.lorrenix.core.crypt.CryptoFactory;

/**
 * Signs certificate requests of signed-in users with the stand-in CA. The key and certificate are
 * read from the classpath resource {@value #RESOURCE}: one PEM "PRIVATE KEY" block (PKCS#8) and
 * one "CERTIFICATE" block; text outside the blocks is ignored.
 */
public class StubCa {

	public static final String RESOURCE = "/stub-ca.pem";

	private final PrivateKey caKey;
	private final X509Certificate caCert;
	private final SecureRandom random = new SecureRandom();

	public StubCa(PrivateKey caKey, X509Certificate caCert) {
		this.caKey = caKey;
		this.caCert = caCert;
	}

	/**
	 * Reads the CA from {@value #RESOURCE}.
	 */
	public static StubCa load() throws IOException, GeneralSecurityException {
		InputStream in = StubCa.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			throw new IOException(RESOURCE + " not found on the classpath");
		}
		String pem;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			pem = new String(out.toByteArray(), "US-ASCII");
		} finally {
			in.close();
		}
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(pemBlock(pem, "PRIVATE KEY")));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pemBlock(pem, "CERTIFICATE")));
		return new StubCa(key, cert);
	}

	private static byte[] pemBlock(String pem, String type) throws IOException {
		String begin = "-----BEGIN " + type + "-----";
		String end = "-----END " + type + "-----";
		int from = pem.indexOf(begin);
		int to = pem.indexOf(end);
		if (from < 0 || to < from) {
			throw new IOException("No " + type + " block in " + RESOURCE);
		}
		return Base64.decodeBase64(pem.substring(from + begin.length(), to).getBytes("US-ASCII"));
	}

	public X509Certificate getCertificate() {
		return caCert;
	}

	/**
	 * Issues the user's certificate (CryptoFactory.generatePKCS7fromPKCS10: subject
	 * CN=&lt;username&gt;&lt;ENTRY_POSTFIX&gt;, one year) for the public key of the DER encoded
	 * PKCS#10 request, with a random serial number.
	 */
	public X509Certificate sign(byte[] pkcs10, String username) throws GeneralSecurityException {
		CryptoFactory.init();
		PublicKey publicKey = new PKCS10CertificationRequest(pkcs10).getPublicKey();
		BigInteger serial = new BigInteger(63, random).add(BigInteger.ONE);
		return CryptoFactory.generatePKCS7fromPKCS10(caKey, caCert, publicKey, username, serial);
	}

	/**
	 * Issues a TLS server certificate for the key pair's public key: subject CN=&lt;host&gt;,
	 * subjectAltName DNS:&lt;host&gt;, valid from a day ago for one year, with a random serial
	 * number. A client whose trust store holds this CA accepts it for that host.
	 */
	@SuppressWarnings("deprecation")
	public X509Certificate issueServerCertificate(KeyPair keyPair, String host) throws GeneralSecurityException {
		CryptoFactory.init();
		long day = 24L * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setSerialNumber(new BigInteger(63, random).add(BigInteger.ONE));
		certGen.setIssuerDN(caCert.getSubjectX500Principal());
		certGen.setSubjectDN(new X500Principal("CN=" + host));
		certGen.setNotBefore(new Date(now - day));
		certGen.setNotAfter(new Date(now + 365 * day));
		certGen.setPublicKey(keyPair.getPublic());
		certGen.setSignatureAlgorithm("SHA256WithRSA");
		certGen.addExtension(X509Extensions.SubjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
		certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
		certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				new SubjectKeyIdentifierStructure(keyPair.getPublic()));
		return certGen.generate(caKey, "BC");
	}
}
