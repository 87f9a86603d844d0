/*
 * Encrypts, decrypts, signs and verifies sync message payloads with RSA, using the key stores and
 * private keys cached in CertStoreForCrypto for the given username. encrypt cuts the plaintext
 * into CHUNK_SIZE pieces, RSA-encrypts each with the public key from the recipient's certificate,
 * joins the ciphertext blocks and Base64-encodes the result. decrypt reverses this: it
 * Base64-decodes the whole string, splits it into blocks the size of the key modulus and decrypts
 * each one with the private key. oldDecrypt reads an older layout in which each fixed-size Base64
 * chunk carries one block. sign stores a Base64 signature of the signable text in a message
 * property, and checkSignature verifies that property against the certificate's public key.
 */
package com.lorrenix.client.swing.sync.message;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.core.sync.SyncConstants;
import com.lorrenix.core.sync.message.Message;
import com.lorrenix.core.sync.message.MessageEncryptionException;
import com.lorrenix.core.sync.message.MessageTranscrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKIMessageTranscrypter implements MessageTranscrypter {
    private static final String CHARSET = "UTF-8";
    private static final String SIGNATURE_ALGORITHM = "MD5withRSA";
	private static final String CIPHER = "RSA/ECB/PKCS1Padding";
	private static final Log log = LogFactory.getLog(PKIMessageTranscrypter.class);

	public PKIMessageTranscrypter() {
		// Security.addProvider ignores a provider that is already installed, so creating several
		// instances registers BouncyCastle only once.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Encrypts only the first length bytes as one RSA block; with PKCS#1 v1.5 padding that block
	 * can be at most the modulus size minus 11 bytes, for example 117 bytes with a 1024-bit key,
	 * so CHUNK_SIZE must fit that limit.
	 */
	private static byte[] encrypt(byte[] text, PublicKey key, int length) throws MessageEncryptionException {
		try {
			//Get a cipher object
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE,key);
			return cipher.doFinal(text,0,length);
		} catch (Exception e) {
			throw new MessageEncryptionException(e);
		}
	}
	
	/**
	 * Decrypts exactly one ciphertext block, which must be as long as the key modulus; any
	 * failure, including a bad key or bad padding, is wrapped in MessageEncryptionException.
	 */
	private static byte[] decrypt(byte[] text, PrivateKey key) throws MessageEncryptionException {
		try {
			//Get a cipher object
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE,key);
			return cipher.doFinal(text);
		} catch (Exception e) {
			throw new MessageEncryptionException(e);
		}
	}

	@Override
    public String encrypt(byte[] message, String username) throws MessageEncryptionException {
	    try {
	        /** Get the recipient's public key from their certificate */
			KeyStore keyStore = CertStoreForCrypto.get(username);
			// The recipient's public key comes from the certificate stored under the alias
			// username plus ENTRY_POSTFIX; with no key store cached for that username, keyStore is
			// null.
			PublicKey publicKey = keyStore.getCertificate(username + com.lorrenix.core.crypt.CryptoFactory.ENTRY_POSTFIX).getPublicKey();
			
			ByteArrayInputStream input = new ByteArrayInputStream(message);
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			byte[] chunk = new byte[Configuration.CHUNK_SIZE];
			int count = 0;
			// read returns -1 at end of input, so an empty message produces no blocks and an empty
			// string; with a chunk size of 100, a 250-byte message gives blocks of 100, 100 and 50
			// bytes, and a 1024-bit key turns them into 3 × 128 = 384 ciphertext bytes before
			// Base64 encoding.
			while((count = input.read(chunk)) >= 0) {
				byte[] cipherText = encrypt(count < chunk.length ? Arrays.copyOfRange(chunk, 0, count) : chunk, publicKey, count);
				output.write(cipherText);
			}
			output.flush();
			output.close();
			
			byte[] encodeBase64 = Base64.encodeBase64(output.toByteArray());
			return new String(encodeBase64, CHARSET);
        } catch (UnsupportedEncodingException e) {
        	throw new MessageEncryptionException(e);
		} catch (KeyStoreException e) {
        	throw new MessageEncryptionException(e);
		} catch (IOException e) {
        	throw new MessageEncryptionException(e);
        }
    }
	
	@Override
    public byte[] decrypt(String message, String username, boolean utf8fallback) throws MessageEncryptionException {
        try {
        	// The caller chooses the older per-chunk Base64 layout with this flag; otherwise the
        	// single-Base64 layout written by encrypt is expected.
        	if(utf8fallback) return oldDecrypt(message, username);
        	
			/** Get your private key from the key store */
			Key key = CertStoreForCrypto.getKey(username);

			/** Get the bytes from the string. */
			byte[] messageBytes = message.getBytes(CHARSET);
			byte[] decodeBase64 = Base64.decodeBase64(messageBytes);
			ByteArrayInputStream input = new ByteArrayInputStream(decodeBase64);
		 	ByteArrayOutputStream output = new ByteArrayOutputStream();

			// Each RSA ciphertext block is as long as the modulus, for example 2048 / 8 = 256
			// bytes, so reads of this size line up with the block boundaries written by encrypt;
			// the cached key must be an RSA private key for the casts to succeed.
			byte[] chunk = new byte[((java.security.interfaces.RSAKey) key).getModulus().bitLength() / 8];
			int count = 0;
			while((count = input.read(chunk)) >= 0) {
				// Only the last read can be short; a short block is copied out so that decrypt
				// sees exactly the bytes that were read.
				byte[] block = count < chunk.length ? Arrays.copyOfRange(chunk, 0, count) : chunk;
				
				/** Decrypt the block */
				byte[] plain = decrypt(block, (PrivateKey)key);
				output.write(plain);
			}
			output.flush();
			output.close();
			
			return output.toByteArray();
        } catch (UnsupportedEncodingException e) {
        	throw new MessageEncryptionException(e);
		} catch (IOException e) {
        	throw new MessageEncryptionException(e);
        }
    }

	private byte[] oldDecrypt(String message, String username) throws MessageEncryptionException {
        try {
			/** Get your private key from the key store */
			Key key = CertStoreForCrypto.getKey(username);

			/** Get the bytes from the string. */
			byte[] messageBytes = message.getBytes(CHARSET);

			ByteArrayOutputStream output = new ByteArrayOutputStream();

		 	ByteArrayInputStream input = new ByteArrayInputStream(messageBytes);
			// In the older layout every BASE64_SIZE characters hold the Base64 text of one
			// ciphertext block, which is decoded and decrypted on its own.
			byte[] chunk = new byte[Configuration.BASE64_SIZE];
			
			int count = 0;
			StringBuffer buffer = new StringBuffer();
			while((count = input.read(chunk)) >= 0) {
				/** Decode and decrypt each Base64 chunk */
				byte[] decodeBase64 = Base64.decodeBase64(chunk);
				byte[] plain = decrypt(decodeBase64, (PrivateKey)key);
				output.write(plain);
			}
			
			output.flush();
			output.close();
			
			return output.toByteArray();
        } catch (UnsupportedEncodingException e) {
        	throw new MessageEncryptionException(e);
		} catch (IOException e) {
        	throw new MessageEncryptionException(e);
        }
    }
	
	@Override
    public void sign(Message message, String username) throws MessageEncryptionException {
        try {
			PrivateKey key = (PrivateKey)CertStoreForCrypto.getKey(username);
			// The signature covers the UTF-8 bytes of getSignableMessage(), so the signer and the
			// checker must produce the same signable text for the same message.
			byte[] bytes = message.getSignableMessage().getBytes(CHARSET);
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initSign(key);
			sig.update(bytes, 0, bytes.length);
			// The raw signature bytes are Base64-encoded so they can travel as a string property;
			// an existing signature property is overwritten.
			String signature = new String(Base64.encodeBase64(sig.sign()),CHARSET);
			message.getProperties().setProperty(SyncConstants.PROPERTY_SIGNATURE,signature);
        } catch (UnsupportedEncodingException e) {
        	throw new MessageEncryptionException(e);
		} catch (NoSuchAlgorithmException e) {
        	throw new MessageEncryptionException(e);
		} catch (SignatureException e) {
        	throw new MessageEncryptionException(e);
		} catch (InvalidKeyException e) {
        	throw new MessageEncryptionException(e);
        }
    }

	@Override
    public void checkSignature(Message message, String username) throws MessageEncryptionException {
	    try {
	        /** Get the user's public key from their certificate */
			KeyStore keyStore = CertStoreForCrypto.get(username);
			Certificate certificate = keyStore.getCertificate(username + com.lorrenix.core.crypt.CryptoFactory.ENTRY_POSTFIX);
			PublicKey publicKey = certificate.getPublicKey();
			byte[] bytes = message.getSignableMessage().getBytes(CHARSET);
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(bytes);
			// The Base64 signature is read back from the same property that sign writes to; the
			// check is made against the public key in the sender's certificate, found under the
			// same alias as in encrypt.
			byte[] signature = Base64.decodeBase64(message.getProperties().getProperty(SyncConstants.PROPERTY_SIGNATURE).getBytes(CHARSET));
			// A mismatch is logged with the signed text and reported as
			// MessageEncryptionException, the same exception type that wraps any key, algorithm or
			// key store error.
			if(!sig.verify(signature)) {
				log.warn("Failed to check signature for: " + message.getSignableMessage());
				throw new MessageEncryptionException("Message signature incorrect!");
			}
        } catch (UnsupportedEncodingException e) {
        	throw new MessageEncryptionException(e);
		} catch (NoSuchAlgorithmException e) {
        	throw new MessageEncryptionException(e);
		} catch (SignatureException e) {
        	throw new MessageEncryptionException(e);
		} catch (InvalidKeyException e) {
        	throw new MessageEncryptionException(e);
		} catch (KeyStoreException e) {
        	throw new MessageEncryptionException(e);
		}
    }
}
