/*
 * Caches what the Swing task views show (projects keyed by id, the filtered task list and the
 * context list) and the user's selections over them. Each list is rebuilt on first read after an
 * invalidate method has set it to null, and each rebuild prunes the matching selection to items
 * that still exist. Setters return whether the value changed so callers can decide whether to fire
 * an update. Per-item task counts live in two maps: taskCounter holds current values and
 * taskCounterArchive keeps the last known ones. getCounter queues misses, and fetchPendingCounters
 * later computes them through CounterProvider.
 */
package com.lorrenix.client.swing.model;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.CounterProvider;
import com.lorrenix.client.swing.controller.TaskComparator;
import com.lorrenix.client.swing.controller.TaskDataProvider;
import com.lorrenix.client.swing.view.tasklist.Horizon;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This state is used by UI components to hold common state information.
 * It makes creating model components easier.
 * Using this state object you should get the same results when creating task providers
 * than when filtering models and updating their state.
 */
public class UIState {

    private static final Log log = LogFactory.getLog(UIState.class);

    private Map<String, Task> projects;
    private Task root;
    private List<Task> tasks;
    private List<TaskContext> contexts;

    /**
     * Current counts keyed by project, context or timing, each stored as a one-element array;
     * invalidation removes entries here, while taskCounterArchive keeps the last value so
     * getCounter can still hint at it.
     */
    private Map<Identifiable, int[]> taskCounter = Collections.synchronizedMap(new HashMap<Identifiable, int[]>());
    private Map<Identifiable, int[]> taskCounterArchive = Collections.synchronizedMap(new HashMap<Identifiable, int[]>());

    private Set<Task> selectedTasks;
    private Set<TaskContext> selectedContexts;
    private Set<Task> selectedProjects;
    private Set<Task> selectedProjectsWithChildren;
    private Set<TaskTiming> selectedTimings;
    /**
     * Ids of simple tasks the user recently touched; getTasks puts them back into the filtered
     * list even when the filter would drop them, and changing contexts, projects or timings clears
     * the set.
     */
    private Set<String> recentTasks = new HashSet<String>();
    /**
     * Lazy cache where null means it must be rebuilt by getParentsOfSelectedTasks on the next
     * read.
     */
    private Set<Task> parentsOfSelectedTasks = new HashSet<Task>();

    private Horizon horizon;
    private User user;
    private boolean withSubprojects, revealTaskProject;
    private boolean tracking;
    private boolean showDeleted;
    /**
     * Items whose counter was requested but not cached; guarded by synchronizing on this set
     * itself and drained by fetchPendingCounters.
     */
    private Set<Identifiable> counterToFetch = new HashSet<Identifiable>();

    //
    // Selection
    //

    public boolean setSelectedTasks(Set<Task> tasks) {
        // Compared with ObjectUtil.equals, so the parent cache is dropped only when the selection
        // really differs.
        boolean fireChange = !ObjectUtil.equals(selectedTasks, tasks);
        selectedTasks = tasks;

        if (fireChange) {
            invalidateParentsOfSelectedTasks();
        }

        return fireChange;
    }

    public void invalidateParentsOfSelectedTasks() {
        parentsOfSelectedTasks = null;
    }

    /**
     * When the cache is null, rebuilds it by collecting every selected task's parents through
     * TaskDataProvider.collectParents; a null selection gives an empty set.
     */
    public synchronized Set<Task> getParentsOfSelectedTasks() {
        if (parentsOfSelectedTasks == null) {
            synchronized (this) {
                if (parentsOfSelectedTasks == null) {
                    parentsOfSelectedTasks = new HashSet<Task>();
                    if (selectedTasks != null) {
                        for (Task task : selectedTasks) {
                            TaskDataProvider.collectParents(task, parentsOfSelectedTasks);
                        }
                    }
                }
            }
        }
        return parentsOfSelectedTasks;
    }

    /**
     * Sets the selected contexts and clears the recent tasks.
     */
    public boolean setSelectedContexts(Set<TaskContext> contexts) {
        // Recent tasks are cleared even when an equal set is passed; the return value only reports
        // whether the selection differs.
        boolean fireChange = !ObjectUtil.equals(selectedContexts, contexts);
        selectedContexts = contexts;
        recentTasks.clear();
        return fireChange;
    }

    public boolean setSelectedProjects(Set<Task> projects) {
        boolean fireChange = !ObjectUtil.equals(selectedProjects, projects);
        selectedProjects = projects;
        // Dropped so getSelectedProjectsWithChildren recomputes the expansion from the new
        // selection.
        selectedProjectsWithChildren = null;
        recentTasks.clear();
        return fireChange;
    }

