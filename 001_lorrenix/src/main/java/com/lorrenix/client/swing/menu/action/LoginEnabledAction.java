/*
 * Swing action whose enabled state combines a manually set flag, an optional "loggedIn" flag and a
 * condition that subclasses compute in their updateEnablement override and pass up as superflag.
 * Clicks are forwarded unchanged to the wrapped listener.
 */
package com.lorrenix.client.swing.menu.action;

import com.lorrenix.client.swing.menu.FlagDoesntExistException;
import com.lorrenix.client.swing.menu.FlagNotBooleanException;
import com.lorrenix.client.swing.menu.Flags;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginEnabledAction extends AbstractAction {
    private static final Log log = LogFactory.getLog(LoginEnabledAction.class);
    private final String actionName;
    ActionListener listener;
    
    private boolean enabledState = true;
    private final boolean useLogin;
    public LoginEnabledAction(String name, String actionName,
            ActionListener listener, boolean useLogin) {
        super(name);
        this.actionName = actionName;
        this.listener = listener;
        this.useLogin = useLogin;
        if (useLogin) {
            // Rechecks on every loggedIn change; the call reaches any subclass override, so its
            // selection or clipboard test runs again too.
            Flags.addPropertyChangeListener("loggedIn",new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent evt) {updateEnablement(true);
                }});
        }
        updateEnablement(true);
    }

    protected void updateEnablement(boolean superflag) {
        try {
            boolean enable = enabledState;
            if (useLogin) {
                // The result is enabledState AND loggedIn (only when useLogin) AND superflag; a
                // missing or non-boolean flag is logged and leaves the current enabled state
                // untouched.
                enable = enabledState
                && Flags.getBooleanFlag("loggedIn");
            }
            enable &= superflag;
            super.setEnabled(enable);
        } catch (FlagDoesntExistException e) {
            log.error(e,e);
        } catch (FlagNotBooleanException e) {
            log.error(e,e);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        enabledState = enabled;
        updateEnablement(true);
    }

    public void actionPerformed(ActionEvent e) {
        listener.actionPerformed(e);
    }

    public String toString() {
        return "LorreNixAction {" + this.getActionName() + "}";
    }

    public String getActionName() {
        return actionName;
    }
}
