/*
 * A flag-column cell value pairs a checkbox kind with its state. It orders unselected before
 * selected and ignores type; null sorts first.
 */
package com.lorrenix.client.swing.view.tasklist;

public class TypeBoolean implements Comparable {
	public boolean selected;
	
	public int type;
	
	public TypeBoolean(int type, boolean selected) {
		this.selected = selected;
		this.type = type;
	}

	public int compareTo(Object o) {
		if (o == null) {
			return 1;
		}
		TypeBoolean other = (TypeBoolean)o;
		if (selected && !other.selected) {
			return 1;
		}
		if (!selected && other.selected) {
			return -1;
		}
		return 0;
	}
}
