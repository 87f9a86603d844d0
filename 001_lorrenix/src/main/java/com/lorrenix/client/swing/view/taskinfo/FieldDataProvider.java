/*
 * Holds a component and the task it edits; toDB saves that task through the UI service, fromDB is
 * left to subclasses, and setTask must come first since task starts null.
 */
package com.lorrenix.client.swing.view.taskinfo;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Task;

import java.awt.Component;

public abstract class FieldDataProvider {
    
    final Component component;

    Task task;
    
    public FieldDataProvider(Component component) {
        this.component = component;
    }

    public void toDB() {
        LorreNix.getUIService().save(task);
    }
    
    public abstract void fromDB();

    public void setTask(Task task) {
        this.task = task;
    }
    
}
