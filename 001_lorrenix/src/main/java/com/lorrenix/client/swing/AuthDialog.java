/*
 * Shows a modal dialog asking for proxy credentials and, on OK, writes the username and password
 * into the given NetworkSettings. promptProxy blocks until the dialog closes and returns true only
 * if OK was pressed; Cancel or closing the window returns false and leaves the settings unchanged.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.preferences.model.NetworkSettings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class AuthDialog {

	/**
	 * Synchronized, so concurrent callers are prompted one at a time. A null netSettings is
	 * accepted: host and port show "n/a", the username starts empty, and OK still returns true
	 * without storing anything.
	 */
	public static synchronized boolean promptProxy(final NetworkSettings netSettings) {

		String username = netSettings==null?"":(netSettings.getUsername()==null?"":netSettings.getUsername());

		final JDialog dialog = new JDialog(LorreNix.getFrame(),"Proxy requires authentication!");
		dialog.setModal(true);

		String host = netSettings==null?"n/a":netSettings.getHost();
		String port = netSettings==null?"n/a":(netSettings.getPort()+"");
		JLabel title = new JLabel("Authentication for proxy host "+host+":"+port);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		JLabel labelUsername = new JLabel("Username: ");
		JLabel labelPassword = new JLabel("Password: ");

		final JTextField fieldUsername = new JTextField(20);
		final JPasswordField fieldPassword = new JPasswordField(20);
		JButton bOK = new JButton("OK");
		JButton bCancel = new JButton("Cancel");
		
		// creating main layout
		Container spane = dialog.getContentPane();
		spane.setLayout(new BorderLayout());
		JPanel pane = new JPanel();
		pane.setBorder(new EmptyBorder(10,10,10,10));
		spane.add(pane,BorderLayout.CENTER);
		
		// Four rows: title, username row, password row, buttons.
		GridLayout layout = new GridLayout(4,1);
		
		pane.setLayout(layout);
		pane.add(title);
		
		JPanel panel = new JPanel();
		panel.add(labelUsername);
		panel.add(fieldUsername);
		fieldUsername.setText(username);
		pane.add(panel);
		JPanel p2 = new JPanel();
		p2.add(labelPassword);
		p2.add(fieldPassword);
		pane.add(p2);
		JPanel p3 = new JPanel();
		p3.add(bOK);
		p3.add(bCancel);
		pane.add(p3);
		
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		
		// A one-element array lets the listeners, which can only capture final locals, report OK
		// back; setVisible(true) on the modal dialog blocks until dispose, so the value read on
		// return is settled.
		final boolean []changed = {false};
		
		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		bOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (netSettings!=null) {
					netSettings.setUsername(fieldUsername.getText());
					netSettings.setPassword(new String(fieldPassword.getPassword()));
				}
				changed[0] = true;
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
		return changed[0];
	}

	/**
	 * Opens the dialog with no settings and prints whether OK was pressed.
	 */
	public static void main(String args[]) {
		System.out.println("OUT:"+promptProxy(null));
	}
}
