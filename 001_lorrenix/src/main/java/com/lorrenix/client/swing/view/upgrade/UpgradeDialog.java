/*
 * Builds a modal upgrade prompt and shows it from its own constructor. The prompt has a title, a
 * progress bar, a status line, an optional read-only change list and two buttons. Pressing the
 * upgrade button starts an UpgradeThread. That thread drives the dialog from outside the event
 * thread through the progress, status and button methods, each of which runs its change on the
 * event thread and waits for it. The upgradeThread field is the shared state: while it is set, the
 * second button only asks the worker to stop, and once killThread clears it, that button closes
 * the dialog.
 */
package com.lorrenix.client.swing.view.upgrade;

import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.VersionInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class UpgradeDialog extends JDialog {
	JProgressBar progress;
	JTextArea changes;
	JLabel title;
	JLabel status;
	JButton ok;
	JButton cancel;
	JButton restart;
	JPanel panel;

	UpgradeThread upgradeThread = null;
	
	public UpgradeDialog(JFrame owner, String upgradeText, VersionInfo versionInfo) {
		// Modal, so the setVisible call at the end of the constructor blocks until the dialog is
		// disposed; listeners and layout must all be in place before that call.
		super(owner, /*modal*/ true);
		
		this.setTitle(Tr.UPGRADE_TITLE);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));
		
		// One constraints object is reused for every component, so settings that are not reset
		// carry over: the progress bar and status label keep the two-column width and centre
		// anchor set for the title, and when the change list is shown the buttons keep its
		// line-start anchor.
		GridBagConstraints c = new GridBagConstraints();
		
		title = new JLabel(upgradeText);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(1, 1, 10, 1);
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(title, c);
		
		progress = new JProgressBar();
		progress.setMinimum(0);
		progress.setMaximum(100);
		progress.setValue(0);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(1, 1, 2, 1);
		panel.add(progress, c);
		
		status = new JLabel(Tr.UPGRADE_READY);
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(1, 1, 15, 1);
		panel.add(status, c);

		// add changes
		if (versionInfo.changeset != null && versionInfo.changeset.length() > 0) {
			JLabel label = new JLabel(Tr.UPGRADE_DIALOG_CHANGES);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.LINE_START;
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.insets = new Insets(10, 10, 1, 1);
			panel.add(label, c);
			
			changes = new JTextArea(versionInfo.changeset, 20, 40);
			changes.setEditable(false);
			changes.setBackground(Color.white);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 4;
			c.insets = new Insets(1, 1, 7, 1);
			panel.add(changes, c);
			
		}
		
		ok = new JButton(Tr.UPGRADE);
		ok.setFont(ok.getFont().deriveFont(Font.BOLD));
		c.gridwidth = 1;
		// Weight 1.0 lets the upgrade button's column take all extra width, while the second
		// button keeps its preferred size.
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 5;
		panel.add(ok, c);
		
		cancel = new JButton(Tr.UPGRADE_LATER);
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 1;
		c.insets = new Insets(1, 10, 1, 1);
		c.fill = GridBagConstraints.NONE;
		c.gridy = 5;
		panel.add(cancel, c);
		
		this.add(panel);
		
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				upgradeThread = new UpgradeThread(UpgradeDialog.this);
				upgradeThread.start();
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (upgradeThread != null) {
					upgradeThread.stopThread();
					status.setText(Tr.UPGRADE_STOPPING);
				}
				else {
					UpgradeDialog.this.dispose();
				}
			}
		});
		
		this.pack();
		
		this.setLocationRelativeTo(owner);
		this.setVisible(true);
	}
	
	/**
	 * Called from the worker thread; invokeAndWait blocks the caller until the bar is updated, and
	 * any exception from it is ignored. The range is reset on every call, so the worker sends e.g.
	 * (0, 2, 3) while fetching the third of three files.
	 */
	public void setProgress(final int start, final int current, final int end) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					progress.setMinimum(start);
					progress.setMaximum(end);
					progress.setValue(current);
				}
			});
		} catch (Exception e) {	}
	}
	
	public void setStatus(final String label) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					status.setText(label);	
				}
			});
		} catch (Exception e) {}
	}
	
	public void disableButtons() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					ok.setEnabled(false);
					cancel.setEnabled(false);
				}
			});
		} catch (Exception e) { }
		
	}
	
	/**
	 * Relabels the second button before enabling it, so after the worker calls disableButtons and
	 * then this, a stop request is the only action left.
	 */
	public void enableCancel() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					cancel.setText(Tr.CANCEL);
					cancel.setEnabled(true);
				}
			});
		} catch (Exception e) { }
	}
	
	/**
	 * Clearing the reference makes the next press of the second button dispose the dialog instead
	 * of setting the stop flag.
	 */
	public void killThread() {
		this.upgradeThread = null;
	}
	
	public void close() {
		dispose();
	}

	/**
	 * Test the dialog
	 */
	public static void main(String[] args) {
		
		VersionInfo versionInfo = new VersionInfo("1.2.5", " * Improved support for proxy connections\n * Improved sync so it's faster and more robust");

		// With a null owner the dialog is centred on screen, and this call returns only after the
		// dialog is closed.
		new UpgradeDialog(null, "New version available!", versionInfo);
	}

}
