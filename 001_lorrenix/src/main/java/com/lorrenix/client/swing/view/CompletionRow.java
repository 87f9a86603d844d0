/*
 * A completion entry pairing the value handed to the provider with the label that the list shows
 * through toString, plus an optional icon.
 */
package com.lorrenix.client.swing.view;

import javax.swing.Icon;

public class CompletionRow {

	public CompletionRow(Object value, String label, Icon icon) {
		this(value, label);
		this.icon = icon;
	}

	public CompletionRow(Object value, String label) {
		super();
		this.value = value;
		this.label = label;
	}

	/**
	 * The label comes from value.toString(), so value must not be null here.
	 */
	public CompletionRow(Object value) {
		super();
		this.value = value;
		label = value.toString();
	}

	private Object value;
	private String label;
	private Icon icon;

	@Override
	public String toString() {
		return label;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	public Icon getIcon() {
		return icon;
	}
}
