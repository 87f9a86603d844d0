/*
 * Installs the Substance look and feel held in UIConf.LNF, with frames drawing their own
 * decorations, then enables several lafwidget fade animations and the text edit context menu. It
 * belongs before windows are created, since the decoration default applies only to frames created
 * afterwards.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.UIConf;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;
import org.jvnet.substance.SubstanceLookAndFeel;

public class LookAndFeelConfigurer {
	private static final Log log = LogFactory.getLog(LookAndFeelConfigurer.class);
	public static void initLookAndFeel() {

		JFrame.setDefaultLookAndFeelDecorated(true);

		// The cast throws ClassCastException if UIConf.LNF is not a Substance look and feel.
		SubstanceLookAndFeel lf = (SubstanceLookAndFeel)UIConf.LNF;
		try {
			UIManager.setLookAndFeel(lf);
		} catch (UnsupportedLookAndFeelException e) {
			log.error(e,e);
			throw new RuntimeException(e);
		}

		FadeConfigurationManager.getInstance().allowFades(FadeKind.SELECTION);
		FadeConfigurationManager.getInstance().allowFades(FadeKind.ARM);
		FadeConfigurationManager.getInstance().allowFades(FadeKind.ENABLE);
		FadeConfigurationManager.getInstance().allowFades(FadeKind.FOCUS);
		FadeConfigurationManager.getInstance().allowFades(FadeKind.ICON_GLOW);
		FadeConfigurationManager.getInstance().allowFades( FadeKind.GHOSTING_BUTTON_PRESS );
		FadeConfigurationManager.getInstance().allowFades( FadeKind.GHOSTING_ICON_ROLLOVER );

		UIManager.put("lafwidgets.textEditContextMenu", Boolean.TRUE);
	}
}
