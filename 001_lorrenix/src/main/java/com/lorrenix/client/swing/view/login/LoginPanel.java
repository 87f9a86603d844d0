package com.lorrenix.client.swing.view.login;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.domain.Client;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * The login form: logo, user name, password, remember me, start offline, the login button and
 * the registration link. The behaviour is attached by LoginHandling, which this panel creates.
 * The panel is not opaque, so the background of its container shows through.
 *
 */
public class LoginPanel extends JPanel {
	private static final Log log = LogFactory.getLog(LoginPanel.class);

	/**
	 * The key UIService.setClientCredentials encrypts the remembered password with. Both must
	 * stay the same.
	 */
	private static final String CLIENT_PASSWORD_KEY = "PLACEHOLDER_CLIENT_PASSWORD_KEY";

	public final JTextField usernameField = new JTextField(15);
	public final JPasswordField passwordField = new JPasswordField(15);
	/** Opens the register page; LoginHandling adds the click listener and the hand cursor. */
	public final JLabel labelRegistration = new JLabel("<html><u>"
			+ Tr.CREATE_A_NEW_ACCOUNT + "</u></html>");
	/** Shows the logo, or the animation while a login runs. */
	public final JLabel logoLabel = new JLabel(getLogoIcon());
	public final JCheckBox rememberMe = new JCheckBox(Tr.LOGIN_PASSWORD_REMEMBER);
	/** LoginEnablingPanel moves this box into its bottom bar. */
	public final JCheckBox startOffline = new JCheckBox(Tr.LOGIN_START_OFFLINE);
	public final JButton okButton = new JButton(Tr.LOGIN);

	private final JProgressBar progressBar = new JProgressBar();

	public LoginPanel() {
		super(new GridBagLayout());
		setOpaque(false);
		rememberMe.setOpaque(false);
		startOffline.setOpaque(false);
		progressBar.setVisible(false);

		createLayout();
		fillFields();

		new LoginHandling(this);
	}

	/**
	 * The icon shown while a login runs.
	 */
	public static Icon getIconAnim() {
		return ResourceRepository.SPLASH_SPINNER_ICON;
	}

	/**
	 * The icon shown when no login runs.
	 */
	public static Icon getLogoIcon() {
		return ResourceRepository.TGT_TITLED_ICON;
	}

	/**
	 * Shows that a login is running.
	 */
	public void startProgress() {
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void stopProgress() {
		progressBar.setIndeterminate(false);
		progressBar.setVisible(false);
		setCursor(null);
	}

	/**
	 * Focuses the first field still empty: the user name, then the password. With both filled in
	 * the login button gets the focus, so Enter logs in.
	 */
	public void requestIntelligentFocus() {
		if (usernameField.getText().length() == 0) {
			usernameField.requestFocusInWindow();
		} else if (passwordField.getPassword().length == 0) {
			passwordField.requestFocusInWindow();
		} else {
			okButton.requestFocusInWindow();
		}
	}

	/**
	 * A single centred column of rows; labels on the left, fields and boxes on the right.
	 */
	private void createLayout() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 15, 5);
		add(logoLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		add(new JLabel(Tr.USERNAME + ":"), gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 0, 5);
		add(usernameField, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		add(new JLabel(Tr.PASSWORD + ":"), gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 0, 5);
		add(passwordField, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		add(rememberMe, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 5);
		add(startOffline, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(10, 5, 0, 5);
		add(okButton, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(15, 5, 0, 5);
		add(labelRegistration, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 7;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(10, 5, 5, 5);
		add(progressBar, gbc);
	}

	/**
	 * Fills the form from the client: the last user name, the remember me and start offline
	 * settings and, with remember me on, the remembered password.
	 */
	private void fillFields() {
		Client client = LorreNix.getUIService().getClient();
		boolean remember = Boolean.parseBoolean(LorreNix.getUIService()
				.getClientProperty(UIConf.TGT_REMEMBERME_PROP_KEY));
		boolean offline = Boolean.parseBoolean(LorreNix.getUIService()
				.getClientProperty(UIConf.TGT_OFFLINE_PROP_KEY));

		if (client.getLastUsername() != null) {
			usernameField.setText(client.getLastUsername());
		}
		rememberMe.setSelected(remember);
		startOffline.setSelected(offline);

		if (remember && client.getLastPassword() != null) {
			StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
			encryptor.setStringOutputType("hexadecimal");
			encryptor.setPassword(CLIENT_PASSWORD_KEY);
			try {
				passwordField.setText(encryptor.decrypt(client.getLastPassword()));
			} catch (EncryptionOperationNotPossibleException e) {
				// An unreadable remembered password leaves the field empty.
				log.error(e, e);
			}
		}
	}
}
