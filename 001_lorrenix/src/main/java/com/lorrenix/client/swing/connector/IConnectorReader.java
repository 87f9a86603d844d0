/*
 * Contract for a connector source that returns all of its entities as sync entities.
 */
package com.lorrenix.client.swing.connector;

import com.lorrenix.core.domain.sync.SyncEntity;

import java.util.ArrayList;

public interface IConnectorReader {

	ArrayList<SyncEntity> getAllEntities() throws ConnectorException ;
	
}
