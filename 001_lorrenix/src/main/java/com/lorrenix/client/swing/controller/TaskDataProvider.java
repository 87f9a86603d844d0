/*
 * Builds the task list shown in the UI. getFilteredTasks fetches tasks from the LorreNixService
 * found through ServiceLocator, choosing the query by the timing selection and the show-deleted
 * flag. It then narrows that same list in place by simple/archived state, timings, horizon dates,
 * selected contexts and selected projects, and sorts it once at the end. Static helpers walk the
 * task tree through children and parents, and copy sets before filtering them. A static
 * initializer reads a grace time from the client's local properties when the class loads.
 */
package com.lorrenix.client.swing.controller;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.tasklist.Horizon;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskContextCategory;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.PropertiesResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskDataProvider {

    private static final Log log = LogFactory.getLog(TaskDataProvider.class);

    /**
     * Grace time in milliseconds, fixed once per class load by the static block below.
     */
    public static final int RECENT_TIME;

    static {
        // Starts at three minutes (1000 * 60 * 3 = 180000 ms); a successfully parsed client
        // property replaces it.
        int grace = 1000 * 60 * 3;
        Client client = LorreNix.getUIService().getClient();
        String localProps = client.getLocalProperties();
        try {
            PropertiesResolver resolver = new PropertiesResolver(localProps);
            // A missing property gives null to Integer.parseInt, which throws
            // NumberFormatException and lands in the catch below.
            grace = Integer.parseInt(resolver.getProperties().getProperty(UIConf.TGT_GRACE_PROP_KEY));
            log.info("Client properties grace time is " + grace);
        } catch (Exception e) {
            // When the property can't be read or parsed, "0" is written into the client
            // preferences so that later loads find a value; grace is set to 0 here only if that
            // write throws IOException.
            log.info("Did not find default grace from client, falling back to 0ms");
            Properties props = new Properties();
            props.put(UIConf.TGT_GRACE_PROP_KEY, "0");
            try {
                LorreNix.getUIService().updateClientPreferences(props);
            } catch (IOException e1) {
                log.error("Error updating client grace property, falling back to 0ms");
                grace = 0;
            }
        }
        RECENT_TIME = grace;
    }

    /**
     * Private constructor, since every member is static.
     */
    private TaskDataProvider() {
    }

    public static List<Task> getFilteredTasks() {
        return getFilteredTasks(null, true);
    }

    public static List<Task> getFilteredTasks(Collection<TaskTiming> forTimings, boolean showRecent) {



        // A null forTimings means the timings currently selected in the UI are used.
        Collection<TaskTiming> timings = forTimings != null ? forTimings : LorreNix.getUIService().getSelectedTimings();


        List<Task> allTasks;

        final boolean showDeleted = LorreNix.getUIService().isShowDeleted();
        // With exactly one timing the service query already restricts by timing; with none or
        // several, all tasks are fetched and the timing filter runs further down.
        if (timings != null && timings.size() == 1) {
            if (showDeleted) {
                allTasks = ServiceLocator.findService(LorreNixService.class).getTasksByTiming(timings.iterator().next());
            } else {
                allTasks = ServiceLocator.findService(LorreNixService.class).getNonArchivedTasksByTiming(timings.iterator().next());
            }
        } else {
            if (showDeleted) {
                allTasks = ServiceLocator.findService(LorreNixService.class).getAllSimpleTasks();
            } else {
                allTasks = ServiceLocator.findService(LorreNixService.class).getAllNonArchivedTasks();
            }
        }


        // Nothing to filter or sort, so the empty list is returned as is.
        if (allTasks.isEmpty())
            return allTasks;

        // only simple tasks
        for (Iterator<Task> tsks = allTasks.iterator(); tsks.hasNext();) {
            Task tsk = tsks.next();

            // remove complex tasks, and archived ones unless deleted tasks are shown
            if (!tsk.isSimple() || !showDeleted && tsk.isArchived()) {
                tsks.remove();
            }
        }

        // if all filtered
        if (allTasks.isEmpty())
            return allTasks;

        // Only needed for several timings, because a single timing was already applied by the
        // query; tasks whose timing id isn't among the selected ids are removed.
        if (!allTasks.isEmpty() && (timings != null && timings.size() > 1)) {
            filterByTimings(allTasks, timings);
            if (allTasks.isEmpty())
                return allTasks;
        }

        // Uses the timings to tell the completed view apart from the other views.
        filterByHorizon(allTasks, timings);

        Set<TaskContext> selectedContexts = LorreNix.getUIService().getSelectedContexts();
        // An empty or null context selection applies no context filter.
        if (!allTasks.isEmpty() && selectedContexts != null && !selectedContexts.isEmpty()) {
            filterByContext(allTasks, selectedContexts);
            if (allTasks.isEmpty())
                return allTasks;
        }
        // now filter the projects
        Set<Task> selectedProjects = LorreNix.getUIService().getSelectedProjectsWithChildren();
        // The selected projects already include their child projects, so a task stays when it has
        // no parent or its parent is in that set.
        if (!allTasks.isEmpty() && selectedProjects != null && !selectedProjects.isEmpty()) {
            filterByProjects(allTasks, selectedProjects);
            if (allTasks.isEmpty())
                return allTasks;
        }

        // do this last and use a single sort
        Collections.sort(allTasks, TaskComparator.getComparatorForCurrentTiming(LorreNix.getUIService().getSelectedTimings()));

        return allTasks;
    }

    /**
     * True when the created, deleted or completed date is strictly later than recentTime, a
     * millisecond timestamp; null dates never count. For example, with recentTime 1000 a
     * completion at 1001 gives true and one at 1000 gives false.
     */
    public static boolean isRecent(long recentTime, Task task) {
        return (task.getCreatedDate() != null && recentTime < task.getCreatedDate().getTime()) ||
                (task.getDeletedDate() != null && recentTime < task.getDeletedDate().getTime())
                || (task.getCompletedDate() != null && recentTime < task.getCompletedDate().getTime());

    }


    /**
     * Returns the input itself for null or empty; otherwise returns a new set holding each
     * selected project plus its complex descendants.
     */
    public static Set<Task> getProjectsWithChildren(Set<Task> selectedProjects) {
        if (selectedProjects == null || selectedProjects.isEmpty())
            return selectedProjects;

        Set<Task> selectedProjectsWithChildren = new HashSet<Task>();
        collectChildren(selectedProjects, selectedProjectsWithChildren, LorreNix.getUIService().isShowDeleted());
        return selectedProjectsWithChildren;

    }

    /**
     * Recurses depth-first through getComplexChildren. An archived project that is skipped when
     * deleted tasks are hidden also keeps its whole subtree out of the result.
     */
    private static void collectChildren(Set<Task> selectedProjects, Set<Task> result, boolean showDeleted) {
        if (selectedProjects == null)
            return;

        for (Iterator<Task> selIt = selectedProjects.iterator(); selIt.hasNext();) {
            Task project = selIt.next();
            if (project == null || project.isArchived() && !showDeleted)
                continue;

            result.add(project);
            collectChildren(getComplexChildren(project), result, showDeleted);
        }
    }

    /**
     * Adds every ancestor up to the root, nearest first; the task itself is not added.
     */
    public static void collectParents(Task task, Set<Task> result) {
        Task parent = task.getParent();
        if (parent == null)
            return;

        result.add(parent);
        collectParents(parent, result);
    }


    /**
     * Tasks with no parent always pass this filter.
     */
    private static void filterByProjects(List<Task> allTasks, Set<Task> selectedProjects) {

        for (Iterator<Task> tsk = allTasks.iterator(); tsk.hasNext();) {
            Task t = tsk.next();

            // remove all where parent set, but is not already selected
            if (t.getParent() != null && !selectedProjects.contains(t.getParent())) {
                tsk.remove();
            }
        }
    }


    /**
     * Compares each task's timing string with the timing's id and removes tasks where they differ.
     */
    private static void filterByTiming(List<Task> tasks, TaskTiming timing) {
        final String timingId = timing.getId();
        for (Iterator<Task> tsk = tasks.iterator(); tsk.hasNext();) {
            Task t = tsk.next();
            if (!timingId.equals(t.getTiming())) {
                tsk.remove();
            }
        }
    }


    private static void filterByTimings(List<Task> tasks, Collection<TaskTiming> timings) {
        final Collection<String> timingIds = Identifiable.Util.toIdsCollection(timings);
        for (Iterator<Task> tsk = tasks.iterator(); tsk.hasNext();) {
            Task t = tsk.next();
            if (!timingIds.contains(t.getTiming())) {
                tsk.remove();
            }
        }
    }


    /**
     * Keeps only tasks sharing at least one of the given contexts, ignoring categories.
     */
    private static void filterByContext(List<Task> allTasks, Set<TaskContext> contexts) {


        // if we have any
        if (contexts.contains(TaskContext.ANY_CONTEXT)) {
            // ANY_CONTEXT in the selection switches the context filter off.
            return;
        }

        for (Iterator<Task> tsk = allTasks.iterator(); tsk.hasNext();) {
            Task t = tsk.next();
            // task without contexts
            if (t.getContexts() == null || t.getContexts().size() == 0) {

                // if no context not selected, remove
                if (!contexts.contains(TaskContext.NO_CONTEXT)) {
                    // A task with no contexts stays only when NO_CONTEXT is selected.
                    tsk.remove();
                    continue;
                } else {
                    // no context, selected
                    continue;
                }
            }

            // Works on a copy so the task's own context set isn't changed; an empty intersection
            // with the selection removes the task.
            Set<TaskContext> sharedContexts = new HashSet(t.getContexts());
            sharedContexts.retainAll(contexts);
            if (sharedContexts.size() == 0) {
                tsk.remove();
            }
        }
    }

    private static void filterByContextWithCategory(List<Task> allTasks) {
        List<TaskContextCategory> contextCats = TaskContextCategory.CATEGORIES;

        // cat->context filters
        List<TaskContext>[] activeContexts = new ArrayList[3];
        // cat->all contexts
        List<TaskContext>[] allContexts = new ArrayList[3];
        boolean filterByContext = false;

        int max = contextCats.size();
        for (int i = 0; i < max; i++) {
            TaskContextCategory cat = contextCats.get(i);
            // if no cnts don't filter
            List<TaskContext> cnts = new ArrayList<TaskContext>();
            if (cnts == null || cnts.size() == 0)
                continue;
            activeContexts[i] = cnts;

            allContexts[i] = null;
            filterByContext = true;
        }
        //
        if (filterByContext) {
            ArrayList<TaskContext> tempContexts = new ArrayList<TaskContext>(7);

            for (Iterator<Task> itask = allTasks.iterator(); itask.hasNext();) {
                Task task = itask.next();
                //
                List<TaskContext> taskContexts = new ArrayList<TaskContext>(task.getContexts());
                int max1 = activeContexts.length;
                // For each category that has active contexts: a task with no context in that
                // category is left alone, while a task with some context there must have an active
                // one or it is removed.
                for (int i = 0; i < max1; i++) {
                    List<TaskContext> activeCnts = activeContexts[i];
                    // possible no active for a category
                    if (activeCnts == null)
                        continue;
                    // first reduce the tasks contexts to the ones in the category if it's got any in this cat
                    tempContexts.clear();
                    tempContexts.addAll(taskContexts);
                    tempContexts.retainAll(allContexts[i]);
                    // if task didn't have any in it's category, forget it
                    if (tempContexts.size() == 0) {
                        continue;
                    }

                    // it did have its in the category
                    // check to see if it has an active one as well
                    tempContexts.retainAll(activeCnts);
                    // if no context in this cat
                    if (tempContexts.size() == 0) {
                        itask.remove();
                        continue;
                    }

                }
            }
        }


    }


    public static final Set<Task> getSimpleChildren(Task parent) {
        // Goes through filterTasks, so the returned set is a copy and the parent's children set is
        // not modified.
        return filterTasks(parent.getChildren(), true);
    }

    public static final Set<Task> getComplexChildren(Task parent) {
        return filterTasks(parent.getChildren(), false);
    }


    /**
     * Returns null for null input; otherwise returns a new HashSet keeping only the tasks whose
     * isSimple equals simpleTasks.
     */
    public static final Set<Task> filterTasks(Set<Task> tasks, boolean simpleTasks) {
        if (tasks == null)
            return null;
        tasks = new HashSet<Task>(tasks);
        for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
            Task task = it.next();
            if (task.isSimple() != simpleTasks) {
                it.remove();
            }
        }
        return tasks;
    }

    /**
     * Collects the given task and all its descendants that are simple tasks.
     *
     * @param start
     * @param result
     */
    public static void getAllSimpleTasks(Task start, Set<Task> result) {

        if (start.isSimple()) {
            result.add(start);
        }
        // Recurses into every child whether simple or not, so simple tasks nested under complex
        // ones are also collected.
        if (start.getChildren() != null) {
            for (Task child : start.getChildren()) {
                getAllSimpleTasks(child, result);
            }
        }
    }


    /**
     * Returns null for null input; otherwise returns a new set without the archived tasks.
     */
    public static final Set<Task> getNonArchived(Set<Task> tasks) {
        if (tasks == null)
            return null;
        tasks = new HashSet<Task>(tasks);
        for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
            Task task = it.next();
            if (task.isArchived()) {
                it.remove();
            }
        }
        return tasks;
    }

    private static final void filterByHorizon(List<Task> tasks, Collection<TaskTiming> timings) {

        final Horizon horizon = LorreNix.getUIService().getHorizon();
        // The ALL horizon keeps every task.
        if (Horizon.ALL.equals(horizon))
            return;
        Iterator<Task> it = tasks.iterator();
        // Completed view: removes tasks completed on or before the horizon's back date; tasks with
        // no completed date stay.
        if (timings.size() == 1 && timings.contains(TaskTiming.COMPLETED)) {
            Date sliderEndDate = horizon.getBackDate();
            while (it.hasNext()) {
                Task task = it.next();
                Date completed = task.getCompletedDate();
                if (completed != null && !completed.after(sliderEndDate)) {
                    it.remove();
                }
            }

        } else {
            Date sliderEndDate = horizon.getDate();

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            Date min = cal.getTime();

            while (it.hasNext()) {
                Task task = it.next();
                Date startDate = task.getStartDate();
                Date dueDate = task.getDueDate();
                // A task that has a start or due date is removed when every date it has falls on
                // or after the horizon date; tasks with neither date, or with any date before it,
                // stay. For example, with the horizon at tomorrow, a start next week and no due
                // date removes the task, while a start yesterday keeps it.
                if ((startDate != null || dueDate != null) && ((startDate == null || !startDate.before(sliderEndDate)) && (dueDate == null || !dueDate.before(sliderEndDate)))) {
                    it.remove();
                }
            }
        }
    }


}
