package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.FocusablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * contextPanel exists only after createContent has run; requestKeyboardFocus depends on that.
 */
@SuppressWarnings("serial")
public class ContextPanelWithButtons extends FocusablePanel implements TGTEventListener {

    public static final String NAME = "contactpanel";

    private ContextPanel contextPanel;

    public ContextPanelWithButtons() {
        LorreNix.getUIService().addListener(this);
        this.setMinimumSize(new Dimension(100, 100));
    }

    @Override
    public String getComponentName() {
        return NAME;
    }

    @Override
    public void requestKeyboardFocus() {
        contextPanel.requestKeyboardFocus();
    }

    @Override
    protected JComponent createContent() {
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());

        contextPanel = new ContextPanel();
        contextPanel.setOpaque(false);

        // Enables editing and attaches the selection listener, which ContextPanel leaves off by
        // default.
        contextPanel.addListeners();

        content.add(contextPanel, BorderLayout.CENTER);

        return content;
    }

    /**
     * This wrapper handles no events; the inner ContextPanel registers with the UI service on its
     * own.
     */
    public Set<Integer> getSupportedEventCodes() {
        return null;
    }

    public void handleEvent(int eventCode, Object eventPayload) {
        // nothing for now
    }

    @Override
    protected String getDefaultTitle() {
        return Tr.CONTACTS_TITLE;
    }
}
