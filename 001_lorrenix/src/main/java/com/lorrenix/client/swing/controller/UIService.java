/*
 * Acts as the controller between the Swing panels and the core LorreNixService. Most user actions
 * run the same sequence: send STOP_EDITING, change domain objects through the service, refresh the
 * objects that refer to them, invalidate the matching caches in the shared UIState, then broadcast
 * event codes that registered listeners pick up in sendEvent. Focus-dependent commands pick their
 * target from the first focused panel among the listeners. The class also keeps a coarse clock, a
 * sync-throttle timestamp and counter listeners. It reads and writes client and user preferences,
 * including calendar connectors, time zone, stored credentials and autostart. setUser replaces the
 * UIState, so every selection and cache starts over when the user changes.
 */
package com.lorrenix.client.swing.controller;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.InProgressProvider;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.VersionInfo;
import com.lorrenix.client.swing.WinRegistry;
import com.lorrenix.client.swing.connector.gcal.GoogleCalendarConnector;
import com.lorrenix.client.swing.menu.Flags;
import com.lorrenix.client.swing.model.UIState;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.client.swing.view.FocusablePanel;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.context.ContextPanelWithButtons;
import com.lorrenix.client.swing.view.project.ProjectPanelWithButtons;
import com.lorrenix.client.swing.view.search.SearchPanel;
import com.lorrenix.client.swing.view.taskinfo.TaskInfoPanel;
import com.lorrenix.client.swing.view.tasklist.Horizon;
import com.lorrenix.client.swing.view.tasklist.TaskPanelWithButtons;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.ConnectionInfo;
import com.lorrenix.core.domain.ConnectionProperty;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.util.CopyUtil;
import com.lorrenix.core.util.ObjectUtil;
import com.lorrenix.core.util.PropertiesResolver;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javassist.NotFoundException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Getters that return selections give null while no user is set, but getContexts and getTasks give
 * empty lists. Callers must handle both forms.
 */
public class UIService {

    public static final String CODEHOOP_DEVEL_USER = "codehoop_devel_user";
    public static final String OFFLINE_USER = "_offline_user";

    private static final Log log = LogFactory.getLog(UIService.class);

    /**
     * Shared by all instances and read through whatTimeIsIt. The thread started in the constructor
     * rewrites it every 5 s, so it can lag the real clock by up to about that long.
     */
    private static long currentTime = System.currentTimeMillis();

    /**
     * Looked up once through ServiceLocator and used for every read and write of tasks, contexts,
     * the client and connections.
     */
    private final LorreNixService tgtService;
    /**
     * Not final: setUser swaps in a fresh UIState, which drops every selection and cached list
     * held by the old one.
     */
    private UIState state;
    /**
     * Order of registration matters. sendEvent notifies listeners in this order, and the focus
     * helpers and getMainPanel act on the first match they find.
     */
    private final List<TGTEventListener> listeners;
    /**
     * Per-instance suffixes for default labels. Each use post-increments, so the first addContext
     * yields CONTEXT_DEFAULT_LABEL plus " 1" and the next yields " 2". rebindOrphanEntities also
     * draws from taskSuffix and projectSuffix.
     */
    private int contextSuffix = 1;
    private int taskSuffix = 1;
    private int projectSuffix = 1;

    /**
     * Set from outside through setSearchPanel; requestSearchFocus does nothing while it is null.
     */
    private SearchPanel searchPanel;
    /**
     * Receives named jobs from invoke; addTask hands its closing events to it instead of sending
     * them inline.
     */
    private UIPostWorker postWorker;

    /**
     * Starts 5 s after construction. sendEvent only moves it later through Math.max, and
     * rebindOrphanEntities assigns it directly.
     */
    private long nextAllowedSync = System.currentTimeMillis() + 5000L;

    /**
     * Created with this instance at the end of the constructor; getCounter pings it whenever
     * UIState reports a pending counter.
     */
    private CounterUpdateService counterUpdate;

    /**
     * A set, so adding the same Runnable twice keeps one entry; fireCountersCalculated runs them
     * in the set's iteration order.
     */
    private Set<Runnable> counterListeners = new HashSet<Runnable>();

    /**
     * When false, getCounter returns 0 for every item without asking UIState.
     */
    private boolean showCounters = true;
    /**
     * Plain flag, read and written only through its two accessors in this class.
     */
    private boolean onlineNonProUser = false;

