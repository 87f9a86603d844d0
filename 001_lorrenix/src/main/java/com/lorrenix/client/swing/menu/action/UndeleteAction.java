/*
 * Enables undeleting only while the focused selection contains an archived task or archived
 * context, combined with the inherited login and manual checks.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;

import java.awt.event.ActionListener;
import java.util.Collection;

public class UndeleteAction extends LoginEnabledAction {

    public UndeleteAction(String name, String actionName,
            ActionListener listener, boolean useLogin) {
        super(name, actionName, listener, useLogin);
    }

    protected void updateEnablement(boolean superflag) {
        boolean anythingToUndelete = false;
        Collection<? extends Identifiable> items = LorreNix.getUIService().getFocusedSelected();
        if (items != null) {
            for (Identifiable item : items) {
                // Archived status is read only from Task or TaskContext, so any other item type
                // never enables the action. For example, one archived context among live tasks is
                // enough.
                if( ((item instanceof Task) && ((Task) item).isArchived())
                        || ((item instanceof TaskContext) && ((TaskContext) item).isArchived()) ) {
                    anythingToUndelete = true;
                    break;
                }
            }
        }
        super.updateEnablement(superflag && anythingToUndelete);
    }
}
