/*
 * Sync exception that wraps any exception raised while a connector works.
 */
package com.lorrenix.client.swing.connector;

import com.lorrenix.core.sync.message.SyncException;

public class ConnectorException extends SyncException {

	public ConnectorException(Exception e) {
		super(e);
	}


}
