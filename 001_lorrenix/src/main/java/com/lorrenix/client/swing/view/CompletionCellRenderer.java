package com.lorrenix.client.swing.view;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

/**
 * Renders a CompletionRow in the completion list: its label as text, with its icon when it has
 * one.
 */
@SuppressWarnings("serial")
public class CompletionCellRenderer extends SubstanceDefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The superclass shows value.toString(), which for a CompletionRow is its label.
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof CompletionRow) {
			// Rows built without an icon get none.
			label.setIcon(((CompletionRow) value).getIcon());
		}
		return label;
	}
}
