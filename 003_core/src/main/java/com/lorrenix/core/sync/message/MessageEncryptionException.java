/*
 * Sync error thrown by the encrypt, decrypt, sign and signature-check operations, holding either
 * the underlying exception or a message.
 */
package com.lorrenix.core.sync.message;

public class MessageEncryptionException extends SyncException {
    private static final long serialVersionUID = -3583447747947653598L;

    public MessageEncryptionException(Exception e) {
        super(e);
    }

    public MessageEncryptionException(String message) {
        super(message);
    }

}
