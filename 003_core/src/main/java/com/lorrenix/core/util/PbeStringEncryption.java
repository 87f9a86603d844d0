/*
 * Encrypts and decrypts strings with jasypt password-based encryption; every call builds a fresh
 * encryptor from the one fixed class password, so what encrypt returns is reversible by decrypt.
 */
package com.lorrenix.core.util;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class PbeStringEncryption {
    private static final String password = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    public static String encrypt(String message) {
        StandardPBEStringEncryptor e = configureEncryptor();
        return e.encrypt(message);
    }

    public static String decrypt(String message) {
        StandardPBEStringEncryptor e = configureEncryptor();
        return e.decrypt(message);
    }

    private static StandardPBEStringEncryptor configureEncryptor() {
        StandardPBEStringEncryptor e = new StandardPBEStringEncryptor();
        // Ciphertext is written and read as hex digits.
        e.setStringOutputType("hexadecimal");
        e.setPassword(password);
        return e;
    }

}
