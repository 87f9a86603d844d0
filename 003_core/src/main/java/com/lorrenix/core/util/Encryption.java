/*
 * Hashes passwords with SHA-512 over the password bytes followed by a salt, then returns the
 * Base64 text of the digest with the salt bytes appended. The one-argument encryptToBytes draws a
 * new 8-character salt. getSalt(byte[]) recovers those trailing 8 bytes, so a stored value can be
 * rehashed with encryptToBytes(password, salt) and checked with compare. The deprecated String
 * methods wrap the same bytes in another Base64 layer.
 */
package com.lorrenix.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Encryption {
    private static final Log log = LogFactory.getLog(Encryption.class);

    public static byte[] encryptToBytes(String password) {
        byte[] salt = getSalt().getBytes();
        MessageDigest sha = createSha();
        sha.reset();
        sha.update(password.getBytes());
        sha.update(salt);
        byte[] passwordHash = sha.digest();
        // A 64-byte digest becomes 88 Base64 bytes, so with the 8-byte salt the result is 96
        // bytes.
        return combine(Base64.encodeBase64(passwordHash), salt);
    }

    private static MessageDigest createSha() {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            // Only the error is logged, and null is returned, so reset in either encryptToBytes
            // then throws NullPointerException.
            log.error(e, e);
        }
        return sha;
    }

    public static byte[] encryptToBytes(String password, byte[] salt) {
        MessageDigest sha = createSha();
        sha.reset();
        sha.update(password.getBytes());
        sha.update(salt);
        byte[] passwordHash = Base64.encodeBase64(sha.digest());
        return combine(passwordHash, salt);
    }

    /**
     * Use encryptToBytes instead of this method
     */
    @Deprecated
    public static String encrypt(String password) {
        // The whole hash-plus-salt array is Base64-encoded again, so a 96-byte result becomes a
        // 128-character string.
        return new String(Base64.encodeBase64(encryptToBytes(password)));
    }

    /**
     * Use encryptToBytes instead of this method
     */
    @Deprecated
    public static String encrypt(String password, byte[] salt) {
        return new String(Base64.encodeBase64(encryptToBytes(password, salt)));
    }

    private static byte[] combine(byte[] passwordHash, byte[] salt) {
        byte[] combinedArray = new byte[passwordHash.length + salt.length];
        System.arraycopy(passwordHash, 0, combinedArray, 0, passwordHash.length);
        System.arraycopy(salt, 0, combinedArray, passwordHash.length, salt.length);
        return combinedArray;
    }

    private static byte[] makeRandomSalt() {
        byte[] salt = new byte[4];
        SecureRandom randomByte = new SecureRandom();
        randomByte.nextBytes(salt);
        return salt;
    }

    /**
     * This method is used to compare couple of passwords which encrypted by old encryption algorithm
     */
    @Deprecated
    public static boolean compare(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        // The strings are the double-encoded form from encrypt; one decode recovers the byte
        // layout, and only the bytes before offset 64 are compared.
        byte[][] hash = split(Base64.decodeBase64(first.getBytes()), 64);
        byte[] hashPassword1 = hash[0];
        hash = split(Base64.decodeBase64(second.getBytes()), 64);
        byte[] hashPassword2 = hash[0];
        return MessageDigest.isEqual(hashPassword1, hashPassword2);
    }

    public static boolean compare(byte[] first, byte[] second) {
        if (first == null || second == null) {
            return false;
        }
        // Both arrays are cut at 64 bytes and only the leading parts are compared.
        // MessageDigest.isEqual checks them without stopping at the first differing byte, and
        // arrays of 64 bytes or fewer are compared whole.
        byte[][] hash = split(first, 64);
        byte[] hashPassword1 = hash[0];
        hash = split(second, 64);
        byte[] hashPassword2 = hash[0];
        return MessageDigest.isEqual(hashPassword1, hashPassword2);
    }


    private static byte[][] split(byte[] source, int splitAt){
        byte[] password;
        byte[] salt;

        // A null or short source stays whole as the first part, with an empty second part;
        // otherwise the bytes before splitAt go first and the rest second.
        if (source == null || source.length <= splitAt) {
            password = source;
            salt = new byte[0];
        } else {
            password = new byte[splitAt];
            salt = new byte[source.length - splitAt];
            System.arraycopy(source, 0, password, 0, splitAt);
            System.arraycopy(source, splitAt, salt, 0, salt.length);
        }
        return new byte[][]{
                password, salt
        };
    }

    /**
     * Extracts the salt from a password encrypted by old encryption algorithm
     */
    @Deprecated
    public static byte[] getSalt(String password) {
        // After decoding the Base64 text, every byte past the first 64 is returned.
        byte[][] hash = split(Base64.decodeBase64(password.getBytes()), 64);
        return hash[1];
    }

    private static String getSalt() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        SecureRandom random = new SecureRandom();
        String salt = "";
        // Each of the 8 characters is drawn independently from this 64-symbol set, so getBytes
        // yields 8 bytes in any ASCII-compatible charset.
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(chars.length());
            salt += chars.charAt(x);
        }
        return salt;
    }

    public static byte[] getSalt(byte[] hash) {
        // Splitting at length minus 8 returns the last 8 bytes; a 96-byte hash gives bytes 88 to
        // 95. The array needs at least 8 bytes, or the negative split size makes array creation
        // throw.
        byte[][] h = split(hash, hash.length - 8);
        return h[1];
    }

    public static String generatePassword() {
        // This set omits I, O, i, l, o, 0 and 1, leaving 55 symbols; each of the 8 characters is
        // chosen independently.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        String psw = "";
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(chars.length());
            psw += chars.charAt(x);
        }
        return psw;
    }
}
