/*
 * Enables pasting only while the system clipboard holds non-blank text, combined with the
 * inherited login and manual checks.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.core.util.CopyUtil;

import java.awt.event.ActionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PasteAction extends LoginEnabledAction {
    private static final Log log = LogFactory.getLog(PasteAction.class);

    public PasteAction(String name, String actionName,
            ActionListener listener, boolean useLogin) {
        super(name, actionName, listener, useLogin);
    }

    protected void updateEnablement(boolean superflag) {
        String content;
        try {
            content = CopyUtil.getClipboardContents();
        }
        catch(Exception e) {
            // A failed clipboard read counts as an empty clipboard, disabling the action rather
            // than throwing.
            log.fatal(e,e);
            content = null;
        }
        // Whitespace-only text trims to empty and counts as nothing to paste.
        boolean anythingToPaste = (content != null && !content.trim().isEmpty());
        super.updateEnablement(superflag && anythingToPaste );
    }
}
