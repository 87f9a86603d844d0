/*
 * Source of incoming sync messages, with a settable receive timeout and a disconnect.
 */
package com.lorrenix.core.sync.message;

public interface MessageReceiver {
    Message receive();
    void disconnect();
    long getReceiveTimeout();
    void setReceiveTimeout(long receiveTimeout);
}
