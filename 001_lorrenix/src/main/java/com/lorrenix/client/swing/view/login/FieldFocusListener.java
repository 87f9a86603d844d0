package com.lorrenix.client.swing.view.login;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Listener takes care for password fields
 * to select all or not select any of their content when they gain 
 * or lose focus respectively.
 *
 */
class FieldFocusListener extends FocusAdapter {
	/**
	 * Only password fields get select-on-focus; other sources are ignored.
	 */
	public void focusGained(FocusEvent evt) {
		if(evt.getSource() instanceof JPasswordField) {
			selectAll((JPasswordField)evt.getSource());
		}
	}
	
	public void focusLost(FocusEvent evt) {
		if(evt.getSource() instanceof JPasswordField) {
			clearSelection((JPasswordField)evt.getSource());
		}
	}
	
	/**
	 * Deferred with invokeLater so it runs after the current focus event has been fully handled.
	 */
	private void selectAll(final JPasswordField field) {
		SwingUtilities.invokeLater(new Runnable() {	
			public void run() {
				field.selectAll();
			}
		});
	}
	
	private void clearSelection(final JPasswordField field) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Collapses the selection to an empty range at position 0.
				field.select(0,0);
			}
		});
	}
}