    public boolean setSelectedTimings(Set<TaskTiming> timings) {
        // Unlike the other setters, nothing is stored or cleared when the timings are equal.
        boolean fireChange = !ObjectUtil.equals(selectedTimings, timings);

        if (fireChange) {
            selectedTimings = timings;
            recentTasks.clear();
            if (tasks != null) {
                // Re-sorts the cached list in place so its order follows the new timing without a
                // full rebuild.
                Collections.sort(tasks, TaskComparator.getComparatorForCurrentTiming(selectedTimings));
            }
        }
        return fireChange;
    }

    public Set<Task> getSelectedTasks() {
        // Called for its side effect: a rebuild prunes the selection to tasks still listed and
        // selects the first task if none remain.
        getTasks();
        return selectedTasks;
    }

    public Set<TaskContext> getSelectedContexts() {
        getContexts();
        return selectedContexts;
    }

    public Set<Task> getSelectedProjects() {
        // getProject(null) loads projects if needed, which prunes the selection and defaults it to
        // a parentless project.
        getProject(null);
        return selectedProjects;
    }

    public Set<Task> getSelectedProjectsWithChildren() {
        getProject(null);
        // With subprojects on, the selection is expanded through TaskDataProvider; otherwise this
        // is the same set instance as selectedProjects.
        if (selectedProjectsWithChildren == null) {
            synchronized (this) {
                if (selectedProjectsWithChildren == null) {
                    if (withSubprojects) {
                        selectedProjectsWithChildren = TaskDataProvider.getProjectsWithChildren(selectedProjects);
                    } else {
                        selectedProjectsWithChildren = selectedProjects;
                    }
                }
            }
        }
        return selectedProjectsWithChildren;
    }

    public Set<TaskTiming> getSelectedTimings() {
        return selectedTimings;
    }

    public boolean setWithSubprojects(boolean withSubprojects) {
        // The expanded cache is cleared whether or not the flag changed.
        boolean fireChange = this.withSubprojects != withSubprojects;
        this.withSubprojects = withSubprojects;
        selectedProjectsWithChildren = null;
        return fireChange;
    }

    public boolean setRevealTaskProject(boolean reveal) {
        boolean fireChange = revealTaskProject != reveal;
        revealTaskProject = reveal;
        return fireChange;
    }

    public boolean isWithSubprojects() {
        return withSubprojects;
    }

    public boolean isRevealTaskProject() {
        return revealTaskProject;
    }

    public boolean setShowDeleted(boolean showDeleted) {
        boolean fireChange = this.showDeleted != showDeleted;
        this.showDeleted = showDeleted;
        return fireChange;
    }

    public boolean isShowDeleted() {
        return showDeleted;
    }

    //
    // Filtering
    //

    public void addRecentTask(Task task) {
        // Only simple tasks are remembered as recent.
        if (task.isSimple()) {
            recentTasks.add(task.getId());
        }
    }

    /**
     * Removes ids whose task the service no longer returns or that TaskDataProvider.isRecent
     * rejects; the cutoff is computed once so every task is judged against the same instant, and
     * Iterator.remove allows deletion during the loop.
     */
    private void cleanupRecentTasks() {
        LorreNixService tgtService = ServiceLocator.findService(LorreNixService.class);
        long recentTime = System.currentTimeMillis() - TaskDataProvider.RECENT_TIME;
        for (Iterator<String> ids = recentTasks.iterator(); ids.hasNext();) {
            String id = ids.next();
            Task task = tgtService.getTask(id);
            if (task == null || !TaskDataProvider.isRecent(recentTime, task)) {
                ids.remove();
            }
        }
    }

