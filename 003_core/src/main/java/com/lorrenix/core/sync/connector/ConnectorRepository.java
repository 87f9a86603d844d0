/*
 * Registry of connectors keyed by a type string, backed by a LinkedHashMap so connectors keep
 * first-insertion order. Adding a type that is already present replaces its connector without
 * moving it.
 */
package com.lorrenix.core.sync.connector;

import com.lorrenix.core.service.Service;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ConnectorRepository implements Service {

  private LinkedHashMap<String,IConnector> connectors = new LinkedHashMap<String,IConnector>();

  public void addConnector(String type, IConnector connector) {
    this.connectors.put(type, connector);
  }

  public void removeConnector(String type) {
    this.connectors.remove(type);
  }

  public IConnector getConnector(String type) {
    return connectors.get(type);
  }

  /**
   * This is the map's values view, not a separate list.
   */
  public Collection<IConnector> getConnectors() {
    return connectors.values();
  }
}
