/*
 * Base for connectors to external services. It defines a property key for a conflict strategy and
 * that key's two values, and makes both disconnect methods do nothing.
 */
package com.lorrenix.client.swing.connector;

import com.lorrenix.core.sync.connector.AbstractConnector;

public abstract class AbstractExternalConnector extends AbstractConnector {

	public static final String CONFLICT_STRATEGY = "conflictStrategy";
	
	public static final String TRUST_LOCAL = "trustLocal";

	public static final String TRUST_CONNECTOR_SERVER = "trustConnectorServer";

	@Override
	public void disconnectReceiver() {
	}

	@Override
	public void disconnectSender() {	
	}
	
	

}