    public synchronized List<Task> getTasks() {
        if (tasks == null) {
            synchronized (this) {
                if (tasks == null) {
                    long start = System.currentTimeMillis();
                    log.debug("Started building new Task list");

                    // Cleanup runs first so expired recent tasks are not re-added below.
                    cleanupRecentTasks();
                    tasks = TaskDataProvider.getFilteredTasks();

                    // Timing counters are dropped because the new filtered list can change them,
                    // then the counter update service is pinged.
                    for (TaskTiming timing : TaskTiming.CATEGORIES) {
                        taskCounter.remove(timing);
                    }

                    LorreNix.getUIService().getCounterUpdateService().ping();

                    // With exactly one timing selected, the list size is that timing's count and
                    // is stored directly, e.g. 12 filtered tasks give that timing a counter of 12
                    // with no fetch; recent tasks added afterwards are not counted.
                    if (selectedTimings != null && selectedTimings.size() == 1) {
                        putCounter(selectedTimings.iterator().next(), new int[] {tasks.size()});
                    }

                    //
                    // Put recent tasks too
                    //
                    LorreNixService tgtService = ServiceLocator.findService(LorreNixService.class);
                    // Recent tasks are appended only when not already present, and the list is
                    // re-sorted so the appended ones take their proper place.
                    for (String id : recentTasks) {
                        Task task = tgtService.getTask(id);
                        if (task != null && !tasks.contains(task)) {
                            tasks.add(task);
                        }
                    }
                    if (!recentTasks.isEmpty()) {
                        Collections.sort(tasks, TaskComparator.getComparatorForCurrentTiming(selectedTimings));
                    }

                    //
                    // Keep selected tasks; if no task is selected select first.
                    //
                    Set<Task> newSelected = new HashSet<Task>();
                    // Keeps the selected tasks that are still listed, in list order; if none
                    // survive, the first task is selected, and an empty list yields an empty
                    // selection.
                    if (selectedTasks != null) {
                        for (Task task : tasks) {
                            if (selectedTasks.contains(task)) {
                                newSelected.add(task);
                            }
                        }
                    }
                    if (newSelected.isEmpty() && !tasks.isEmpty()) {
                        newSelected.add(tasks.get(0));
                    }
                    // Goes through the setter so the parents cache is invalidated if the selection
                    // changed.
                    setSelectedTasks(newSelected);

                    log.debug("Built new Task list in: " + (System.currentTimeMillis() - start) + "ms");
                }
            }
        }
        return tasks;
    }

    /**
     * Both maps receive the same array instance.
     */
    private void putCounter(Identifiable obj, int[] cnt) {
        taskCounter.put(obj, cnt);
        taskCounterArchive.put(obj, cnt);
    }

    public void invalidateAll() {
        invalidateProjects();
        invalidateTasks();
        invalidateContexts();
        invalidateAllCounters();
        invalidateParentsOfSelectedTasks();
    }

    public void invalidateTasks() {
        invalidateTasks(true);
    }

    /**
     * With resetCounters false only the list is dropped and the context and timing counters
     * survive.
     */
    public synchronized void invalidateTasks(boolean resetCounters) {
        if (resetCounters) {
            invalidateContextCounters();
            invalidateTimingCounters();
        }

        tasks = null;
    }

    /**
     * Find the referents of the given task, i.e. the project, the contexts and the subprojects, if the object is a project.
     */
    public synchronized Collection<Identifiable> getReferents(Task task) {
        // Loads tasks if needed; projects and contexts are read below without being loaded by this
        // method.
        getTasks();

        // Collects the instances cached in this state that are equal to the task or related to it,
        // so views can refresh the objects they hold; a task that is both a project and a listed
        // task appears twice.
        List<Identifiable> referents = new ArrayList<Identifiable>();
        if (task.getParent() != null) {
            Task parent = projects.get(task.getParent().getId());
            if (parent != null) {
                referents.add(parent);
            }
        }
        if (task.getContexts() != null) {
            // Intersects a copy of the cached contexts with the task's contexts, so the cached
            // instances are returned.
            Set<TaskContext> conts = new HashSet<TaskContext>(contexts);
            conts.retainAll(task.getContexts());
            referents.addAll(conts);
        }
        if (task.getChildren() != null) {
            for (Task child : task.getChildren()) {
                Task chl = projects.get(child.getId());
                if (chl != null) {
                    referents.add(chl);
                }

                // indexOf matches by equals, and the list's own instance is added.
                int pos = tasks.indexOf(child);
                if (pos >= 0) {
                    referents.add(tasks.get(pos));
                }
            }
        }
        Task tsk = projects.get(task.getId());
        if (tsk != null) {
            referents.add(tsk);
        }
        int pos = tasks.indexOf(task);
        if (pos >= 0) {
            referents.add(tasks.get(pos));
        }
        return referents;
    }

    /**
     * Not synchronized and does not load tasks or projects, so both must already be non-null.
     */
    public Collection<Identifiable> getReferents(TaskContext context) {
        List<Identifiable> referents = new ArrayList<Identifiable>();
        for (Task task : tasks) {
            Set<TaskContext> contexts = task.getContexts();
            if (contexts != null && contexts.contains(context)) {
                referents.add(task);
            }
        }
        for (Task task : projects.values()) {
            Set<TaskContext> contexts = task.getContexts();
            if (contexts != null && contexts.contains(context)) {
                referents.add(task);
            }
        }
        return referents;
    }

