/*
 * Shows a startup error as a message box owned by a frame that is never made visible. The
 * constructor gives the frame the application icons and installs the Substance look and feel with
 * its fade effects. It then blocks in the modal message dialog until the user closes it.
 */
package com.lorrenix.client.swing.view;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

public class LaunchError
    extends JFrame
{
    private static final Log log = LogFactory.getLog(LaunchError.class);

    private static final long serialVersionUID = 1L;

    public LaunchError(String message, String title) {
        ResourceRepository.initFrameIconImages(this);
        setLocationRelativeTo(null);
        setVisible(false);

        // The look and feel must be set before the message box is created so that the box uses it.
        initLookAndFeel();

        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

    private void initLookAndFeel() {
        System.setProperty("substancelaf.heapStatusPanel", "true");
        JFrame.setDefaultLookAndFeelDecorated(true);
        try {
            // Only an unsupported look and feel is caught; it is logged and rethrown unchecked, so
            // the constructor fails and no message is shown.
            UIManager.setLookAndFeel(UIConf.LNF);
        } catch (UnsupportedLookAndFeelException e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }

        // Each allowFades call enables one kind of fade animation for the installed look and feel.
        FadeConfigurationManager.getInstance().allowFades(FadeKind.SELECTION);
        FadeConfigurationManager.getInstance().allowFades(FadeKind.ARM);
        FadeConfigurationManager.getInstance().allowFades(FadeKind.ENABLE);
        FadeConfigurationManager.getInstance().allowFades(FadeKind.FOCUS);
        FadeConfigurationManager.getInstance().allowFades(FadeKind.ICON_GLOW);
        FadeConfigurationManager.getInstance().allowFades(FadeKind.GHOSTING_BUTTON_PRESS);
        FadeConfigurationManager.getInstance().allowFades(FadeKind.GHOSTING_ICON_ROLLOVER);
    }
}
