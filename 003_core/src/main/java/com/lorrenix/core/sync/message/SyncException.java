package com.lorrenix.core.sync.message;

/**
 * Base of the checked exceptions raised while encoding, encrypting, sending or receiving sync
 * data.
 */
public class SyncException extends Exception {
    private static final long serialVersionUID = -2049553213866214187L;

    public SyncException(Exception e) {
        super(e);
    }

    public SyncException(String message) {
        super(message);
    }

}
