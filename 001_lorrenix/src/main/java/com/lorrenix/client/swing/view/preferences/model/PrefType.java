/*
 * Widget kinds a preference element can be rendered as.
 */
package com.lorrenix.client.swing.view.preferences.model;

public enum PrefType{
	COMBO,
	CHECKBOX,
	TEXTFIELD,
	PASSWORD,
	HIDDEN,
	NETWORK_SETTING, DATA_DIR;
		
}
