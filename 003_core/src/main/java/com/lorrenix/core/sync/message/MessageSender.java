/*
 * Sends a batch of sync messages, reports success as a boolean, and can disconnect.
 */
package com.lorrenix.core.sync.message;

import java.util.Collection;

public interface MessageSender {
    boolean send(Collection<Message> message);
    void disconnect();
}
