/*
 * Immutable holder for one changed field's name and its old and new serializable values.
 */
package com.lorrenix.client.swing.connector.gcal;

import java.io.Serializable;

class SyncEntityItem {
	public final String field;
	public final Serializable oldValue;
	public final Serializable newValue;
	public SyncEntityItem(String field, Serializable oldValue, Serializable newValue) {
		this.field = field;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
