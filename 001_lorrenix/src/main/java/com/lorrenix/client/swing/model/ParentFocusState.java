/*
 * Tracks which ParentFocusTrackable container holds keyboard focus. A global focus-manager
 * listener watches permanent focus changes and walks up from the newly focused component to its
 * nearest trackable ancestor. It marks that ancestor focused and marks the previously focused
 * container unfocused. The last container is kept in a static field between events.
 */
package com.lorrenix.client.swing.model;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ParentFocusState {
    private static ParentFocusTrackable prevTrackable = null;
    private ParentFocusState() {
    }
    public static void addFocusFinderListener() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                if ("permanentFocusOwner".equals(prop) && (e.getNewValue() instanceof Component)) {
                    ParentFocusTrackable trackable = findTrackableParent(e.getNewValue());
                    
                    if(trackable != null) {
                        trackable.setPropertyChangeOnFocus(ParentFocusTrackable.FOCUSED);
                    }
                    // Unfocused is sent only when the container changes; focus moving to a
                    // component with no trackable ancestor unfocuses the previous one and clears
                    // the tracked value.
                    if(prevTrackable != null && !prevTrackable.equals(trackable)) {
                        prevTrackable.setPropertyChangeOnFocus(ParentFocusTrackable.NOT_FOCUSED);
                    }
                    prevTrackable = trackable;
                }
            }
        });

    }
    
    private final static ParentFocusTrackable findTrackableParent(Object object) {
        if(!(object instanceof Component))
            return null;
        if (object instanceof ParentFocusTrackable) {
            return (ParentFocusTrackable)object;
        }
        return findTrackableParent(((Component)object).getParent());
    }
}
