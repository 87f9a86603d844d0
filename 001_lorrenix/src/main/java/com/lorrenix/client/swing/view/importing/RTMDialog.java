/*
 * Shows a modal dialog that takes an RTM username and password and imports tasks on a background
 * thread. The constructor builds the components, lays them out and shows the dialog; the Import
 * button and the Enter key both end in importTasks. The worker thread locks the form on the event
 * thread, calls RTMUtil.importRTM, and then takes one of three paths. On success it confirms,
 * disposes the dialog and queues a refresh of the whole UI. On a login error it reports the error
 * and unlocks the form for another try. On any other error it hands off to ErrorDialog and
 * disposes.
 */
package com.lorrenix.client.swing.view.importing;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.rtm.RTMLoginException;
import com.lorrenix.client.swing.rtm.RTMUsernameUnknownException;
import com.lorrenix.client.swing.rtm.RTMUtil;
import com.lorrenix.client.swing.view.ErrorDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RemeberTheMilk 'Import from' dialog. 
 * UI for importing tasks from RTM.
 *
 */
public class RTMDialog extends JDialog {

	private static final Log log = LogFactory.getLog(RTMDialog.class);

	private JTextField usernameField;
	private JPasswordField passwordField;
	private JButton importBtn;
	private JButton cancelBtn;
	private JPanel root;
	private JProgressBar progressBar;

	/**
	 * The dialog is modal and setVisible comes last, so the constructor blocks until the dialog
	 * closes. Every component must therefore exist and be laid out before that call, which is why
	 * init runs before makeLayout and pack.
	 */
	public RTMDialog(JFrame jFrame) {
		super(jFrame,true);
		setTitle(Tr.RTM_IMPORT);
		init();
		makeLayout();
		pack();
		setLocationRelativeTo(jFrame);
		setVisible(true);
	}

