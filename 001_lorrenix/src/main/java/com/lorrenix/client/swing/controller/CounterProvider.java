/*
 * Counts the tasks shown for a project, context or timing item, using view settings read from
 * LorreNix.getUIService(). The Identifiable overload picks an overload by runtime type. The
 * project and context overloads build a working collection and remove, through its iterator, each
 * completed task, and each archived task unless deleted items are shown. The timing overload
 * leaves all filtering to TaskDataProvider.getFilteredTasks and returns the list size.
 */
package com.lorrenix.client.swing.controller;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CounterProvider
{
    public static final int getCounter(Identifiable item)
    {
        if (item instanceof Task)
        {
            return getCounter((Task) item);
        }
        else if (item instanceof TaskContext)
        {
            return getCounter((TaskContext) item);
        }
        else if (item instanceof TaskTiming)
        {
            return getCounter((TaskTiming) item);
        }

        // Any other type, and also null (instanceof is false for null), falls through to here, and
        // the message includes the item.
        throw new RuntimeException("unsupported type: " + item);
    }

    public static final int getCounter(Task project)
    {
        Set<Task> tasks = null;
        // With subprojects enabled, simple tasks from the whole project subtree are gathered into
        // a new set; otherwise only the project's direct simple children are counted.
        if (LorreNix.getUIService().isWithSubprojects())
        {
            tasks = new HashSet<Task>();
            TaskDataProvider.getAllSimpleTasks(project, tasks);
        }
        else
        {
            // The loop below removes elements through this set's iterator, so getSimpleChildren
            // must return a modifiable set.
            tasks = TaskDataProvider.getSimpleChildren(project);
        }

        boolean showDeleted = LorreNix.getUIService().isShowDeleted();
        String completed = TaskTiming.COMPLETED.getId();
        for (Iterator<Task> tsk = tasks.iterator(); tsk.hasNext();)
        {
            Task task = tsk.next();
            // Timings are compared by id string, with the constant on the left so a task whose
            // timing is null is kept rather than throwing.
            if (completed.equals(task.getTiming()))
            {
                tsk.remove();
            }
            else if (!showDeleted && task.isArchived())
            {
                tsk.remove();
            }
        }

        return tasks.size();
    }

    public static final int getCounter(TaskContext context)
    {
        // A null project set means no project filter: see the projects == null test below.
        Set<Task> projects = LorreNix.getUIService().getSelectedProjectsWithChildren();
        String completed = TaskTiming.COMPLETED.getId();
        boolean showDeleted = LorreNix.getUIService().isShowDeleted();
        Collection<Task> tasks = context.getTasks();
        if (tasks != null)
        {
            // The context's collection is copied first, so the removals below never change the
            // context itself.
            tasks = new ArrayList<Task>(tasks);
            for (Iterator<Task> tsk = tasks.iterator(); tsk.hasNext();)
            {
                Task task = tsk.next();
                // only simple tasks which are not completed
                if (completed.equals(task.getTiming()) || !task.isSimple())
                {
                    tsk.remove();
                }
                else if (projects == null || projects.contains(task.getParent()))
                {
                    if (!showDeleted && task.isArchived())
                    {
                        tsk.remove();
                    }
                }
                else
                {
                    // A task whose parent is outside the selected projects is never counted.
                    tsk.remove();
                }
            }
        }

        // A context with a null task collection counts as 0.
        return tasks == null ? 0 : tasks.size();
    }

    public static final int getCounter(TaskTiming timing)
    {
        // The timing is wrapped in a one-element list, and getFilteredTasks does all filtering and
        // sorting.
        List<Task> tasks = TaskDataProvider.getFilteredTasks(Arrays.asList(new TaskTiming[] { timing }), false);
        return tasks.size();
    }
}
