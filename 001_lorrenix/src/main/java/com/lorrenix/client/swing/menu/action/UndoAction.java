/*
 * Enables undo only while the sync engine's local queue reports something to undo, combined with
 * the inherited login and manual checks.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.event.ActionListener;

import org.apache.commons.logging.LogFactory;

public class UndoAction extends LoginEnabledAction {

    public UndoAction(String name, String actionName,
            ActionListener listener, boolean useLogin) {
        super(name, actionName, listener, useLogin);
    }

    protected void updateEnablement(boolean superflag) {
        try{
            // If locating the service or querying the queue throws, the error is logged and the
            // enabled state stays as it was.
            boolean anythingToUndo = ServiceLocator.findService(SyncEngine.class).getLocalQueue().isAnythingToUndo();
            super.updateEnablement(superflag && anythingToUndo);
        }
        catch(Exception e) {
            LogFactory.getLog(UndoAction.class).error(e,e);
        }
    }
}
