/*
 * Builds a modal about dialog with an icon, a version line and a clickable link stacked in one
 * centered column, then packs it, centers it over the owner and shows it, all in the constructor.
 * Because the dialog is modal, setVisible(true) blocks the code that created it until the dialog
 * is closed, which disposes it.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.core.util.UrlOpener;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal about dialog, shown as soon as it is created.
 */
public class AboutDialog extends JDialog {

	private static final Log log = LogFactory.getLog(AboutDialog.class);

	public AboutDialog(JFrame owner) {
		// true makes the dialog modal, which blocks input to the owner window.
		super(owner, true);
		setTitle(Tr.LORRENIX_ABOUT);

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(new EmptyBorder(20, 20, 20, 20));
		// One constraints object is reused for every row; only gridy changes, so the rows stack in
		// column 0.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 5, 5);

		gbc.gridy = 0;
		content.add(new JLabel(ResourceRepository.TGT_TITLED_ICON), gbc);

		// LORRENIX_VERSIONINFO is a pattern whose {0} is the running version.
		gbc.gridy = 1;
		content.add(new JLabel(MessageFormat.format(Tr.LORRENIX_VERSIONINFO, Configuration.VERSION_STRING)), gbc);

		// LORRENIX_LINK is both the shown text and the address opened on click.
		JLabel link = new JLabel(Tr.LORRENIX_LINK);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					// A failure to open the link is only logged, and the dialog stays open.
					UrlOpener.openUrl(new URI(Tr.LORRENIX_LINK));
				} catch (Exception e1) {
					log.error(e1, e1);
				}
			}
		});
		gbc.gridy = 2;
		content.add(link, gbc);

		add(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		// This comes last so the dialog appears at its packed size and final position. Being
		// modal, the call returns only after the dialog closes.
		setVisible(true);
	}
	
}
