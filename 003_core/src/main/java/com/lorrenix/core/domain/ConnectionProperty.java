/*
 * A JPA entity holding a single connector setting as a key and value pair. Its many-to-one
 * connectionInfo reference ties each row to one ConnectionInfo, so a connector's settings are the
 * rows pointing at it.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * One key and value of a connector's settings, e.g. "type" or "username", belonging to a
 * ConnectionInfo.
 */
@Entity
public class ConnectionProperty
extends Labeled
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConnectionInfo		connectionInfo;
	private String				key;
	private String				value;

	public ConnectionProperty() {
		super();
	}

	/**
	 * Many settings rows point at one ConnectionInfo, and the foreign key is kept on this entity's
	 * table.
	 */
	@ManyToOne
	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
