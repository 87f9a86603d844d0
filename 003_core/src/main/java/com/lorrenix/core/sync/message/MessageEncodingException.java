/*
 * Sync error for failed payload encoding or decoding, built around either a cause or a text
 * message.
 */
package com.lorrenix.core.sync.message;

public class MessageEncodingException extends SyncException {
    private static final long serialVersionUID = 8926112017036523159L;

    public MessageEncodingException(Exception e) {
        super(e);
    }

    public MessageEncodingException(String message) {
        super(message);
    }

}
