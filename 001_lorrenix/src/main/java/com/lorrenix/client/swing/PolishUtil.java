package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.UIConf;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

public class PolishUtil {

    /**
     * Both borders share the same inner padding, so switching them on focus changes only the line
     * colour and never shifts the text.
     */
    public static final Border BORDER_FOCUSED = new CompoundBorder(
        new LineBorder(UIConf.TEXT_COMPONENT_BORDER_FOCUSED, 1, false),
        new EmptyBorder(2, 3, 5, 3));

    private static final Border BORDER_UNFOCUSED = new CompoundBorder(
        new LineBorder(UIConf.TEXT_COMPONENT_BORDER_UNFOCUSED, 1, false),
        new EmptyBorder(2, 3, 5, 3));

    /**
     * Configures the TextComponent consistently. Background color and border follow the focus state.
     */
    public static void configureTextComponent(final JTextComponent comp) {
        configureTextComponent(comp, false);
    }

    /**
     * Configures a text component, with the option of retaining the border of the component.
     *
     * @param comp       component to polish
     * @param keepBorder use the border of the passed in component.
     */
    public static void configureTextComponent(final JTextComponent comp, final boolean keepBorder) {
        comp.setBackground(UIConf.TEXT_COMPONENT_BACKGROUND_UNFOCUSED);
        // With keepBorder the component's own border stays, and only the background follows the
        // focus state.
        if (!keepBorder) {
            // set border
            comp.setBorder(BORDER_UNFOCUSED);
        }

        // A factor of 1.0 lets the look and feel render the background colours set here at full
        // strength.
        comp.putClientProperty("substancelaf.colorizationFactor", 1.0);

        // set listeners
        comp.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                // uncolored border when not focused
                comp.setBackground(UIConf.TEXT_COMPONENT_BACKGROUND_UNFOCUSED);
                if (!keepBorder) {
                    comp.setBorder(BORDER_UNFOCUSED);
                }
            }

            public void focusGained(FocusEvent e) {
                // highlight border when focused
                comp.setBackground(UIConf.TEXT_COMPONENT_BACKGROUND_FOCUSED);
                if (!keepBorder) {
                    comp.setBorder(BORDER_FOCUSED);
                }
            }
        });
    }

}
