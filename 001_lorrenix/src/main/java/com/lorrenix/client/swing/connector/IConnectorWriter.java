/*
 * Writer contract for connectors; it declares no methods.
 */
package com.lorrenix.client.swing.connector;

public interface IConnectorWriter {



}
