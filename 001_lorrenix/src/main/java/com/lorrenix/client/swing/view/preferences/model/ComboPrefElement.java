/*
 * Combo-box preference element that keeps the visible labels and the stored values as two parallel
 * arrays, matched by index.
 */
package com.lorrenix.client.swing.view.preferences.model;

public class ComboPrefElement extends PrefElement{

	private String[] labels;
	private String[] values;
	
	public ComboPrefElement(String key, String label, String[] labels, String[]values, PrefContext context){
		super(key,label,PrefType.COMBO,context);
		this.labels = labels;
		this.values = values;
	}

	public String[] getValueLabels() {
		return labels;
	}

	public String[] getValueValues() {
		return values;
	}
	
}
