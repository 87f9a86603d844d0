/*
 * Turns a list of items into a tab-indented plain-text outline. Contexts become one label line
 * each. Projects print their label, then their children one tab deeper, sorted by
 * TaskComparator.TASK_PRIORITIZED. Simple tasks add their flags and context labels in parentheses.
 * Simple children of a project are printed only if they are in the filtered task set, which is
 * built on first use and then kept for the life of the exporter, so a reused exporter does not see
 * later filter changes.
 */
package com.lorrenix.client.swing.controller;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Labeled;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IdentifiableExporter
{
    /**
     * Cache of TaskDataProvider.getFilteredTasks(); it is null until formatProject first needs it.
     */
    Set<Task> visibleTasks = null;

    public final String toFormattedString(List<? extends Identifiable> items)
    {
        // Starts at about 32 characters per item; StringBuffer grows past that as needed.
        StringBuffer sb = new StringBuffer(items.size() * 32);
        for (Identifiable item : items)
        {
            format(item, sb);
        }
        return sb.toString();
    }

    private final Set<Task> getVisibleTasks()
    {
        if (visibleTasks == null)
        {
            visibleTasks = new HashSet<Task>(TaskDataProvider.getFilteredTasks());
        }
        return visibleTasks;
    }

    /**
     * Items that are neither contexts nor tasks add nothing.
     */
    private final void format(Identifiable item, StringBuffer buffer)
    {
        if (item instanceof TaskContext)
        {
            // A context is treated as Labeled; only its label is written, with no indent and no
            // children.
            buffer.append(((Labeled) item).getLabel()).append("\n");
        }
        else if (item instanceof Task)
        {
            format((Task) item, buffer, 0);
        }
    }

    private void format(Task task, StringBuffer buffer, int indent)
    {
        if (!task.isSimple())
        {
            // An archived project is left out unless deleted items are shown, and with it every
            // child below it.
            if (!task.isArchived() || LorreNix.getUIService().isShowDeleted())
            {
                formatProject(task, buffer, indent);
            }
        }
        else
        {
            formatSimpleTask(task, buffer, indent);
        }
    }

    private void formatProject(Task task, StringBuffer buffer, int indent)
    {
        StringUtil.generateTabs(indent, buffer);
        buffer.append(task.getLabel()).append("\n");

        final Set<Task> children = task.getChildren();
        if (children != null)
        {
            ArrayList<Task> sortedChildren = new ArrayList<Task>(children);
            // The copy is sorted so the task's own child set keeps its order.
            Collections.sort(sortedChildren, TaskComparator.TASK_PRIORITIZED);
            for (Task child : sortedChildren)
            {
                // A sub-project is printed only when subprojects are shown; a simple child is
                // printed only if it is in the filtered set.
                if ((child.isSimple() || LorreNix.getUIService().isWithSubprojects())
                        && (!child.isSimple() || getVisibleTasks().contains(child)))
                {
                    format(child, buffer, indent + 1);
                }
            }
        }
    }

    private void formatSimpleTask(Task t, StringBuffer buffer, int indent)
    {
        StringUtil.generateTabs(indent, buffer);
        buffer.append(t.getLabel());
        // Example: an important, non-urgent task with contexts Home and Phone gives
        // "Label\t(Important, Home, Phone)"; a task with no flags and no contexts gets no
        // parentheses.
        if (t.isImportant() || t.isUrgent() || !t.getContexts().isEmpty())
        {
            buffer.append("\t(");
        }

        if (t.isImportant())
        {
            buffer.append("Important");
        }

        if (t.isUrgent())
        {
            if (t.isImportant())
            {
                buffer.append(", ");
            }
            buffer.append("Urgent");
        }

        Iterator<TaskContext> it = t.getContexts().iterator();
        int tally = 0;
        while (it.hasNext())
        {
            TaskContext c = it.next();
            // A comma goes before every context except the first, unless a flag already came
            // before it.
            if (tally > 0 || t.isImportant() || t.isUrgent())
            {
                buffer.append(", ");
            }

            buffer.append(c.getLabel());
            tally++;
        }

        if (t.isImportant() || t.isUrgent() || !t.getContexts().isEmpty())
        {
            buffer.append(")");
        }

        buffer.append("\n");
    }
}
