/*
 * Stores imported entries as tasks through LorreNixService. The constructor takes a snapshot of
 * all existing tasks and contexts and caches their labels. importRTM then walks the entries,
 * creates any missing project and context by label, and links each new task to them. The label
 * caches and the object sets must stay in step, because the caches decide what to create and the
 * sets are searched for linking.
 */
package com.lorrenix.client.swing.rtm;

import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes parsed content into the LorreNix service. It creates missing projects and contexts and
 * skips any entry whose task name already exists.
 */
public class RTMDatabase {

    private static final Log log = LogFactory.getLog(RTMDatabase.class);

    private Set<RTMContent> contentSet;
    /**
     * Label caches filled in the constructor and extended by makeContents; they decide whether a
     * project or context still has to be created.
     */
    private Set<String> contexts, projects;

    /**
     * Tasks created during this import; entries skipped as duplicates are not added.
     */
    private Set<Task> taskSet;
    private Set<Task> projectSet;
    private Set<TaskContext> contextSet;

    private LorreNixService service;

    /**
     * Loads every existing task as a candidate project, plus all contexts, and caches their labels
     * so makeContents can tell by label what exists. Needs a LorreNixService registered with
     * ServiceLocator.
     */
    public RTMDatabase(Set<RTMContent> pContentSet){
        contentSet = pContentSet;
        contexts = new HashSet<String>();
        projects = new HashSet<String>();

        setTaskSet( new HashSet<Task>());
        setProjectSet(new HashSet<Task>());

        setContextSet(new HashSet<TaskContext>());
        service = ServiceLocator.findService(LorreNixService.class);
        service.getRootProject();
        getProjectSet().addAll(service.getAllTasks());
        getContextSet().addAll(service.getAllContexts());

        Iterator<Task> pi = getProjectSet().iterator();
        while(pi.hasNext()){
            Task taskProject = pi.next();
            projects.add(taskProject.getLabel());
        }
        Iterator<TaskContext> ci = getContextSet().iterator();
        while(ci.hasNext()){
            TaskContext taskContext = ci.next();
            contexts.add(taskContext.getLabel());
        }

    }
    public void importRTM(){
        saveTask();

    }

    /**
     * Entries come from a HashSet, so they are processed in no fixed order. An entry is skipped
     * when getTasksByName returns a non-empty list. Otherwise the task is created with no parent
     * and then attached to its project.
     */
    private void saveTask() {
        for(RTMContent c: contentSet){
            List<Task> tasks = service.getTasksByName(c.getTask());
            if(tasks== null || tasks.size() <= 0 ){
                Task myTask = service.createTask(c.getTask(),null);
                // Must run before the loops below, so that a project or context created for this
                // entry is already in projectSet or contextSet and gets linked.
                makeContents(c);
                for(Task p: getProjectSet()){
                    String projectLabel = p.getLabel();
                    String entryProject = c.getProject();
                    // Every task whose label equals the entry's list name becomes a parent, so two
                    // tasks with that label both receive the child.
                    if(projectLabel.equals(entryProject)){
                        service.addChild(p, myTask);
                    }
                }
                for(TaskContext ctx: getContextSet()){
                    for(String s:c.getContext()){
                        if(s.equals(ctx.getLabel())){
                            service.addContext(myTask, ctx);
                        }
                    }

                }
                Iterator<TaskTiming> titer = (TaskTiming.CATEGORIES).iterator();
                while(titer.hasNext()){
                    TaskTiming taskTiming = titer.next();
                    // A TaskTiming category whose label equals the list name, ignoring case, sets
                    // the timing id; the loop does not break, so the last match wins.
                    if(taskTiming.getLabel().equalsIgnoreCase(c.getProject())){
                        myTask.setTiming(taskTiming.getId());
                    }
                }
                myTask.setDueDate(c.getDue());
                myTask.setImportant(c.isImportant());
                myTask.setUrgent(c.isUrgent());
                myTask.setDescription(c.getDescription());
                service.save(myTask);
                log.debug(myTask);
                getTaskSet().add(myTask);
            }
        }
    }

    private void makeContents(RTMContent c){
        String project = c.getProject();

        // A missing project is created under the root project and recorded in both the set and the
        // cache, so later entries with the same list name reuse it.
        if(!projects.contains(project))  {
            Task myProject = service.createTask(project,service.getRootProject());

            getProjectSet().add(myProject);

            projects.add(project);
        }
        for(String cxt:c.getContext()){
            if(!contexts.contains(cxt)){
                TaskContext myContext = service.createContext(cxt);
                getContextSet().add(myContext);
                contexts.add(cxt);
            }
        }


    }
    public void setTaskSet(Set<Task> taskSet) {
        this.taskSet = taskSet;
    }

    public Set<Task> getTaskSet() {
        return taskSet;
    }

    public void setProjectSet(Set<Task> projectSet) {
        this.projectSet = projectSet;
    }

    public Set<Task> getProjectSet() {
        return projectSet;
    }

    public void setContextSet(Set<TaskContext> contextSet) {
        this.contextSet = contextSet;
    }

    public Set<TaskContext> getContextSet() {
        return contextSet;
    }
}
