/*
 * Enables promotion only while the focused selection contains at least one simple task, combined
 * with the inherited login and manual checks.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;

import java.awt.event.ActionListener;
import java.util.Set;

@Deprecated
public class PromoteTaskAction extends LoginEnabledAction {

    public PromoteTaskAction(String name, String actionName,
            ActionListener listener, boolean useLogin) {
        super(name, actionName, listener, useLogin);
    }

    protected void updateEnablement(boolean superflag) {
        boolean anythingToPromote = false;
        Set<? extends Identifiable> selected = LorreNix.getUIService().getFocusedSelected();
        if (selected != null) {
            for (Identifiable item : selected) {
                // Non-task items are ignored; one simple task anywhere in the selection is enough,
                // and a null selection leaves the action disabled.
                if( (item instanceof Task) && ((Task) item).isSimple()) { //context is not handled at the moment
                    anythingToPromote = true;
                    break;
                }
            }
        }
        super.updateEnablement(superflag && anythingToPromote);
    }
}