    /**
     * Starts with a bare UIState; the defaults in initState are applied only by setUser, which
     * builds yet another UIState.
     */
    public UIService() {
        tgtService = ServiceLocator.findService(LorreNixService.class);
        state = new UIState();
        listeners = new ArrayList<TGTEventListener>(8);
        postWorker = new UIPostWorker();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs until the thread is interrupted. The time is stored before each 5
                // s sleep, so an interrupt ends the loop after at most one more write.
                boolean interrupted = false;
                while (!interrupted) {
                    currentTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            };
        }, "TGT what-time-is-it").start();

        // this initializes the timer and service
        counterUpdate = new CounterUpdateService(this);
    }

    /**
     * Defaults for a fresh session: the INBOX timing, the ANY_CONTEXT pseudo-context, subprojects
     * included, deleted items hidden and Horizon.ALL. setUser then switches the timing to
     * NEXT_ACTIONS.
     */
    private void initState() {
        Set<TaskTiming> timings = new HashSet<TaskTiming>();
        timings.add(TaskTiming.INBOX);
        state.setSelectedTimings(timings);

        Set<TaskContext> contexts = new HashSet<TaskContext>();
        contexts.add(TaskContext.ANY_CONTEXT);
        state.setSelectedContexts(contexts);

        state.setWithSubprojects(true);
        state.setShowDeleted(false);
        state.setHorizon(Horizon.ALL);
    }

    /**
     * Shorthand for an event with no payload; listeners receive null as the payload.
     */
    public void sendEvent(int eventCode) {
        sendEvent(eventCode, null);
    }

    /**
     * Delivers an event synchronously to every interested listener and pushes the earliest allowed
     * sync time, which getNextAllowedSync reports.
     */
    public void sendEvent(int eventCode, Object payload) {
        log.debug("sending event: "+TGTEventListener.EventNames.toString(eventCode) + (payload == null ? "" : " - " + payload.toString()));
        final Object finalPayload = payload;
        // Sync throttle. BUTTON_STATE_CHANGED, 524288, SYNC_LOCAL_ERROR and SYNC_SERVER_ERROR leave
        // the candidate at now; every other code moves it 5 s ahead. Math.max means nextAllowedSync
        // never moves earlier. For example, a STOP_EDITING event at t=1000 sets 6000, and a later
        // BUTTON_STATE_CHANGED event at t=2000 still leaves 6000.
        long nextSync = System.currentTimeMillis();
        switch (eventCode) {
        case TGTEventListener.BUTTON_STATE_CHANGED:
        case 524288:
        case TGTEventListener.SYNC_LOCAL_ERROR:
        case TGTEventListener.SYNC_SERVER_ERROR:
            break;
        default:
            nextSync += 5000;
        }
        nextAllowedSync = Math.max(nextSync, nextAllowedSync);

        final int eventCode_ = eventCode;
        final Integer eventCodeInteger = Integer.valueOf(eventCode);
        // A listener whose getSupportedEventCodes returns null receives every event; otherwise it
        // gets only the codes in its set, compared as boxed Integers.
        for (final TGTEventListener listener : listeners) {
            Set<Integer> codes = listener.getSupportedEventCodes();
            boolean fire = false;
            if (codes != null) {
                fire = codes.contains(eventCodeInteger);
            } else {
                fire = true;
            }
            if (!fire) {
                continue;
            }
            // On the event dispatch thread the handler runs inline; from any other thread
            // invokeAndWait blocks the caller until the handler finishes, so each listener has
            // handled the event before sendEvent moves on. Locking on the listener keeps these
            // calls to one thread at a time per listener.
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    synchronized (listener) {
                        listener.handleEvent(eventCode, finalPayload);
                    }
                } else {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            synchronized (listener) {
                                listener.handleEvent(eventCode_, finalPayload);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                log.error(e, e);
            } catch (InvocationTargetException e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Read without locking; the value only grows through sendEvent, but rebindOrphanEntities sets
     * it outright to now plus 10 s.
     */
    public long getNextAllowedSync() {
        return nextAllowedSync;
    }

    /**
     * =====================
     *  BUSINESS LOGIC BELOW
     * =====================
     */

    public synchronized void fireAllChanged() {
        // Synchronized on this instance. It drops every UIState cache before the events go out, so
        // listeners that reload on ALL_CHANGED see fresh data. BUTTON_STATE_CHANGED leaves the
        // sync throttle alone; ALL_CHANGED pushes it 5 s ahead.
        long start = System.currentTimeMillis();
        log.debug("\tinvalidating all");
        state.invalidateAll();
        sendEvent(TGTEventListener.BUTTON_STATE_CHANGED);
        sendEvent(TGTEventListener.ALL_CHANGED);
        log.debug("\tchanged all in " + (System.currentTimeMillis() - start) + "ms");
    }

    public void fireStopEditing() {
        sendEvent(TGTEventListener.STOP_EDITING);
    }

    /**
     * Creates a child project and selects it. The parent is the first of the selected projects in
     * Task's natural order (through a TreeSet), or the root project when nothing is selected.
     */
    public void addProject() {
        long start = System.currentTimeMillis();
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<Task> parents = state.getSelectedProjects();
        Task parent;

        if (parents != null && !parents.isEmpty()) {
            // select top project
            parent = new TreeSet<Task>(parents).first();
        } else {
            parent = tgtService.getRootProject();
        }

        // The suffix grows per call, so two adds in a row give PROJECT_DEFAULT_LABEL plus " 1",
        // then plus " 2"; the third argument false creates a non-simple task, which is what a
        // project is here.
        Task newProject = tgtService.createTask(Tr.PROJECT_DEFAULT_LABEL+" "+(projectSuffix++), parent, false);
        refreshReferents(newProject);
        Set<Task> selected = new HashSet<Task>();
        selected.add(newProject);
        // The new project replaces the whole project selection, so the task list and the project
        // tree must be invalidated before the events that redraw them.
        state.setSelectedProjects(selected);
        state.invalidateProjects();
        state.invalidateTasks();
        sendEvent(TGTEventListener.PROJECT_NUMBER_CHANGED, newProject);
        sendEvent(TGTEventListener.PROJECT_SELECTED, newProject);
        // Ends with EDIT and the new item, the same code and payload the rename methods send.
        sendEvent(TGTEventListener.EDIT, newProject);
    }

    /**
     * Archives or deletes each selected project except the root. It returns early when there is no
     * selection, or when only the root was selected.
     */
    public void deleteProject() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<Task> selected = state.getSelectedProjects();
        if (selected == null) {
            return;
        }

        // Never delete root node
        selected.remove(tgtService.getRootProject());

        if (selected.isEmpty()) {
            return;
        }

        // A confirmation is needed only when some selected project still has non-archived
        // children; projects whose getChildren is null are skipped.
        boolean nonEmpty = false;
        for (Task project : selected) {
            if (project.getChildren() == null) {
                continue;
            }

            if (TaskDataProvider.getNonArchived(project.getChildren()).size() > 0) {
                nonEmpty = true;
                break;
            }
        }

        if (nonEmpty) {
            // Any answer other than Yes, including closing the dialog, leaves everything
            // untouched.
            int res = JOptionPane.showConfirmDialog(LorreNix.getFrame(), Tr.PROJECT_ARCHIVE_NONEMPTY_TEXT, Tr.PROJECT_ARCHIVE_NONEMPTY_TITLE, JOptionPane.YES_NO_OPTION);
            if (res != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Two-stage removal: a live project is archived first, and only one already archived is
        // deleted for good.
        for (Task p : selected) {
            if (p.isArchived()) {
                tgtService.deleteTask(p);
            } else {
                tgtService.archiveTask(p);
            }
        }
        // Archiving can change tasks, counters and the tree at once, so every cache is dropped
        // rather than a single one.
        state.invalidateAll();
        sendEvent(TGTEventListener.PROJECT_NUMBER_CHANGED);
        sendEvent(TGTEventListener.PROJECT_SELECTED);
    }

    /**
     * Like addProject but for contexts: the new context becomes the only selected context, the
     * task list is invalidated because it filters by context, and EDIT opens the label for
     * renaming.
     */
    public void addContext() {
        sendEvent(TGTEventListener.STOP_EDITING);
        TaskContext c = tgtService.createContext(Tr.CONTEXT_DEFAULT_LABEL+" "+(contextSuffix++));
        Set<TaskContext> selected = new HashSet<TaskContext>();
        selected.add(c);
        state.setSelectedContexts(selected);
        state.invalidateContexts();
        state.invalidateTasks();
        sendEvent(TGTEventListener.CONTEXT_NUMBER_CHANGED);
        sendEvent(TGTEventListener.CONTEXT_SELECTED);
        sendEvent(TGTEventListener.EDIT, c);
    }

    /**
     * Works on a copy of the selection without the ANY_CONTEXT and NO_CONTEXT pseudo-contexts,
     * which can never be removed. Unlike deleteProject, there is no confirmation dialog.
     */
    public void deleteContext() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<TaskContext> contexts = state.getSelectedContexts();
        if (contexts == null) {
            return;
        }

        contexts = new HashSet<TaskContext>(contexts);

        contexts.remove(TaskContext.ANY_CONTEXT);
        contexts.remove(TaskContext.NO_CONTEXT);

        for (TaskContext c : contexts) {
            // The referents are collected before the change, so tasks that pointed at the context
            // are refreshed after it is archived or deleted.
            Collection<Identifiable> referents = state.getReferents(c);
            if (c.isArchived()) {
                tgtService.deleteContext(c);
                // A context that is gone for good is taken out of the referents so that refresh
                // does not reload it.
                referents.remove(c);
            } else {
                tgtService.archiveOrDeleteContext(c.getId());
            }
            tgtService.refresh(referents);
        }
        state.invalidateContexts();
        state.invalidateTasks();
        sendEvent(TGTEventListener.CONTEXT_NUMBER_CHANGED);
        sendEvent(TGTEventListener.CONTEXT_SELECTED);
    }

    public Task getTaskByIdForRead(String id) {
        return tgtService.getTask(id, true);
    }

    /**
     * Saves a Task or a TaskContext, then refreshes the related objects and sends the event that
     * fits the size of the change. Any object that is not a Task is cast to TaskContext.
     */
    public void save(Identifiable obj) {
        log.debug("saving: " + obj);
        long start = System.currentTimeMillis();
        if (obj instanceof Task) {
            Task newTask = (Task) obj;
            // The stored version is read before saving, so the comparisons below can tell what the
            // edit changed.
            Task oldTask = tgtService.getTask(obj.getId());

            // The pseudo-contexts mark the views only and are removed before a task's contexts are
            // saved.
            newTask.getContexts().remove(TaskContext.ANY_CONTEXT);
            newTask.getContexts().remove(TaskContext.NO_CONTEXT);

            tgtService.save(newTask);
            if (newTask.isSimple()) {
                // Parent and contexts are compared with ObjectUtil.equals; the timing comparison
                // calls equals on the old value, so oldTask.getTiming() must not be null.
                boolean bigChange = !ObjectUtil.equals(oldTask.getParent(), newTask.getParent());
                if (!bigChange) {
                    bigChange = !ObjectUtil.equals(oldTask.getContexts(), newTask.getContexts());
                }
                if (!bigChange) {
                    bigChange = !oldTask.getTiming().equals(newTask.getTiming());
                }
                // A change of parent, contexts or timing can move the task between lists and
                // counters. So the referents of both versions are refreshed, the projects reloaded
                // and the list rebuilt (TASK_NUMBER_CHANGED). A smaller edit only re-sorts the cached list in
                // place (TASK_CHANGED), and a project edit only sends PROJECT_CHANGED.
                if (bigChange) {
                    log.debug("big change for: " + newTask);
                    // Both the old and the new referents are refreshed, so a task moved from
                    // project A to project B updates both A and B.
                    Collection<Identifiable> referents = state.getReferents(oldTask);
                    referents.addAll(state.getReferents(newTask));
                    tgtService.refresh(referents);
                    state.invalidateProjects();
                    state.invalidateAllCounters();
                    state.invalidateTasks();
                    sendEvent(TGTEventListener.TASK_NUMBER_CHANGED);
                } else {
                    refreshReferents(newTask);
                    // For a small edit the cached task list stays valid and is only re-sorted for
                    // the selected timings.
                    TaskComparator.sort(state.getTasks(), state.getSelectedTimings());
                    sendEvent(TGTEventListener.TASK_CHANGED);
                }
            } else {
                refreshReferents(newTask);
                sendEvent(TGTEventListener.PROJECT_CHANGED);
            }
        } else {// context
            // Context branch: after the save and the event, the cached context list from
            // getContexts is sorted in place by its natural order.
            tgtService.save(obj);
            refreshReferents((TaskContext) obj);
            sendEvent(TGTEventListener.CONTEXT_CHANGED);
            Collections.sort(getContexts());
        }
        log.debug("\tsaved in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Archives or deletes the selected tasks (never the root project) and then picks a
     * neighbouring task to select, so the list keeps a selection after the removal.
     */
    public void deleteTask() {
        long start = System.currentTimeMillis();
        sendEvent(TGTEventListener.STOP_EDITING);
        Collection<Task> oldSelected = state.getSelectedTasks();
        if (oldSelected == null || oldSelected.isEmpty()) {
            return;
        }

        // The selection is copied because the loops below remove entries from it.
        oldSelected = new HashSet<Task>(oldSelected);
        Set<Task> newSelected = new HashSet<Task>();

        // When deleted items are shown, a live task that is only being archived stays in view, so
        // it stays selected as well.
        for(Task task : oldSelected) {
            if (!task.isArchived() && isShowDeleted()) {
                newSelected.add(task);
            }
        }

        // Never delete root node
        oldSelected.remove(tgtService.getRootProject());

        // As with projects, the first delete archives a task and a second delete on an archived
        // task removes it.
        for (Task t : oldSelected) {
            Collection<Identifiable> referents = state.getReferents(t);
            if (t.isArchived()) {
                tgtService.deleteTask(t);
                referents.remove(t);
            } else {
                tgtService.archiveTask(t);
            }
            tgtService.refresh(referents);
        }

        // Walks the cached list from the end to find the nearest task that stays. With tasks
        // [A,B,C,D]: deleting {C} selects D, because C is reached after D was picked; deleting {D}
        // drops D from the working set and then selects C. An empty list leaves the selection
        // empty.
        if (newSelected.isEmpty()) {
            List<Task> tasks = state.getTasks();
            for (int i = tasks.size() - 1; i >= 0; i--) {
                Task task = tasks.get(i);
                if (!oldSelected.contains(task)) {
                    newSelected.clear();
                    newSelected.add(task);
                } else {
                    if (!newSelected.isEmpty()) {
                        break;
                    }
                    oldSelected.remove(task);
                }
                if (!newSelected.isEmpty() && oldSelected.isEmpty()) {
                    break;
                }
            }
        }

        // The new selection is set before the caches are invalidated and TASK_NUMBER_CHANGED is
        // sent, so listeners rebuild the list around it.
        state.setSelectedTasks(newSelected);
        state.invalidateProjects();
        state.invalidateAllCounters();
        state.invalidateTasks();
        sendEvent(TGTEventListener.TASK_NUMBER_CHANGED);
        log.debug("\tdeleted Task in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Uses the current project, context and timing selections as defaults for the new task.
     */
    public Task addTask(String label) {
        return addTask(label, true);
    }

    public Task addTask(String label, boolean useSelections) {
        long start = System.currentTimeMillis();
        sendEvent(TGTEventListener.STOP_EDITING);

        // These regexes decide only whether parsing is attempted. For example "Home: call @phone"
        // matches both, while "call mum" matches neither.
        boolean bindProject = Pattern.matches(".+:{1}.+",label) && !useSelections;
        boolean bindContexts = Pattern.matches(".*:{0,1}.+@{1}.+", label);
        boolean foundProject = false;
        boolean foundContexts = false;

        Task parent = null;
        TaskContext[] contextsArray = null;

        label = label.trim();

        // The part before the first colon must equal the label of a non-simple project in
        // state.getProjects(). Only when one matches is the label cut down to the text after the
        // colon; otherwise the whole label, colon included, is kept.
        if (bindProject) {
            String[] split = label.split(":");
            String project = split[0];

            for(Task task : state.getProjects()) {
                if (!task.isSimple() && task.getLabel().equals(project)) {
                    parent = task;
                    foundProject = true;
                    break;
                }
            }

            if (foundProject) {
                label = split[1].trim();
            }
        }

        // Without a bound project, the parent is the first selected project in set iteration order
        // when selections are used, and otherwise the root project.
        if (!foundProject) {
            Set<Task> projects = state.getSelectedProjects();
            if (useSelections && projects != null && projects.size() > 0) {
                parent = projects.iterator().next();
            } else {
                parent = tgtService.getRootProject();
            }
        }

        // Each piece after an "@" names one context, and the label keeps only the text before the
        // first "@". A piece that matches no existing context is dropped, and pseudo-contexts are
        // never matched.
        if (bindContexts) {
            String split[] = label.split("@");
            label = split[0].trim();

            Set<TaskContext> contextSet = new HashSet<TaskContext>();
            for (int i=1; i<split.length; i++) {
                String context = split[i].trim();
                for (TaskContext c : tgtService.getAllContexts()) {
                    if (c == TaskContext.NO_CONTEXT || c == TaskContext.ANY_CONTEXT) {
                        continue;
                    }
                    // A context matches whether its stored label carries a leading "@" or not, so
                    // "@phone" in the text finds a context stored as "phone" or as "@phone".
                    if (c.getLabel().equals(context) || c.getLabel().equals("@" + context)) {
                        contextSet.add(c);
                        foundContexts = true;
                        break;
                    }
                }
            }
            contextsArray = contextSet.toArray(new TaskContext[contextSet.size()]);
        }

        // Selected contexts are used only when none were found in the text. When useSelections is
        // false and nothing matched, the task gets the empty array built above, or null if the
        // label had no "@".
        if (!foundContexts && useSelections) {
            Set<TaskContext> contexts = state.getSelectedContexts();
            if (contexts != null && contexts.size() > 0) {
                contexts = new HashSet<TaskContext>(contexts);
                contexts.remove(TaskContext.ANY_CONTEXT);
                contexts.remove(TaskContext.NO_CONTEXT);
                contextsArray = contexts.toArray(new TaskContext[contexts.size()]);
            }
        }

        // INBOX unless selections are used and some timing is selected; then the first timing in
        // set iteration order wins.
        TaskTiming timing = TaskTiming.INBOX;
        if (useSelections) {
            Set<TaskTiming> timings = state.getSelectedTimings();
            if (timings != null && timings.size() > 0) {
                timing = timings.iterator().next();
            }
        }

        label = label.trim();

        // A double "!" also counts as important. For example "Home: !!pay rent @bank" with an
        // existing project "Home" and context "bank" leaves the label "pay rent" with important
        // and urgent both true, while "pay rent!" gives important only. Only the marker on one
        // side is removed; the start is checked first.
        boolean important = label.startsWith("!") || label.endsWith("!");
        boolean urgent = label.startsWith("!!") || label.endsWith("!!");
        if (urgent) {
            if (label.startsWith("!!")) {
                label = label.substring(2);
            } else {
                label = label.substring(0, label.length()-2);
            }
        } else if (important) {
            if (label.startsWith("!")) {
                label = label.substring(1);
            } else {
                label = label.substring(0, label.length()-1);
            }
        }

        label = label.trim();
        Task task = tgtService.createTask(label, false, important, urgent, parent, contextsArray, timing);
        // The new task's referents are refreshed before the caches are invalidated, so the rebuilt
        // lists and counters include it.
        refreshReferents(task);
        state.addRecentTask(task);

        Set<Task> selected = new HashSet<Task>();
        selected.add(task);
        state.setSelectedTasks(selected);
        state.invalidateProjects();
        state.invalidateAllCounters();
        state.invalidateTasks();

        // The two events are queued as a named job on postWorker instead of being sent inline, so
        // addTask returns the task without waiting for them.
        invoke(new Runnable() {
            @Override
            public void run() {
                sendEvent(TGTEventListener.TASK_NUMBER_CHANGED);
                sendEvent(TGTEventListener.TASK_SELECTED);
            }
        }, "Add Task event propagator");

        log.debug("\tadded Task in " + (System.currentTimeMillis() - start) + "ms");
        return task;
    }

    /**
     * Wraps the job with a name and queues it on postWorker; how and when it runs is decided by
     * UIPostWorker.
     */
    public void invoke(Runnable job, String name) {
        postWorker.add(new UIPostWorker.UIServiceJob(job, name));
    }

    /**
     * The default-label variant; the EDIT event that follows lets the listeners start renaming the
     * new task.
     */
    public void addTask() {
        Task t = addTask(Tr.TASK_DEFAULT_LABEL+" "+(taskSuffix++));
        sendEvent(TGTEventListener.EDIT, t);
    }

    /**
     * Reloads, through the service, every object that UIState reports as referring to the given
     * task or context. Callers use it after a change that alters counters or lists shown for those
     * objects.
     */
    public void refreshReferents(Task task) {
        Collection<Identifiable> referents = state.getReferents(task);
        tgtService.refresh(referents);
    }

    public void refreshReferents(TaskContext context) {
        Collection<Identifiable> referents = state.getReferents(context);
        tgtService.refresh(referents);
    }

    /**
     * Moves all selected tasks to the given timing in one service call. It then selects the
     * nearest task that stays in the list, by the same backward walk as deleteTask.
     */
    public void setTaskTiming(TaskTiming category) {
        Set<Task> oldSelected = state.getSelectedTasks();
        if (oldSelected == null || oldSelected.isEmpty()) {
            return;
        }
        oldSelected = new HashSet<Task>(oldSelected);
        sendEvent(TGTEventListener.STOP_EDITING);
        tgtService.setTasksTiming(oldSelected, category.getId());

        // Each moved task is recorded as recent and has its in-progress state checked by
        // InProgressProvider before its referents are refreshed.
        for (final Task task : oldSelected) {
            state.addRecentTask(task);
            InProgressProvider.validateTaskProgress(task);
            refreshReferents(task);
        }

        // Same selection rule as in deleteTask: with [A,B,C] and {B} moved, C becomes selected;
        // with {C} moved, B does.
        Set<Task> newSelected = new HashSet<Task>();
        List<Task> tasks = state.getTasks();
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task task = tasks.get(i);
            if (!oldSelected.contains(task)) {
                newSelected.clear();
                newSelected.add(task);
            } else {
                if (!newSelected.isEmpty()) {
                    break;
                } else {
                    oldSelected.remove(task);
                }
            }
            if (!newSelected.isEmpty() && oldSelected.isEmpty()) {
                break;
            }
        }
        state.setSelectedTasks(newSelected);
        state.invalidateProjects();
        state.invalidateAllCounters();
        // Unlike setSelectedTimings, which passes false, this invalidation passes true.
        state.invalidateTasks(true);
        sendEvent(TGTEventListener.TASK_NUMBER_CHANGED);
    }

    /**
     * Flips the flag on each selected task separately, so a mixed selection stays mixed. The
     * cached list is re-sorted rather than rebuilt, because priority changes order but not
     * membership.
     */
    public void switchTaskImportant() {
        sendEvent(TGTEventListener.STOP_EDITING);
        for (Task t : state.getSelectedTasks()) {
            t.setImportant(!t.isImportant());
            tgtService.save(t);
            refreshReferents(t);
        }
        TaskComparator.sort(state.getTasks(), state.getSelectedTimings());
        sendEvent(TGTEventListener.TASK_CHANGED);
    }

    /**
     * Same pattern as switchTaskImportant; InProgressProvider checks the flipped value before the
     * task is saved.
     */
    public void switchTaskInProgress() {
        sendEvent(TGTEventListener.STOP_EDITING);
        for (Task t : state.getSelectedTasks()) {
            t.setInprogress(!t.isInprogress());
            InProgressProvider.validateTaskProgress(t);
            tgtService.save(t);
            refreshReferents(t);
        }
        TaskComparator.sort(state.getTasks(), state.getSelectedTimings());
        sendEvent(TGTEventListener.TASK_CHANGED);
    }

    /**
     * Same pattern for the urgent flag; this one sends no STOP_EDITING first.
     */
    public void switchTaskUrgent() {
        for (Task t : state.getSelectedTasks()) {
            t.setUrgent(!t.isUrgent());
            tgtService.save(t);
            refreshReferents(t);
        }
        TaskComparator.sort(state.getTasks(), state.getSelectedTimings());
        sendEvent(TGTEventListener.TASK_CHANGED);
    }

    /**
     * Steps the single selected timing one place along TaskTiming.CATEGORIES and, if asked, moves
     * the selected tasks with it. It does nothing unless exactly one timing is selected and the
     * step stays inside the list.
     */
    public void toggleTimingView(boolean moveLeft, boolean moveSelectedTasks) {
        sendEvent(TGTEventListener.STOP_EDITING);

        Set<TaskTiming> selectedTimings = state.getSelectedTimings();
        Set<Task> selectedTasks = state.getSelectedTasks();

        if ((selectedTimings == null) || (selectedTasks == null)) {
            return;
        }

        if (selectedTimings.size() != 1) {
            return;
        }

        Object[] timing = selectedTimings.toArray();

        // For example, with the timing at index 2, moving left gives index 1. At index 0 moving
        // left gives -1, and the method returns without changing anything.
        int pos = TaskTiming.CATEGORIES.indexOf(timing[0]);

        if (moveLeft) {
            --pos;
        } else {
            ++pos;
        }

        if ((pos < 0) || (pos >= TaskTiming.CATEGORIES.size())) {
            return;
        }

        // The selected-timings set from UIState is changed in place and then passed back through
        // setSelectedTimings.
        selectedTimings.clear();
        selectedTimings.add(TaskTiming.CATEGORIES.get(pos));

        if (moveSelectedTasks) {
            Object[] array = selectedTimings.toArray();

            // Every moved task takes the new timing; unless that timing is NEXT_ACTIONS, in
            // progress is switched off. Each task is saved and its referents refreshed one at a
            // time.
            for (Task t : selectedTasks) {
                t.setTiming(((TaskTiming) array[0]).getId());
                // when not moving to next actions, turn off in progress
                if (!TaskTiming.NEXT_ACTIONS.getId().equals((t.getTiming()))) {
                    t.setInprogress(false);
                    InProgressProvider.validateTaskProgress(t);
                }

                tgtService.save(t);
                refreshReferents(t);
            }
            state.invalidateProjects();
            state.invalidateAllCounters();
        }

        state.setSelectedTimings(selectedTimings);
        state.invalidateTasks();
        // Moving tasks reports TIMING_CHANGED; merely switching the view reports TIMING_SELECTED.
        if (moveSelectedTasks) {
            sendEvent(TGTEventListener.TIMING_CHANGED);
        } else {
            sendEvent(TGTEventListener.TIMING_SELECTED);
        }
    }

    /**
     * Moves the selected tasks to the given timing and makes that timing the only one selected, so
     * the view follows the tasks. In progress is switched off unless the target is NEXT_ACTIONS.
     */
    public void moveTaskToTimingAndDisplay(TaskTiming timing) {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<Task> selectedTasks = state.getSelectedTasks();

        for (Task t : selectedTasks) {
            t.setTiming(timing.getId());
            // when not moving to next actions, turn off in progress
            if (!TaskTiming.NEXT_ACTIONS.equals(timing)) {
                t.setInprogress(false);
                InProgressProvider.validateTaskProgress(t);
            }
            tgtService.save(t);
            refreshReferents(t);
        }

        Set<TaskTiming> timingSet = new HashSet<TaskTiming>();
        timingSet.add(timing);
        state.setSelectedTimings(timingSet);
        state.invalidateProjects();
        state.invalidateAllCounters();
        state.invalidateTasks();

        sendEvent(TGTEventListener.TIMING_SELECTED);
    }

    /**
     * Restores the selected projects together with all their ancestors, so a restored project
     * never sits under an archived parent.
     */
    public void undeleteProjects() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<Task> selected = state.getSelectedProjects();

        undeleteWithParents(selected);

        state.invalidateProjects();
        sendEvent(TGTEventListener.PROJECT_NUMBER_CHANGED);
        sendEvent(TGTEventListener.PROJECT_SELECTED);
    }

    /**
     * Recursion up the tree: each level restores its archived items and collects their parents,
     * until a level has no parents left. For task T under project P under the root, the calls
     * handle {T}, then {P}, then {root}, then an empty set that returns.
     */
    private void undeleteWithParents(Set<Task> selected) {
        if ((selected == null) || (selected.size() == 0)) {
            return;
        }

        Set<Task> parents = new HashSet<Task>();

        // Only archived items are changed and saved; live ancestors are still visited so that the
        // walk can reach archived ones further up.
        for (Task item : selected) {
            if (item.isArchived()) {
                item.setArchived(false);
                item.setDeletedDate(null);
                tgtService.save(item);
                refreshReferents(item);
            }

            if (item.getParent() != null) {
                parents.add(item.getParent());
            }
        }

        // make sure parents are undeleted up to the root...
        undeleteWithParents(parents);
    }

    /**
     * Same parent walk as undeleteWithParents, starting from the selected tasks. Requires a non-null
     * selection.
     */
    public void undeleteTasks() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Collection<Task> selected = state.getSelectedTasks();

        Set<Task> parents = new HashSet<Task>();

        for (Task item : selected) {
            if (item.isArchived()) {
                item.setArchived(false);
                item.setDeletedDate(null);
                tgtService.save(item);
                refreshReferents(item);
            }

            if (item.getParent() != null) {
                parents.add(item.getParent());
            }
        }

        // make sure parents are undeleted up to the root...
        undeleteWithParents(parents);

        state.invalidateProjects();
        state.invalidateTasks();
        sendEvent(TGTEventListener.PROJECT_NUMBER_CHANGED);
        sendEvent(TGTEventListener.PROJECT_SELECTED);
    }

    /**
     * Every selected context is marked unarchived and saved, whether or not it was archived.
     * Contexts have no parents, so there is no ancestor walk.
     */
    public void undeleteContexts() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Collection<TaskContext> selected = state.getSelectedContexts();

        for (TaskContext item : selected) {
            item.setArchived(false);
            tgtService.save(item);
            refreshReferents(item);
        }

        state.invalidateContexts();
        sendEvent(TGTEventListener.CONTEXT_NUMBER_CHANGED);
    }

    public Task getProject(String id) {
        return state.getProject(id);
    }

    /**
     * UIState returns a negative number when a counter is still being calculated. The sign is
     * dropped and the update service is pinged; for example -3 shows as 3 while a recount is
     * requested.
     */
    public int getCounter(Identifiable item) {
        if (!showCounters) {
            return 0;
        }
        int ret = state.getCounter(item);
        if (ret < 0) {
            counterUpdate.ping();
            return -ret;
        }
        return ret;
    }

    /**
     * Returns the non-simple children of a project, without archived ones unless deleted items are
     * shown, sorted by TASK_PRIORITIZED. Without children it returns an empty list, never null.
     */
    public List<Task> getChildren(Task project) {
        Set<Task> children = TaskDataProvider.getComplexChildren(project);
        List<Task> result = new ArrayList<Task>(16);
        if (children != null) {
            for (Task child : children) {
                if (child.isArchived() && !state.isShowDeleted()) {
                    continue;
                }
                result.add(child);
            }
            Collections.sort(result, TaskComparator.TASK_PRIORITIZED);
        }
        return result;
    }

    /**
     * set selected tasks, contexts, timings, projects only if different from current
     */
    public void setSelectedTasks(Set<Task> tasks) {
        log.debug("select Tasks: " + tasks);
        // UIState reports whether the selection actually changed; only then are editing stopped
        // and TASK_SELECTED sent with the new set as payload.
        boolean fireChange = state.setSelectedTasks(tasks);
        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            sendEvent(TGTEventListener.TASK_SELECTED, tasks);
        }
    }

    public void setSelectedProjects(Set<Task> projects) {
        log.debug("select Projects: " + projects);
        long start = System.currentTimeMillis();
        // A changed project selection also invalidates the task list, because the tasks shown
        // depend on the selected projects.
        boolean fireChange = state.setSelectedProjects(projects);
        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            state.invalidateTasks();
            sendEvent(TGTEventListener.PROJECT_SELECTED);
        }
        log.debug("\tset Projects in " + (System.currentTimeMillis() - start) + "ms");
    }

    public void setSelectedContexts(Set<TaskContext> contexts) {
        log.debug("select Contexts: " + contexts);
        // Same as for projects: the task list depends on the selected contexts and must be
        // invalidated before CONTEXT_SELECTED.
        boolean fireChange = state.setSelectedContexts(contexts);
        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            state.invalidateTasks();
            sendEvent(TGTEventListener.CONTEXT_SELECTED);
        }
    }

    public void setSelectedTimings(Set<TaskTiming> timings) {
        log.debug("select Timings: " + timings);
        long start = System.currentTimeMillis();
        // Passes false to invalidateTasks, unlike setTaskTiming, which passes true after moving
        // tasks.
        boolean fireChange = state.setSelectedTimings(timings);
        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            state.invalidateTasks(false);
            sendEvent(TGTEventListener.TIMING_SELECTED);
        }
        log.debug("\tset Timings in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * These selection getters return null while no user is set, so callers must check before they
     * iterate.
     */
    public Set<TaskTiming> getSelectedTimings() {
        if (state.getUser() == null) {
            return null;
        }
        return state.getSelectedTimings();
    }

    public Set<Task> getSelectedProjects() {
        if (state.getUser() == null) {
            return null;
        }
        return state.getSelectedProjects();
    }

    public Set<Task> getSelectedProjectsWithChildren() {
        if (state.getUser() == null) {
            return null;
        }
        return state.getSelectedProjectsWithChildren();
    }

    /**
     * These two return empty lists while no user is set, which lets views iterate without a null
     * check.
     */
    public List<TaskContext> getContexts() {
        if (getUser() == null) {
            return new ArrayList<TaskContext>(0);
        }
        return state.getContexts();
    }

    public List<Task> getTasks() {
        if (getUser() == null) {
            return new ArrayList<Task>(0);
        }
        return state.getTasks();
    }

    public Set<Task> getSelectedTasks() {
        if (state.getUser() == null) {
            return null;
        }
        return state.getSelectedTasks();
    }

    public Set<Task> getParentsOfSelectedTasks() {
        if (state.getUser() == null) {
            return null;
        }
        return state.getParentsOfSelectedTasks();
    }

    public Set<TaskContext> getSelectedContexts() {
        if (state.getUser() == null) {
            return null;
        }
        return state.getSelectedContexts();
    }

    /**
     * Including or excluding subprojects changes tasks, counters and the tree, so a real change
     * triggers fireAllChanged.
     */
    public void setWithSubprojects(boolean withSubprojects) {
        boolean fireChange = state.setWithSubprojects(withSubprojects);
        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            fireAllChanged();
        }
    }

    public boolean isWithSubprojects() {
        return state.isWithSubprojects();
    }

    public boolean isRevealTaskProject() {
        return state.isRevealTaskProject();
    }


    /**
     * invalidateAll runs here and again inside fireAllChanged; the first call only adds work, not
     * a different result.
     */
    public void setShowDeleted(boolean showDeleted) {
        boolean fireChange = state.setShowDeleted(showDeleted);
        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            state.invalidateAll();
            fireAllChanged();
        }
    }

    /**
     * Runs the counter listeners at once so views redraw with or without counters.
     */
    public void setShowCounters(boolean showCounters) {
        this.showCounters = showCounters;
        fireCountersCalculated();
    }

    public boolean isShowDeleted() {
        return state.isShowDeleted();

    }

    public User getUser() {
        return state.getUser();
    }

    /**
     * Initializes all properties of LorreNix.
     * After this, LorreNix is usable
     *
     */
    public void setUser(User user) {
        sendEvent(TGTEventListener.STOP_EDITING);
        // A new UIState with the initState defaults is built even when the user is null, so
        // logging out also clears every selection.
        state = new UIState();
        initState();
        state.setUser(user);
        state.invalidateAll();

        // Both flags follow the presence of a user.
        Flags.setBooleanFlag("isActivated", user != null);
        Flags.setBooleanFlag("loggedIn", user != null);

        // On logout the stored password is cleared from the client record, so the next start
        // cannot log in with it.
        if (user == null) {
            Client client = tgtService.getClient();
            client.setLastPassword(null);
            tgtService.saveClient(client);
        }

        // The sync engine is told about the new user, or about null, before the orphan repair and
        // the redraw that follow.
        ServiceLocator.findService(SyncEngine.class).setUser(user);

        if (user != null) {

            // Root tasks are repaired before the first full redraw, so the views never show more
            // than the one chosen root. This also holds off sync for 10 s.
            rebindOrphanEntities();

            fireAllChanged();
            requestTaskPanelFocused();

            // Overrides the INBOX default from initState. The change to NEXT_ACTIONS sends TIMING_SELECTED.
            Set<TaskTiming> timings = new HashSet<TaskTiming>();
            // Setting NEXT_ACTIONS sends a second redraw of the task list after the full redraw
            // above.
            timings.add(TaskTiming.NEXT_ACTIONS);
            setSelectedTimings(timings);
            // The user name is appended to both the tray tooltip and the window title; each is
            // skipped when its object does not exist yet.
            String postfix = " - " + user.getUsername();
            if (LorreNix.getLorreNix() != null) {
                LorreNix.getLorreNix().setTrayTooltip(postfix);
            }
            if (LorreNix.getFrame() != null) {
                LorreNix.getFrame().setTitle(Tr.WINDOW_TITLE + postfix);
            }
        } else {
            if (LorreNix.getLorreNix() != null) {
                LorreNix.getLorreNix().setTrayTooltip("");
            }
            if (LorreNix.getFrame() != null) {
                LorreNix.getFrame().setTitle(Tr.WINDOW_TITLE);
            }
            LorreNix.setStatusFieldText(Tr.STATUS_READY);

        }
    }

    /**
     * A listener that is a Component and has no name gets its simple class name, so log messages
     * can tell panels apart. A listener already in the list, by equals, is not added again.
     */
    public void addListener(TGTEventListener listener) {
        if (listener.getName() == null && listener instanceof Component) {
            ((Component) listener).setName(listener.getClass().getSimpleName());
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeListener(TGTEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only the caches are invalidated; no event is sent, so views update on their next reload.
     */
    public void cleanDB() {
        tgtService.cleanDB();
        state.invalidateAll();
    }

    /**
     * Dispatches delete to the first focused panel in listener order. The loop stops at that panel
     * even when its type matches none of the three, and then the info message is logged.
     */
    public void deleteFromFocused() {
        boolean foundToDelete = false;
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons) {
                    deleteTask();
                    foundToDelete = true;
                } else if (p instanceof ContextPanelWithButtons) {
                    deleteContext();
                    foundToDelete = true;
                } else if (p instanceof ProjectPanelWithButtons) {
                    deleteProject();
                    foundToDelete = true;
                }
                break;
            }
        }
        if (!foundToDelete) {
            log.info("Nothing focused to delete");
        }
    }

    /**
     * Same dispatch as deleteFromFocused, calling the undelete method for the focused panel's
     * kind.
     */
    public void undeleteFocused() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons) {
                    undeleteTasks();
                } else if (p instanceof ContextPanelWithButtons) {
                    undeleteContexts();
                } else if (p instanceof ProjectPanelWithButtons) {
                    undeleteProjects();
                }
                break;
            }
        }
    }

    /**
     * Purges archived items only after a Yes answer, shows the count the service returns, then
     * redraws everything.
     */
    public void purgeArchived() {
        int res = JOptionPane.showConfirmDialog(LorreNix.getFrame(), Tr.PURGE_ARCHIVED_TEXT, Tr.PURGE_ARCHIVED_TITLE, JOptionPane.YES_NO_OPTION);
        if (res != JOptionPane.YES_OPTION) {
            return;
        }
        long result = tgtService.purgeArchived();
        JOptionPane.showMessageDialog(LorreNix.getFrame(), Tr.PURGE_RESULT+result);
        fireAllChanged();
    }

    /**
     * For the task panel it only moves focus to the input field; contexts and projects are created
     * directly with default labels.
     */
    public void addToFocused() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons) {
                    LorreNix.getUIService().requestInputFocus();
                } else if (p instanceof ContextPanelWithButtons) {
                    addContext();
                } else if (p instanceof ProjectPanelWithButtons) {
                    addProject();
                }
                break;
            }
        }
    }

    /**
     * Same dispatch again, to the rename methods.
     */
    public void renameFocused() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons) {
                    renameTask();
                } else if (p instanceof ContextPanelWithButtons) {
                    renameTaskContext();
                } else if (p instanceof ProjectPanelWithButtons) {
                    renameProject();
                }
                break;
            }
        }
    }

    /**
     * Starts inline editing only when exactly one project is selected; with none or several, only
     * STOP_EDITING is sent.
     */
    public void renameProject() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<Task> selectedProjects = getSelectedProjects();
        int size = selectedProjects.size();
        if (size == 1) {
            Iterator<Task> iterator = selectedProjects.iterator();
            if (iterator.hasNext()) {
                Task task = iterator.next();
                sendEvent(TGTEventListener.EDIT, task);
            }
        }
    }

    /**
     * Same rule as renameProject, for contexts.
     */
    public void renameTaskContext() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<TaskContext> selectedContexts = getSelectedContexts();
        int size = selectedContexts.size();
        if (size == 1) {
            Iterator<TaskContext> iterator = selectedContexts.iterator();
            if (iterator.hasNext()) {
                TaskContext context = iterator.next();
                sendEvent(TGTEventListener.EDIT, context);
            }
        }
    }

    /**
     * Same rule as renameProject, for tasks.
     */
    public void renameTask() {
        sendEvent(TGTEventListener.STOP_EDITING);
        Set<Task> selectedTasks = getSelectedTasks();
        int size = selectedTasks.size();
        if (size == 1) {
            Iterator<Task> iterator = selectedTasks.iterator();
            if (iterator.hasNext()) {
                Task task = iterator.next();
                sendEvent(TGTEventListener.EDIT, task);
            }
        }
    }

    /**
     * Unlike the other focus helpers, this loop does not stop at a focused panel of another kind;
     * it goes on to later focused panels and returns null if none matches.
     */
    public Set<? extends Identifiable> getFocusedSelected() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons) {
                    return getSelectedTasks();
                } else if (p instanceof ContextPanelWithButtons) {
                    return getSelectedContexts();
                } else if (p instanceof ProjectPanelWithButtons) {
                    return getSelectedProjects();
                }
            }
        }
        return null;
    }

    /**
     * Asks the focused panel for its next panel and gives that panel the keyboard focus; with no
     * focused panel nothing happens.
     */
    public void requestNextFocus() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                ((FocusablePanel) p).getNext().requestKeyboardFocus();
                break;
            }
        }
    }

    public void requestPreviousFocus() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                ((FocusablePanel) p).getPrevious().requestKeyboardFocus();
                break;
            }
        }
    }

    public void requestProjectPanelFocused() {
        getMainPanel(ProjectPanelWithButtons.class).requestKeyboardFocus();
    }

    /**
     * Does nothing when no task panel is registered, which setUser relies on during start-up.
     */
    public void requestTaskPanelFocused() {
        FocusablePanel taskPanel = getMainPanel(TaskPanelWithButtons.class);
        if (taskPanel != null) {
            taskPanel.requestKeyboardFocus();
        }
    }

    /**
     * Tries to show the task, widening the filters step by step and retrying after each one: the
     * current view, then its timing, then its parent project revealed, then an empty context
     * selection, then Horizon.ALL. It stops at the first success, and a project is revealed in the
     * project panel instead.
     */
    public void selectRevealAndFocusTask(Task task) {
        FocusablePanel taskPanel = getMainPanel(TaskPanelWithButtons.class);
        if (taskPanel != null) {
            if (!task.isSimple()) {
                ((ProjectPanelWithButtons) getMainPanel(ProjectPanelWithButtons.class)).revealProject(task, true);
                return;
            }
            if  (((TaskPanelWithButtons) taskPanel).selectRevealAndFocusTask(task)) {
                return;
            }
            // The task's own timing is selected only when the current selection does not already
            // contain it, which avoids a needless redraw.
            TaskTiming taskTiming = TaskTiming.getCategory(task.getTiming());
            if (!getSelectedTimings().contains(taskTiming)) {
                HashSet<TaskTiming> set = new HashSet<TaskTiming>();
                set.add(taskTiming);
                setSelectedTimings(set);
            }
            if  (((TaskPanelWithButtons) taskPanel).selectRevealAndFocusTask(task)) {
                return;
            }
            ((ProjectPanelWithButtons) getMainPanel(ProjectPanelWithButtons.class)).revealProject(task.getParent(), true);
            if  (((TaskPanelWithButtons) taskPanel).selectRevealAndFocusTask(task)) {
                return;
            }
            // Replaces the context selection with an empty set before the next try.
            setSelectedContexts(new HashSet<TaskContext>());
            if  (((TaskPanelWithButtons) taskPanel).selectRevealAndFocusTask(task)) {
                return;
            }
            setHorizon(Horizon.ALL);
            if  (((TaskPanelWithButtons) taskPanel).selectRevealAndFocusTask(task)) {
                return;
            }
        }
    }

    public void requestTaskInfoPanelFocused() {
        getMainPanel(TaskInfoPanel.class).requestKeyboardFocus();
    }

    public void requestContextPanelFocused() {
        getMainPanel(ContextPanelWithButtons.class).requestKeyboardFocus();
    }

    /**
     * Returns the first registered listener that is of the given class or a subclass of it, or
     * null when there is none.
     */
    public FocusablePanel getMainPanel(Class<? extends FocusablePanel> clazz) {
        for (TGTEventListener listener : listeners) {
            if (clazz.isAssignableFrom(listener.getClass())) {
                return (FocusablePanel) listener;
            }
        }
        return null;
    }

    /**
     * Only stores the language on the client record. The message tells the user about the change;
     * it is shown later on the event dispatch thread, so the caller is not blocked.
     */
    public void setClientLocale(Locale locale) {
        Client client = tgtService.getClient();
        client.setLocale(locale.getLanguage());
        tgtService.saveClient(client);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(LorreNix.getFrame(), Tr.LANGUAGE_CHANGE_MESSAGE, Tr.LANGUAGE_CHANGE_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * Copies the focused panel's selection to the clipboard as formatted text, sorted as its panel
     * orders it: tasks for the selected timings, projects by TASK_PRIORITIZED, contexts by their
     * natural order.
     */
    public void copyFocusedItem() {
        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons) {
                    Set<Task> selectedTasks = getSelectedTasks();
                    if (selectedTasks != null) {
                        List<Task> tasks = new ArrayList<Task>(selectedTasks);
                        TaskComparator.sort(tasks, state.getSelectedTimings());
                        CopyUtil.setClipboardContents(new StringSelection(new IdentifiableExporter().toFormattedString(tasks)));
                    }
                } else if (p instanceof ProjectPanelWithButtons) {
                    Set<Task> selectedProjects = getSelectedProjects();
                    if (selectedProjects != null) {
                        List<Task> projects = new ArrayList<Task>(selectedProjects);
                        Collections.sort(projects, TaskComparator.TASK_PRIORITIZED);
                        CopyUtil.setClipboardContents(new StringSelection(new IdentifiableExporter().toFormattedString(projects)));
                    }
                } else if (p instanceof ContextPanelWithButtons) {
                    Set<TaskContext> selectedContexts = getSelectedContexts();
                    if (selectedContexts != null) {
                        List<TaskContext> contexts = new ArrayList<TaskContext>(selectedContexts);
                        Collections.sort(contexts);
                        CopyUtil.setClipboardContents(new StringSelection(new IdentifiableExporter().toFormattedString(contexts)));
                    }
                }
                break;
            }
        }
    }

    /**
     * Turns each non-empty line of the clipboard into a task, project or context, depending on the
     * focused panel. A clipboard that cannot be read, or that holds only whitespace, does nothing.
     */
    public void pasteToFocused() {
        String content;
        try {
            content = CopyUtil.getClipboardContents();
        } catch (Exception e) {
            log.fatal(e, e);
            content = null;
        }
        if (content == null || content.trim().length() == 0) {
            return;
        }
        sendEvent(TGTEventListener.STOP_EDITING);
        content = content.trim();
        // Line endings are normalized before the split. For example "a\r\n\r\n b" becomes the
        // items "a", "" and "b"; the empty item is skipped later, so two items are created.
        content = content.replaceAll("\r\n", "\n");
        content = content.replaceAll("\r", "\n");
        String[] items = content.split("\n");

        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            while (item.startsWith(" ") || item.startsWith("\t")) {
                item = item.substring(1);
            }
            while (item.endsWith(" ") || item.endsWith("\t")) {
                item = item.substring(0, item.length() - 1);
            }
            items[i] = item;
        }

        for (TGTEventListener p : listeners) {
            if (p instanceof FocusablePanel && ((FocusablePanel) p).isFocused()) {
                if (p instanceof TaskPanelWithButtons || p instanceof ProjectPanelWithButtons) {
                    boolean simple = p instanceof TaskPanelWithButtons;
                    // The parent is the first selected project by TASK_PRIORITIZED order, or
                    // whatever state.getProject(null) returns when nothing is selected.
                    Set<Task> selectedProjects = getSelectedProjects();
                    Task parent;
                    if (selectedProjects != null && !selectedProjects.isEmpty()) {
                        List<Task> projects = new ArrayList<Task>(selectedProjects);
                        Collections.sort(projects, TaskComparator.TASK_PRIORITIZED);
                        parent = projects.get(0);
                    } else {
                        parent = getProject(null);
                    }
                    // The timing is the first selected timing in natural order (through a
                    // TreeSet), or INBOX.
                    TaskTiming timing = TaskTiming.INBOX;
                    Set<TaskTiming> timings = getSelectedTimings();
                    if (timings != null && !timings.isEmpty()) {
                        timing = new TreeSet<TaskTiming>(timings).iterator().next();
                    }
                    for (String item : items) {
                        if (item.length() == 0) {
                            continue;
                        }
                        // Pasted projects are created like tasks and then marked non-simple; both
                        // kinds get the timing chosen above and are saved again.
                        Task task = tgtService.createTask(item, parent);
                        if (!simple) {
                            task.setSimple(simple);
                        }
                        task.setTiming(timing.getId());
                        tgtService.save(task);
                        refreshReferents(task);
                    }
                    // Tasks affect counters and the task list, so more caches are invalidated than
                    // for pasted projects.
                    if (simple) {
                        state.invalidateProjects();
                        state.invalidateAllCounters();
                        state.invalidateTasks();
                        sendEvent(TGTEventListener.TASK_NUMBER_CHANGED);
                    } else {
                        state.invalidateProjects();
                        sendEvent(TGTEventListener.PROJECT_NUMBER_CHANGED);
                    }
                } else if (p instanceof ContextPanelWithButtons) {
                    // Pasted contexts are created one per line, with no check against existing
                    // labels here.
                    for (String item : items) {
                        if (item.length() == 0) {
                            continue;
                        }
                        tgtService.createContext(item);
                    }
                    state.invalidateContexts();
                    sendEvent(TGTEventListener.CONTEXT_NUMBER_CHANGED);
                }
                break;
            }
        }
    }

    /**
     * UIState reports whether the horizon changed; only then are the task caches invalidated and
     * listeners told.
     */
    public void setHorizon(Horizon horizon) {
        boolean fireChange = state.setHorizon(horizon);

        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            // TODO maybe new event is required
            state.invalidateTasks();
            sendEvent(TGTEventListener.TIMING_SELECTED);
        }
    }

    public Horizon getHorizon() {
        return state.getHorizon();
    }

    /**
     * The event is sent only when the tracking state actually changes, so repeated starts or stops
     * send nothing.
     */
    public void startTimeTracking() {
        boolean fireChange = state.setTracking(true);
        if (fireChange) {
            sendEvent(TGTEventListener.TIME_TRACKING_STARTED);
        }
    }

    public void stopTimeTracking() {
        boolean fireChange = state.setTracking(false);
        if (fireChange) {
            sendEvent(TGTEventListener.TIME_TRACKING_STOPPED);
        }
    }

    public Task getLastTrackedTask() throws NotFoundException {
        return tgtService.getLastTaskTracked();
    }

    /**
     * Passes the status as payload under the raw code 524288, one of the codes that sendEvent
     * leaves out of the sync push.
     */
    public void fireSubscriptionStatusChanged(SubscriptionStatus status) {
        sendEvent(524288, status);
    }

    public void fireNewVersionMessage(String version, String changeset) {
        sendEvent(TGTEventListener.NEW_VERSION_AVAILABLE, new VersionInfo(version, changeset));
    }

    /**
     * Ignored until setSearchPanel has been called.
     */
    public void requestSearchFocus() {
        if (searchPanel == null) {
            return;
        }
        searchPanel.focus();
    }

    public void setSearchPanel(SearchPanel panel) {
        this.searchPanel = panel;
    }

    /**
     * Redraws only when the local sync queue reports that a transaction was undone.
     */
    public void undo() {
        if (ServiceLocator.findService(SyncEngine.class).getLocalQueue().undoLastTransaction()) {
            fireAllChanged();
        }
    }

    /**
     * The instanceof test also covers the case where no task panel is registered, since
     * getMainPanel then returns null.
     */
    public void requestInputFocus() {
        FocusablePanel panel = getMainPanel(TaskPanelWithButtons.class);
        if (panel instanceof TaskPanelWithButtons) {
            TaskPanelWithButtons taskPanel = (TaskPanelWithButtons) panel;
            taskPanel.requestInputFocus();
        }
    }

    public void requestTaskInfoPanelFocus() {
        FocusablePanel panel = getMainPanel(TaskInfoPanel.class);
        if (panel instanceof TaskInfoPanel) {
            panel.requestKeyboardFocus();
        }
    }

    /**
     * A change of this setting triggers a full redraw; an unchanged value does nothing.
     */
    public void setRevealTaskProject(boolean selected) {
        boolean fireChange = state.setRevealTaskProject(selected);

        if (fireChange) {
            sendEvent(TGTEventListener.STOP_EDITING);
            fireAllChanged();
        }
    }

    public Client getClient() {
        return tgtService.getClient();
    }

    /**
     * Merges the given properties into the user's local properties and saves them without syncing.
     * It returns true only if the serialized text changed, so putting values equal to the stored
     * ones gives false.
     */
    public boolean updateUserPreferences(Properties properties) throws IOException {
        User user = getUser();
        PropertiesResolver resolver = new PropertiesResolver(user.getLocalProperties());
        String oldProperties = resolver.propertiesToString();
        resolver.getProperties().putAll(properties);
        user.setLocalProperties(resolver.propertiesToString());

        tgtService.saveNoSync(user);

        return !ObjectUtil.equals(oldProperties, resolver.propertiesToString());
    }

    /**
     * Stores the language on the client record and merges the other properties into its local
     * properties. It then reloads network settings and reapplies the time zone, and returns true
     * if either the time zone or the language changed.
     */
    public boolean updateClientPreferences(Properties properties) throws IOException {
        Client client = getClient();

        // Set language, if it was changed
            String lang = (String)properties.get(UIConf.TGT_LANG_PROP_KEY);
            boolean localeChanged = false;


            // The language key is taken out of the map after use, so it is kept as the client
            // locale and not copied into the local properties.
            if (lang != null) {
                String oldLocale = client.getLocale();
                Locale locale = new Locale(lang);
                client.setLocale(locale.getLanguage());
                properties.remove(UIConf.TGT_LANG_PROP_KEY);
                localeChanged = !ObjectUtil.equals(oldLocale, client.getLocale());
            }

        PropertiesResolver resolver = new PropertiesResolver(client.getLocalProperties());
        resolver.propertiesToString();
        resolver.getProperties().putAll(properties);
        client.setLocalProperties(resolver.propertiesToString());

        tgtService.saveClient(client);

        // Called after the save, so the reload reads the merged properties.
        Configuration.getInstance().reloadNetworkSettings();

        // initTimeZoneSettings is called first, so the time zone is applied even when the language
        // change alone would already give true.
        return this.initTimeZoneSettings() || localeChanged;
    }

    public List<ConnectionInfo> getConnectionInfos() {
        return tgtService.getConnectionInfos();
    }

    public List<ConnectionProperty> getConnectionProperties(ConnectionInfo connectionInfo) {
        return tgtService.getConnectionProperties(connectionInfo);
    }

    /**
     * Updates the calendar connection whose stored identifier matches the given one, or creates a
     * new connection. A missing or empty identifier always creates one. Either way the sync engine
     * reloads its connectors afterwards.
     */
    public void createOrUpdateConnector(Properties connectorProps) {
        String identifier = connectorProps.getProperty("identifier");
        ConnectionInfo googleInfo = null;

        if ((identifier != null) && (!identifier.equals(""))) {
            // try to find and reuse existing connection info
            googleInfo = getGoogleConnectionInfo(identifier);
        }

        if (googleInfo == null) {
            createConnector(connectorProps);
        } else {
            handleFoundConnection(connectorProps, googleInfo);
        }

        ServiceLocator.findService(SyncEngine.class).reloadConnectors();
    }

    /**
     * Returns the first stored connection that matches both type and identifier, or null when none
     * does.
     */
    private ConnectionInfo getGoogleConnectionInfo(String identifier) {
        List<ConnectionInfo> connectionInfos = tgtService.getConnectionInfos();
        for (ConnectionInfo info : connectionInfos) {
            if (isSoughtGoogleConnectionInfo(identifier, info)) {
                return info;
            }
        }

        return null;
    }

    /**
     * A connection matches only if its stored "type" equals the simple name of
     * GoogleCalendarConnector and its stored "identifier" equals the one sought.
     */
    private boolean isSoughtGoogleConnectionInfo(String identifier, ConnectionInfo info) {
        Properties properties = toProperties(tgtService.getConnectionProperties(info));

        if (!isGoogleCalendar(properties)) {
            return false;
        }

        String propertyIdentifier = properties.getProperty("identifier");

        return identifier.equals(propertyIdentifier);
    }

    /**
     * Builds one ConnectionProperty per key of the given properties, linked to a new
     * ConnectionInfo, and stores them together.
     */
    private void createConnector(Properties connectorProps) {
        ConnectionInfo googleInfo = new ConnectionInfo();
        List<ConnectionProperty> props = new ArrayList<ConnectionProperty>();
        for (Iterator<Object> iterator = connectorProps.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            ConnectionProperty prop = new ConnectionProperty();
            prop.setConnectionInfo(googleInfo);
            prop.setKey(key);

            // The identifier is not copied from the input; it is generated from the "username"
            // property, so it follows the account name.
            if ("identifier".equals(key)) {
                String id = GoogleCalendarConnector.generateUniqueId(connectorProps.getProperty("username"));
                prop.setValue(id);
            } else {
                prop.setValue(connectorProps.getProperty(key));
            }

            props.add(prop);
        }

        tgtService.setConnection(googleInfo, props);
    }

    /**
     * Either updates the stored properties in place or, if the account changed, deletes the
     * connection with its properties and creates it again.
     */
    private void handleFoundConnection(Properties properties, ConnectionInfo googleInfo) {
        List<ConnectionProperty> connectionProperties = new ArrayList<ConnectionProperty>();
        List<ConnectionProperty> existingProperties = tgtService.getConnectionProperties(googleInfo);

        Iterator<ConnectionProperty> iterator = existingProperties.iterator();
        boolean recreate = false;

        String username = properties.getProperty("username");

        while (iterator.hasNext()) {
            ConnectionProperty prop = iterator.next();
            // Each stored key takes the value of the same key in the new properties. Only keys
            // already stored are updated on this path; new keys are not added.
            String val = properties.getProperty(prop.getKey());

            // if identifier or username changed, delete and then recreate
            if (prop.getKey().equals("identifier")) {
                // The stored identifier is compared with one generated from the new username; a
                // mismatch means another account, so the connection is rebuilt.
                String newlyGeneratedUID = GoogleCalendarConnector.generateUniqueId(username);
                if (!val.equals(newlyGeneratedUID)) {
                    recreate = true;
                    break;
                }
            }

            if ((prop.getKey().equals("username")) && (!val.equals(username))) {
                recreate = true;
                break;
            }

            // Values are applied only after both checks have passed for this key.
            prop.setValue(val);
            connectionProperties.add(prop);
        }

        // Every stored property is deleted before its ConnectionInfo, and createConnector then
        // builds the connection again from the new properties.
        if (recreate) {
            for (ConnectionProperty connectionProperty : existingProperties) {
                tgtService.delete(connectionProperty, false);
            }

            tgtService.delete(googleInfo, false);
            createConnector(properties);
        } else {
            tgtService.setConnection(googleInfo, connectionProperties);
        }

    }

    private boolean isGoogleCalendar(Properties properties) {
        String value = properties.getProperty("type");

        return GoogleCalendarConnector.class.getSimpleName().equals(value);
    }

    /**
     * A key that appears twice in the list ends up with the value of its last occurrence.
     */
    private final Properties toProperties(List<ConnectionProperty> props) {
        Properties result = new Properties();
        for (ConnectionProperty prop : props) {
            result.setProperty(prop.getKey(), prop.getValue());
        }
        return result;
    }

    /**
     * Stores the last username and the password, encrypted with jasypt's
     * StandardPBEStringEncryptor as hexadecimal text, on the client record.
     */
    public void setClientCredentials(String username, String password) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setStringOutputType("hexadecimal");
        encryptor.setPassword("PLACEHOLDER_CLIENT_PASSWORD_KEY");
        String encryptedPassword = encryptor.encrypt(password);
        Client client = tgtService.getClient();
        client.setLastUsername(username);
        client.setLastPassword(encryptedPassword);
        tgtService.saveClient(client);
    }

    /**
     * Searches for tasks and projects whose name is like the given label.
     *
     * @param label
     * @return List<Task>
     */
    public List<Task> searchTasksAndProjects(String label) {
        return tgtService.getTasksAndProjectsByLikeName(label, isShowDeleted());
    }

    /**
     * Parses the client's local properties text again on every call. A parse failure is rethrown
     * unchecked, and a missing key gives null.
     */
    public String getClientProperty(String key) {
        Client client = getClient();
        String localProps = client.getLocalProperties();
        PropertiesResolver resolver;
        try {
            resolver = new PropertiesResolver(localProps);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return resolver.getProperties().getProperty(key);
    }

    /**
     * Applies time zone settings based on client.
     * Returns "true" if TimeZone has been changed.
     *
     *
     * @return boolean
     */
    public boolean initTimeZoneSettings() {

        // The ID is taken before any change, so the result can report whether the default time
        // zone actually moved.
        String oldTz = TimeZone.getDefault().getID();
        String prop = LorreNix.getUIService().getClientProperty(UIConf.TGT_TIMEZONE_PROP_KEY);

        String newTz;
        // A missing, empty or "default" setting clears the JVM default, so the next
        // TimeZone.getDefault() reads the system zone again.
        if (prop == null || prop.length() <= 0 || prop.equalsIgnoreCase("default")) {
            // default (OS) - set timezone explicitly which inits a reread
            TimeZone.setDefault(null);
            log.info("Setting LorreNix TimeZone to OS Default: " + TimeZone.getDefault());
            newTz = TimeZone.getDefault().getID();
        } else {
            // TimeZone.getTimeZone returns GMT for an ID it does not know, so a mistyped setting
            // applies GMT. The user.timezone property is set to match.
            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(prop);
            log.info("Setting LorreNix TimeZone to " + tz);
            java.util.TimeZone.setDefault(tz);
            newTz = tz.getID();
            System.setProperty("user.timezone", newTz);
        }

        // IDs are compared as text; for example "Europe/Berlin" before and after gives false.
        if (oldTz == newTz || (oldTz != null && newTz != null && oldTz.equals(newTz))) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns true, if the client is working offline;
     *
     * @return boolean
     */
    public boolean isWorkOffline() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
        // property means online.
        return Boolean.parseBoolean(LorreNix.getUIService().getClientProperty(UIConf.TGT_OFFLINE_PROP_KEY));
    }

    /**
     * Keeps a single root project. When several parentless tasks exist, one is chosen as root and
     * each other one is either deleted, if empty, or moved under the chosen root.
     */
    public void rebindOrphanEntities() {
        // Assigned directly, not through Math.max as in sendEvent, so sync is held off for 10 s
        // from now while the repair runs.
        nextAllowedSync = System.currentTimeMillis() + 10000;

        List<Task> orphans = tgtService.getRootTasks();
        if (orphans.isEmpty()) {
            log.warn("WTF? No root found, that is strange!");
        }

        if (orphans.size() == 1) {
            log.info("Found exactly one root - ok!");
        }

        if (orphans.size() <= 1) {
            return;
        }

        // Scores favour the id "1", then the label "Life", then an earlier list position. For
        // example, three roots with index 0 plain (999), index 1 with id "1" (10998) and index 2
        // labelled "Life" (1997) make index 1 the root.
        int scores[] = new int[orphans.size()];
        for (int i = 0; i < orphans.size(); i++) {
            Task orphan = orphans.get(i);
            scores[i] = (999 - i);
            if ("1".equals(orphan.getId())) {
                scores[i] += 10000;
            }
            if ("Life".equals(orphan.getLabel())) {
                scores[i] += 1000;
            }
        }

        // The strict comparison keeps the earliest index on a tie.
        int max = 0;
        int maxIndex = 0;
        for (int i = 0; i < scores.length; i++) {
            if (max < scores[i]) {
                max = scores[i];
                maxIndex = i;
            }
        }

        Task root = orphans.get(maxIndex);

        log.info("Found potential root to bind others to: " + root);

        // The chosen root is matched by identity and skipped.
        for (Task orphan : orphans) {
            if (orphan == root) {
                continue;
            }

            String label = orphan.getLabel();
            String desc = orphan.getDescription();

            // The text "null" counts as empty, the same as null or blank.
            boolean noDesc = desc == null || desc.trim().isEmpty() || "null".equals(desc);
            boolean noLabel = label == null || label.trim().isEmpty() || "null".equals(label);
            boolean noDeps = orphan.isSimple() || orphan.getChildren().isEmpty();

            // Only an orphan with no label, no description and no children is deleted. Any other
            // orphan keeps its content, moves under the root and, if unlabelled, gets a default
            // task or project label with the next suffix.
            if (noLabel && noDesc && noDeps) {
                log.warn("Deleting empty orphan: " + orphan);
                tgtService.deleteTask(orphan);
            } else {
                log.warn("Binding orphan to root: " + orphan);
                orphan.setParent(root);
                if (noLabel) {
                    if (orphan.isSimple()) {
                        orphan.setLabel(Tr.TASK_DEFAULT_LABEL + " " + (taskSuffix++));
                    } else {
                        orphan.setLabel(Tr.PROJECT_DEFAULT_LABEL + " " + (projectSuffix++));
                    }
                }
                tgtService.save(orphan);
            }
        }
    }

    /**
     * Use this method, if you need a timestamp for anything related to LorreNix
     * It bases on a thread which continuously updates the timestamp.
     * NOTE: The timestamps will not be 100% accurate.
     */
    public static long whatTimeIsIt() {
        // Returns the value kept by the clock thread instead of reading the system clock, so it
        // can be up to about 5 s old.
        return currentTime;
    }

    /**
     * This is supposed to be used only internally!
     */
    boolean fetchPendingCounters() {
        // Delegates to UIState; package-private.
        return state.fetchPendingCounters();
    }

    /* Counters are calculated */
    public void fireCountersCalculated() {
        // Runs each listener on the calling thread, one after another.
        Iterator<Runnable> it = this.counterListeners.iterator();
        while (it.hasNext()) {
            Runnable run = it.next();
            run.run();
        }
    }

    public void addCounterListener(Runnable runnable) {
        this.counterListeners.add(runnable);
    }

    public CounterUpdateService getCounterUpdateService() {
        return counterUpdate;
    }

    /**
     * Applies the autostart preference to the registry, defaulting to true on Windows
     */
    public void reloadAutoStartSettings() {
        // reset autostart reg entry
        String prop = LorreNix.getUIService().getClientProperty(UIConf.TGT_AUTOSTART);

        // Three cases: "true" on a platform where LorreNix.isWin() is true enables autostart; a
        // missing or empty setting on such a platform stores "true" and enables it; any other
        // non-null value disables it. "true" on other platforms falls through every branch and
        // does nothing.
        if(prop != null && prop.equalsIgnoreCase("true") && LorreNix.isWin()) {
            log.info("Autostart is enabled and Windows detected. Setting registry.");
            WinRegistry.enableAutostart();
        } else if((prop == null || prop.length() == 0) && LorreNix.isWin()) {
            // Going through updateClientPreferences also reloads network settings and reapplies
            // the time zone as a side effect.
            log.info("Autostart is not configured in preferences and Windows detected. Defaulting to 'true' and setting in registry.");
            Properties props = new Properties();
            props.put(UIConf.TGT_AUTOSTART, Boolean.TRUE.toString());
            try {
                LorreNix.getUIService().updateClientPreferences(props);
            } catch (IOException e1) {
                log.error("Failed to set autostart option!", e1);
            }
            WinRegistry.enableAutostart();
        } else if(prop != null && !prop.equalsIgnoreCase("true")) {
            log.info("Autostart is DISABLED in preferences and Windows detected. Ensurig autostart is removed from registry.");
            WinRegistry.disableAutostart();
        }

    }

    /**
     * Updates the progress timer
     * @param taskId
     * @param diffsec
     */
    public void increaseTaskTimer(String taskId, long diffsec) {
        // Adds diffsec to the task's tracked time, starting from diffsec when none is stored yet;
        // for example 120 plus 30 gives 150.
        sendEvent(TGTEventListener.STOP_EDITING);
        Task t = tgtService.getTask(taskId);
        if(t != null) {

            Long trackedTime = null;
            if(t.getTrackedTime() != null) {
                trackedTime = t.getTrackedTime() + diffsec;
            } else {
                trackedTime = new Long(diffsec);
            }

            t.setTrackedTime(trackedTime);

            // The cached task list may hold other instances of the same task, so every cached
            // entry with the same id gets the new total too.
            Iterator<Task> it = state.getTasks().iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if(task.id.equals(t.id)) {
                    task.setTrackedTime(trackedTime);
                }
            }
        }
        tgtService.save(t);
        sendEvent(TGTEventListener.TASK_CHANGED);
    }

    /**
     * Plain setter; nothing else in this class reads the flag.
     */
    public void setOnlineNonProUser(boolean onlineNonProUser) {
        this.onlineNonProUser = onlineNonProUser;
    }

    public boolean isOnlineNonProUser() {
        return onlineNonProUser;
    }

}
