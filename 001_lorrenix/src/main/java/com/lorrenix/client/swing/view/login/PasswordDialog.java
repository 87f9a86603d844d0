/*
 * Shows a dialog in which the logged-in user changes their password: a message strip on top, three
 * password fields in a grid, and OK and Cancel buttons at the bottom. Pressing Enter in any field
 * triggers OK. The OK handler checks the old password against the local key store, compares the
 * two new entries, checks the new one with RegisterFormValidator, and then asks the login service
 * to change it. Each failed check shows a message and returns with the dialog still open. Once the
 * change is attempted, the dialog hides whatever the outcome.
 */
package com.lorrenix.client.swing.view.login;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.login.improved.ImprovedLoginService;
import com.lorrenix.client.swing.view.register.RegisterFormValidator;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PasswordDialog extends JDialog {
	private static final Log log = LogFactory.getLog(PasswordDialog.class);

	private JPasswordField oldPasswordField;
	private JPasswordField newPasswordField;
	private JPasswordField newPasswordConfirmField;
	/**
	 * Created in createOkButton and kept as a field so that LoginKeyListener can press it
	 * programmatically with doClick.
	 */
	private JButton ok;

	/**
	 * Order matters: createFields must run first, because the focus and key listener steps and
	 * createCenterPanel all use the three field references, which are null until then.
	 */
	public PasswordDialog(JFrame f) {
		super(f);

		setLocationByPlatform(true);
		setLayout(new BorderLayout());

		createFields();

		addFocusListeners();
		addKeyListeners();

		// The panels fill the NORTH, CENTER and SOUTH regions of the BorderLayout set above;
		// createButtonPanel also creates the ok button.
		createMessagePanel();
		createCenterPanel();
		createButtonPanel();
	}

	private void createButtonPanel() {
		final JPanel buttons = new JPanel();
		final JButton cancel = new JButton(Tr.CANCEL);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog without disposing it; whatever was typed stays in the fields.
				setVisible(false);
			}
		});

		// ok is null until this call, so it must run before buttons.add(ok).
		createOkButton();

		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		buttons.add(ok);
		buttons.add(cancel);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Lays out a two-column grid over rows 0 to 2: labels in column 0 anchored west, fields in
	 * column 1 stretched horizontally.
	 */
	private void createCenterPanel() {
		final JLabel oldPasswordLabel = new JLabel(Tr.OLD_PASSWORD);
		final JLabel newPasswordLabel = new JLabel(Tr.NEW_PASSWORD);
		final JLabel newPasswordConfirmLabel = new JLabel(Tr.PASSWORD_CONFIRM);

		final JPanel center = new JPanel();
		center.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		center.add(oldPasswordLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		center.add(oldPasswordField, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		center.add(newPasswordLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		center.add(newPasswordField, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		center.add(newPasswordConfirmLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		center.add(newPasswordConfirmField, gbc);

		// An empty panel in row 3 with weight 1.0 on both axes takes the extra space, so the label
		// and field rows stay at the top instead of being centered when the dialog grows.
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		center.add(new JPanel(), gbc);

		add(center, BorderLayout.CENTER);
	}

	private void createMessagePanel() {
		final JPanel messagePanel = new JPanel();
		// Using the same 40-pixel height for minimum and preferred size keeps the message strip
		// from collapsing.
		final int height = 40;
		messagePanel.setMinimumSize(new Dimension(100, height));
		messagePanel.setPreferredSize(new Dimension(100, height));
		messagePanel.setBackground(Color.white);
		messagePanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		// Wrapping the text in html makes the JLabel render it as HTML, which lets a long message
		// wrap.
		final String message = MessageFormat.format("<html>{0}</html>",
				Tr.CHANGE_PASSWORD_MESSAGE);
		final JLabel messageLabel = new JLabel(message);
		messagePanel.add(messageLabel);
		add(messagePanel, BorderLayout.NORTH);
	}

	private void createOkButton() {
		ok = new JButton(Tr.OK);
		ok.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The service is looked up on every click by the ImprovedLoginService class and
				// used through the LoginService interface.
				final LoginService service = ServiceLocator
						.findService(ImprovedLoginService.class);

				// The username comes from the user currently held by the UI service, not from
				// anything typed here.
				final User user = LorreNix.getUIService().getUser();
				final String username = user.getUsername();
				final char[] oldPassword = oldPasswordField.getPassword();
				final char[] newPassword = newPasswordField.getPassword();
				final char[] confirmPassword = newPasswordConfirmField
						.getPassword();

				// The old password is checked first against the local key store. A false result,
				// from a wrong password or no local file, stops before the new entries are
				// compared.
				try {
					final boolean oldPasswordVerified = service
							.verifyLocalPassword(username, oldPassword);
					if (!oldPasswordVerified) {
						JOptionPane.showMessageDialog(PasswordDialog.this,
								Tr.LOGIN_WRONGOLDPASSWORD);
						return;
					}
				} catch (final IOException ioException) {
					log.error(ioException, ioException);
					JOptionPane.showMessageDialog(PasswordDialog.this, MessageFormat
							.format(Tr.P12_ERROR, ioException.getMessage()));
					return;
				}

				// Comparing lengths first lets the loop below index newPassword within
				// confirmPassword's bounds. Example: "abc" and "abd" pass the length check and
				// fail at index 2.
				if (newPassword.length != confirmPassword.length) {
					JOptionPane.showMessageDialog(PasswordDialog.this,
							Tr.LOGIN_PASSWORD_DONTMATCH);
					return;

				} else {
					for (int i = 0; i < confirmPassword.length; i++) {
						if (confirmPassword[i] != newPassword[i]) {
							JOptionPane.showMessageDialog(PasswordDialog.this,
									Tr.LOGIN_PASSWORD_DONTMATCH);
							return;
						}
					}
				}
				// The new password must satisfy the same rule used at registration; this runs only
				// after both entries match.
				if (!RegisterFormValidator.legalPassword(newPassword)) {
					JOptionPane.showMessageDialog(PasswordDialog.this,
							Tr.LOGIN_ILLEGAL_PASSWORD);
					return;
				}
				// From here on, every outcome ends with the dialog hidden, so messages are
				// parented to the main frame rather than to this dialog.
				try {
					service.changePassword(username, oldPassword, newPassword);
					JOptionPane.showMessageDialog(LorreNix.getFrame(),
							Tr.CHANGE_PASSWORD_SUCCESS);
				} catch (final ConnectException ex) {
					log.error(ex, ex);
					JOptionPane.showMessageDialog(LorreNix.getFrame(),
							Tr.ERROR_SERVER_INTERACTION);
				} catch (final Exception exception) {
					log.error(exception, exception);
					JOptionPane.showMessageDialog(LorreNix.getFrame(),
							Tr.ERROR_CAUSEDBY + exception);
				}
				setVisible(false);
			}
		});

	}

	private void addKeyListeners() {
		oldPasswordField.addKeyListener(new LoginKeyListener());
		newPasswordField.addKeyListener(new LoginKeyListener());
		newPasswordConfirmField.addKeyListener(new LoginKeyListener());
	}

	private void addFocusListeners() {
		oldPasswordField.addFocusListener(new FieldFocusListener());
		newPasswordField.addFocusListener(new FieldFocusListener());
		newPasswordConfirmField.addFocusListener(new FieldFocusListener());
	}

	private void createFields() {
		oldPasswordField = new JPasswordField(15);
		newPasswordField = new JPasswordField(15);
		newPasswordConfirmField = new JPasswordField(15);
	}

	/**
	 * Enter in any of the three fields acts as a click on OK and runs the full validation path.
	 */
	private class LoginKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				ok.doClick();
			}
		}
	}

}
