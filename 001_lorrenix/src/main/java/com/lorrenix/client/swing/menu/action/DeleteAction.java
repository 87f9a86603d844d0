/*
 * Enables the delete menu action only while the focused selection holds something deletable, then
 * defers to the login and manual checks in LoginEnabledAction.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;

import java.awt.event.ActionListener;
import java.util.Collection;

public class DeleteAction extends LoginEnabledAction {

    public DeleteAction(String name, String actionName,
            ActionListener listener, boolean useLogin) {
        super(name, actionName, listener, useLogin);
    }

    protected void updateEnablement(boolean superflag) {
        boolean anythingToDelete = false;
        Collection<? extends Identifiable> items = LorreNix.getUIService().getFocusedSelected();
        if (items != null) {
            for (Identifiable item : items) {
                // Root tasks (no parent) and the two built-in contexts are skipped. For example, a
                // selection of a root task plus ANY_CONTEXT disables delete, and adding one child
                // task enables it.
                if( ((item instanceof Task) && ((Task) item).getParent() == null) ||
                TaskContext.ANY_CONTEXT.equals(item) ||
                TaskContext.NO_CONTEXT.equals(item) )
                    continue;
                anythingToDelete = true;
                break;
            }
        }
        super.updateEnablement(superflag && anythingToDelete);
    }
}