    public synchronized List<TaskContext> getContexts() {
        if (contexts == null) {
            synchronized (this) {
                if (contexts == null) {
                    // The show-deleted flag chooses between all contexts and non-archived ones.
                    if (isShowDeleted()) {
                        contexts = ServiceLocator.findService(LorreNixService.class).getAllContexts();
                    } else {
                        contexts = ServiceLocator.findService(LorreNixService.class).getAllNonArchivedContexts();
                    }
                    // The service's list is sorted in place, then NO_CONTEXT is inserted at index
                    // 0 and ANY_CONTEXT in front of it, giving ANY at 0 and NO at 1.
                    Collections.sort(contexts);
                    contexts.add(0, TaskContext.NO_CONTEXT);
                    contexts.add(0, TaskContext.ANY_CONTEXT);
                    // The selection is pruned to contexts still present; a null selection stays
                    // null, with no default as for tasks.
                    if (selectedContexts != null) {
                        Set<TaskContext> newSelected =
                            new HashSet<TaskContext>(selectedContexts.size());
                        for (TaskContext context : contexts) {
                            if (selectedContexts.contains(context)) {
                                newSelected.add(context);
                            }
                        }
                        selectedContexts = newSelected;
                    }
                }
            }
        }
        return contexts;
    }

    public void invalidateContexts() {
        invalidateContextCounters();
        contexts = null;
    }

    /**
     * Returns the cached count; on a miss it queues the item and returns the archived value
     * negated (archived 7 gives -7 until fetched) or Integer.MIN_VALUE when it was never counted.
     * An archived 0 comes back as 0.
     */
    public int getCounter(Identifiable item) {
        int[] cnt = taskCounter.get(item);
        if (cnt == null) {
            synchronized (counterToFetch) {
                counterToFetch.add(item);
            }

            int[] archived = taskCounterArchive.get(item);
            if (archived != null && archived.length > 0) {
                return -archived[0];
            } else {
                return Integer.MIN_VALUE;
            }
        }
        return cnt[0];
    }

    public void invalidateCounters(Collection<? extends Identifiable> items) {
        if (items == null) {
            return;
        }

        // With nothing cached there is nothing to remove.
        if (taskCounter.isEmpty()) {
            return;
        }
        for (Identifiable item : items) {
            taskCounter.remove(item);
        }
    }

    /**
     * Clears current counts but keeps the archive, so getCounter can still return negated old
     * values; the pseudo contexts' caches are cleaned as well.
     */
    public void invalidateAllCounters() {
        taskCounter.clear();
        TaskContext.ANY_CONTEXT.cleanCache();
        TaskContext.NO_CONTEXT.cleanCache();
    }

    public void invalidateContextCounters() {
        // Only contexts already loaded can be matched as keys to remove.
        if (contexts != null) {
            invalidateCounters(contexts);
        }
        TaskContext.ANY_CONTEXT.cleanCache();
        TaskContext.NO_CONTEXT.cleanCache();
    }

    public void invalidateTimingCounters() {
        invalidateCounters(TaskTiming.CATEGORIES);
    }

    public void invalidateProjectCounters() {
        // Skips the work when no counter is cached.
        if (taskCounter.isEmpty()) {
            return;
        }
        if (projects != null) {
            invalidateCounters(projects.values());
        }
    }

    /**
     * Project counters are invalidated before the map is nulled because the map supplies the keys
     * to remove.
     */
    public void invalidateProjects() {
        invalidateProjectCounters();
        projects = null;
        root = null;
        selectedProjectsWithChildren = null;
    }

