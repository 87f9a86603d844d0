/*
 * Builds one shared quick-add dialog when the class is first used and toggles it with
 * showQuickAddWindow. The static block puts a NewTaskInputField and a smaller hint label in a
 * padded panel inside an undecorated, always-on-top, non-resizable JDialog. Cancelling the field
 * or letting it lose focus clears its text and hides the dialog, so the window vanishes as soon as
 * the user leaves it. Each show places the packed dialog so that its right and bottom edges meet
 * those of the maximum window bounds.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.tasklist.NewTaskInputField;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.border.EmptyBorder;

/**
 * Shows the quick add window. Single static entry point.
 *
 */
@Deprecated
public class QuickAddProvider {

    /**
     * The one dialog instance; the field's handlers hide it by referring back to this field.
     */
    private static JDialog entry;

    static {

        JPanel panel = new JPanel(new BorderLayout(10, 4));
        panel.setOpaque(true);
        panel.setBackground(UIConf.APP_BACKGROUND);
        panel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        panel.setBorder(new EmptyBorder(15, 15, 15, 15));

        // Cancelling also empties the field and hides the dialog.
        NewTaskInputField field = new NewTaskInputField() {
            @Override
            protected void fireAddCanceled() {
                super.fireAddCanceled();
                setText("");
                entry.setVisible(false);
            }
        };
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);
                ((NewTaskInputField) e.getSource()).setText("");
                entry.setVisible(false);
            }
        });

        panel.add(field, BorderLayout.CENTER);

        JLabel hint = new JLabel(Tr.TASK_QUICK_ADD_HINT);
        // Scales the default font to 80 percent, for example 12pt becomes 9.6pt.
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() * .8f));
        panel.add(hint, BorderLayout.SOUTH);
        panel.setSize(300, 200);

        entry = new JDialog();
        entry.setUndecorated(true);
        LookAndFeel.installBorder(entry.getRootPane(), "RootPane.border");
        entry.setAlwaysOnTop(true);
        entry.setResizable(false);
        // An empty ImageIcon image is set as the dialog icon.
        entry.setIconImage(new ImageIcon().getImage());

        entry.add(panel);
        entry.pack();
        entry.setLocationByPlatform(false);
    }

    /**
     * Shows or hides the quick add window in the bottom right corner of the screen.
     */
    public static void showQuickAddWindow() {

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle r = ge.getMaximumWindowBounds();
        ge.getDefaultScreenDevice();

        // For example, bounds of 1920x1040 and a 300x80 dialog give (1620, 960). The bounds x and
        // y offsets are not added.
        int y = r.height - entry.getHeight();
        int x = r.width - entry.getWidth();

        // The location is set after toggling, so it is updated on hide as well as on show.
        entry.setVisible(!entry.isVisible());
        entry.setLocation(x, y);
    }

}