	/**
	 * Initialisations
	 */
	private void init() {
		usernameField = new JTextField(15);
		passwordField = new JPasswordField(15);
		importBtn = new JButton(Tr.MENU_IMPORT);
		// The Enter key binding clicks this button, so both routes reach importTasks through this
		// listener.
		importBtn.addActionListener(new ImportActionListener());
		cancelBtn = new JButton(Tr.CANCEL); 
		// Cancel hides and disposes the dialog; the ESC binding in createRootPane only hides it.
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				setVisible(false);
				dispose();
			}
		});

		progressBar = new JProgressBar();

	}

	/**
	 * Create the dialog's layout
	 */
	private void makeLayout() {
		// One GridBagConstraints object is reused for every add, so each field carries over until
		// it is reset. For example, gridwidth=2 from the username field is set back to 1 for the
		// password label, and anchor is set back to CENTER before the form panel goes into root.
		root = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JPanel infoPanel = new JPanel(new GridBagLayout());
		JLabel info1 = new JLabel(Tr.RTM_IMPORT_MESSAGE);
		c.gridx=0; c.gridy=0;c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(10,10,0,10);
		infoPanel.add(info1,c);

		// The info panel takes row 0 of root and the form panel takes row 1.
		c.gridx=0; c.gridy=0; c.anchor=GridBagConstraints.CENTER;
		root.add(infoPanel, c);

		JPanel panel = new JPanel(new GridBagLayout());
		JLabel usernameLabel = new JLabel(Tr.USERNAME+":"); 
		c.gridx=0; c.gridy=0; c.insets=new Insets(10,10,0,4);
		panel.add(usernameLabel, c);
		c.gridx=1; c.gridy=0; c.gridwidth=2; c.insets=new Insets(10,0,0,10);
		panel.add(usernameField, c);

		JLabel passwordLabel = new JLabel(Tr.PASSWORD+":"); 
		c.gridx=0; c.gridy=1; c.gridwidth=1; c.insets=new Insets(3,10,0,4);
		panel.add(passwordLabel, c);

		c.gridx=1; c.gridy=1; c.insets=new Insets(3,0,0,10); c.gridwidth=2;
		panel.add(passwordField,c);

		// Import and Cancel share row 2 in columns 1 and 2, under the input fields, leaving column
		// 0 below the labels empty.
		c.gridx=1; c.gridy=2; c.gridwidth=1; c.insets=new Insets(6,0,15,0);
		c.anchor=GridBagConstraints.LINE_START;
		panel.add(importBtn, c);
		c.gridx=2; c.gridy=2; c.insets=new Insets(6,15,15,0);
		c.anchor = GridBagConstraints.WEST;
		panel.add(cancelBtn, c);
		c.gridx=0; c.gridy=1; c.anchor=GridBagConstraints.CENTER;
		root.add(panel, c);

		// The progress bar goes in the SOUTH slot below the form, so it spans the dialog's width.
		add(root, BorderLayout.CENTER);
		add(progressBar, BorderLayout.SOUTH);
	}

	private void setCursorWaiting(boolean wait) {
		if(wait) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else {
			// A null cursor makes the dialog use its parent's cursor again.
			setCursor(null);
		}
	}

	/**
	 * JDialog calls createRootPane during its own construction, before init runs, so importBtn is
	 * still null at this point. The Enter action reads the field only when the key is pressed, and
	 * by then the field is set.
	 */
	@Override
	protected JRootPane createRootPane() {
		JRootPane rootPane = new JRootPane();
		// Bind ESC press to close the window
		KeyStroke escapeStroke = KeyStroke
		.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		Action escapeListener = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				RTMDialog.this.setVisible(false);
			}
		};

		//Bind Enter press to start import
		KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
		Action enterListener = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				importBtn.doClick();
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes both keys work whichever child component has focus.
		rootPane.getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(escapeStroke, "ESCAPE");
		rootPane.getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(enterStroke,"ENTER");

		// These action-map keys must match the names given in the input map above, or the
		// keystrokes do nothing.
		rootPane.getActionMap()
		.put("ESCAPE", escapeListener);
		rootPane.getActionMap()
		.put("ENTER", enterListener);

		return rootPane;
	}

	public void closeFrame() {
		// dispose also hides the window, so no separate setVisible(false) is needed.
		dispose();
	}

	class ImportActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			importTasks();
		}
	}

	/** Imports the tasks from RTM in a background thread */
	public void importTasks() {

		//let user know that we're doing stuff if the import goes slowly
		progressBar.setIndeterminate(true);
		progressBar.setStringPainted(true);
		progressBar.setString(Tr.IMPORTING);
		// Disabled at once, so a second click or Enter queued before the worker runs starts no
		// second import.
		importBtn.setEnabled(false);

		// The import runs off the event thread so the dialog stays responsive. Every Swing update
		// from this thread goes through invokeAndWait or invokeLater.
		Thread t = new Thread(new Runnable() {

			public void run() {
				//update UI
				try {
					// invokeAndWait makes sure the form is locked before the import starts. If the
					// wait is interrupted or the runnable throws, the error is logged and
					// rethrown, which ends the thread before any import.
					SwingUtilities.invokeAndWait( new Runnable() {
						public void run() {
							importBtn.setText(Tr.IMPORTING);
							importBtn.setEnabled(false);
							usernameField.setEditable(false);
							passwordField.setEditable(false);
							setCursorWaiting(true);
							pack();
						}
					});
				}catch(InterruptedException e) {
					log.error(e,e);
					throw new RuntimeException(e);
				}
				catch(InvocationTargetException e) {
					log.error(e,e);
					throw new RuntimeException(e);
				}

				try {
					// The feed address is built by appending the entered username. The credentials
					// are read here, after the fields were made non-editable.
					new RTMUtil().importRTM("https://www.rememberthemilk.com/atom/" + usernameField.getText(),
							usernameField.getText(), new String(passwordField.getPassword()));
					// The confirmation box is modal and invokeAndWait waits for it, so this thread
					// blocks until the user dismisses it, and only then is the dialog disposed.
					SwingUtilities.invokeAndWait( new Runnable() {
						public void run() {
							setCursorWaiting(false);
							JOptionPane.showMessageDialog(root, Tr.IMPORT_COMPLETE, Tr.IMPORT_STATUS, 
									JOptionPane.INFORMATION_MESSAGE);
							closeFrame();
						}
					});
					// invokeLater queues the UI refresh without making the worker wait.
					SwingUtilities.invokeLater( new Runnable() { 
						public void run() {
							LorreNix.getUIService().fireAllChanged();
						}
					});
				} catch(final RTMLoginException ex) {
					final StringBuilder errMsg = new StringBuilder("Unknown error");
					// Any exception in this catch is an RTMLoginException, so the username-unknown
					// subclass must be tested first. Its message formats RTM_NOTREGISTERED with
					// two arguments: the username label and the name that was entered.
					if(ex instanceof RTMUsernameUnknownException) {
						errMsg.delete(0, errMsg.length());
						Object[] args = new Object[] { Tr.USERNAME, usernameField.getText() };
						errMsg.append(MessageFormat.format(Tr.RTM_NOTREGISTERED, args));
					}
					else {
						if(ex instanceof RTMLoginException) {
							errMsg.delete(0, errMsg.length());
							errMsg.append(Tr.PASSWORD_WRONG);
						}	
					} 
					try {
						// Puts the form back into its editable state so the user can correct the
						// credentials and retry: the button is re-enabled, and the progress bar is
						// stopped with its text cleared.
						SwingUtilities.invokeAndWait( new Runnable() {
							public void run() {								
								JOptionPane.showMessageDialog(root, errMsg,
										Tr.IMPORT_ERROR, JOptionPane.ERROR_MESSAGE);
								setCursorWaiting(false);
								importBtn.setText("Import");
								importBtn.setEnabled(true);
								progressBar.setIndeterminate(false);
								progressBar.setString(null);
								usernameField.setEditable(true);
								passwordField.setEditable(true);
								pack();
							}
						});
					} catch(InterruptedException e) {
						log.error(e,e);
						throw new RuntimeException(e);
					} 
					catch (InvocationTargetException e) {
						log.error(e,e);
						throw new RuntimeException(e);
					} 
				}
				catch(final Exception ex) {
					// Unexpected errors go to the internal-error dialog, and then this dialog is
					// disposed on the event thread.
					try {
						SwingUtilities.invokeAndWait( new Runnable() {
							public void run() {
								ErrorDialog.handleInternalError(ex);
								dispose();
							}
						});
					}catch(Exception e) {
						// If handing off to the event thread fails, the error is logged and
						// rethrown, which ends the worker.
						log.error(e,e);
						throw new RuntimeException(e);
					}
				} 
			}
		});
		// start returns at once, so importTasks returns while the import is still running.
		t.start();
	}
}