    public synchronized Task getProject(String id) {
        LorreNixService tgtService = ServiceLocator.findService(LorreNixService.class);
        if (projects == null) {
            synchronized (this) {
                if (projects == null) {
                    List<Task> prj = null;
                    if (isShowDeleted()) {
                        prj = tgtService.getAllProjects();
                    } else {
                        prj = tgtService.getAllNonArchivedProjects();
                    }

                    // An empty load triggers getRootProject so the root is created, then the list
                    // is loaded once more.
                    if (prj.isEmpty()) {
                        // Makes sure the root project exists before loading again
                        tgtService.getRootProject();
                        if (isShowDeleted()) {
                            prj = tgtService.getAllProjects();
                        } else {
                            prj = tgtService.getAllNonArchivedProjects();
                        }
                    }

                    // Sized for the list, e.g. 100 projects give a capacity of 110 that HashMap
                    // rounds to 128, with a threshold of 115, so filling it causes no resize.
                    projects = new HashMap<String, Task>((int)(prj.size() * 1.1), 0.9F);

                    root = null;
                    // The root is the first parentless project in list order, falling back to the
                    // first project.
                    for (Task pr : prj) {
                        projects.put(pr.getId(), pr);
                        if (root == null && pr.getParent() == null) {
                            root = pr;
                        }
                    }
                    if (root == null) {
                        root = prj.get(0);
                    }

                    //
                    // Remove tasks from selectedProjects if they are not in projects anymore
                    // and add new selections if selectedProjects is empty
                    //
                    Set<Task> newSelected = new HashSet<Task>();
                    // Surviving selections are kept; if none survive, the first parentless project
                    // in HashMap iteration order is selected, which may differ from root when
                    // several have no parent.
                    if (selectedProjects != null) {
                        for (Task project : projects.values()) {
                            if (selectedProjects.contains(project)) {
                                newSelected.add(project);
                            }
                        }
                    }

                    selectedProjects = newSelected;
                    if (selectedProjects.isEmpty() && !projects.isEmpty()) {
                        for (Task proj : projects.values()) {
                            if (proj.getParent() == null) {
                                selectedProjects.add(proj);
                                break;
                            }
                        }
                    }
                    // The expansion depends on the selection just rebuilt, so it is recomputed on
                    // demand.
                    selectedProjectsWithChildren = null;
                }
            }
        }
        // Logs an error and returns null when no project was loaded.
        if (projects.isEmpty()) {
            log.error("No projects found, must be at least root!");
            return null;
        }
        // A null id asks for the root project.
        if (id == null) {
            return root;
        }
        return projects.get(id);
    }

    public Collection<Task> getProjects() {
        synchronized (this) {
            getProject(null);
            // Returns a live values view of the current map; a later invalidateProjects replaces
            // the map, so the view keeps showing the old one.
            return projects == null ? null : projects.values();
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean setHorizon(Horizon horizon) {
        boolean fireChange = !ObjectUtil.equals(this.horizon, horizon);
        this.horizon = horizon;
        return fireChange;
    }

    public Horizon getHorizon() {
        return horizon;
    }

    public boolean setTracking(boolean tracking) {
        boolean fireChange = this.tracking != tracking;
        this.tracking = tracking;
        return fireChange;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * While holding the queue lock, computes counters for queued items that are still missing and
     * clears the queue; results go into both maps after the lock is released. Returns true if
     * anything was computed.
     */
    public boolean fetchPendingCounters() {
        boolean fetched = false;
        Map<Identifiable, int[]> toAdd = new HashMap<Identifiable, int[]>();

        synchronized (counterToFetch) {
            for (Iterator<Identifiable> it = counterToFetch.iterator(); it.hasNext();) {
                Identifiable item = it.next();
                if (taskCounter.get(item) == null) {
                    toAdd.put(item, new int[] {CounterProvider.getCounter(item)});
                    fetched = true;
                }
            }
            counterToFetch.clear();
        }

        if (fetched) {
            taskCounter.putAll(toAdd);
            taskCounterArchive.putAll(toAdd);
        }
        return fetched;
    }

    /**
     * For each task, moves one count from its current timing category to the new one, e.g. 5 and 2
     * become 4 and 3. It returns true, meaning counts must be rebuilt, when COMPLETED is involved
     * or either count is missing; adjustments already made for earlier tasks stay applied.
     */
    public boolean adjustCounterForTimingUpdate(Set<Task> tasksToUpdate, TaskTiming newTiming) {
        for (Task task : tasksToUpdate) {
            TaskTiming taskTiming = TaskTiming.getCategory(task.getTiming());
            if (TaskTiming.COMPLETED.equals(newTiming) || TaskTiming.COMPLETED.equals(taskTiming)) {
                return true;
            }
            // A task already in the new category leaves the counts unchanged.
            if (!taskTiming.equals(newTiming)) {
                int[] newCounts = taskCounter.get(newTiming);
                int[] oldCounts = taskCounter.get(taskTiming);
                if (newCounts != null && oldCounts != null) {
                    int newCount = newCounts[0] + 1;
                    int oldCount = oldCounts[0] - 1;

                    taskCounter.put(newTiming, new int[] {newCount});
                    taskCounter.put(taskTiming, new int[] {oldCount});

                    taskCounterArchive.put(newTiming, new int[] {newCount});
                    taskCounterArchive.put(taskTiming, new int[] {oldCount});
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
