package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.Tr;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Modal about dialog, shown as soon as it is created.
 */
public class AboutDialog extends JDialog {

	public AboutDialog(JFrame owner) {
		// Modal, so setVisible blocks the constructor until the dialog is closed.
		super(owner, true);
		setTitle(Tr.LORRENIX_ABOUT);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
	
}
