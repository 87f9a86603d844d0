/*
 * Tags the scope a preference element belongs to: user, client or connector.
 */
package com.lorrenix.client.swing.view.preferences.model;

public enum PrefContext {

	USER,
	CLIENT,
	CONNECTOR;
}
