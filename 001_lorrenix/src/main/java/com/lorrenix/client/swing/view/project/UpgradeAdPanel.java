package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Advert below the project tree for users who are online without sync: the activation notice and
 * a link that opens the activation page (Configuration.ACTIVATE_URL) in the browser. It starts
 * hidden; ProjectPanelWithButtons.setUpgradeAdEnabled shows it after login.
 */
public class UpgradeAdPanel extends JPanel {

	private static final Log log = LogFactory.getLog(UpgradeAdPanel.class);

	/**
	 * CSS width at which the notice wraps (Swing draws it about a third wider, some 195 pixels), so
	 * it fits the project panel's minimum width of 230.
	 */
	private static final int TEXT_WIDTH = 150;

	public UpgradeAdPanel() {
		setLayout(new BorderLayout(0, UIConf.APP_MARGIN_SIZE));
		setOpaque(false);
		setBorder(new EmptyBorder(UIConf.APP_MARGIN_SIZE, UIConf.APP_MARGIN_SIZE, UIConf.APP_MARGIN_SIZE, UIConf.APP_MARGIN_SIZE));
		setVisible(false);

		// A fixed body width makes the label wrap and report the height of all its lines.
		JLabel notice = new JLabel("<html><body style='width: " + TEXT_WIDTH + "px'>" + Tr.ACTIVATION_NOTICE + "</body></html>");
		add(notice, BorderLayout.CENTER);

		JLabel link = new JLabel("<html><u>" + Tr.ACTIVATE_SYNC + "</u></html>");
		link.setForeground(Color.BLUE);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					UrlOpener.openUrl(new URI(Configuration.ACTIVATE_URL));
				} catch (Exception e1) {
					log.error(e1, e1);
				}
			}
		});
		add(link, BorderLayout.SOUTH);
	}

}
