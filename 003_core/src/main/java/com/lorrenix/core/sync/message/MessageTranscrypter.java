/*
 * Two pairs of sync operations: encrypt turns bytes into a string under a key and decrypt goes the
 * other way, while sign and checkSignature attach and verify a message signature.
 */
package com.lorrenix.core.sync.message;

public interface MessageTranscrypter {
    String encrypt(byte[] data, String key) throws MessageEncryptionException;
    void sign(Message msg, String sign) throws MessageEncryptionException;

    byte[] decrypt(String data, String key, boolean forceDecrypt) throws MessageEncryptionException;
    void checkSignature(Message msg, String sign) throws MessageEncryptionException;
}
