/*
 * Enables demotion only while the focused selection contains a task that is not simple and has no
 * children, combined with the inherited login and manual checks.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;

import java.awt.event.ActionListener;
import java.util.Set;

public class DemoteProjectAction extends LoginEnabledAction {

    public DemoteProjectAction(String name, String actionName, ActionListener listener, boolean useLogin) {
        super(name, actionName, listener, useLogin);
    }

    protected void updateEnablement(boolean superflag) {
        boolean anythingToDemote = false;
        Set<? extends Identifiable> selected = LorreNix.getUIService().getFocusedSelected();
        if (selected != null) {
            for (Identifiable item : selected) {
                // A null child list counts as empty, and the first qualifying task is enough, so
                // one leaf project among other items enables the action.
                if( (item instanceof Task) && !((Task) item).isSimple() &&
                (((Task) item).getChildren() == null || (((Task) item).getChildren().isEmpty())) ) {
                    anythingToDemote = true;
                    break;
                }
            }
        }
        super.updateEnablement(superflag && anythingToDemote );
    }
}
