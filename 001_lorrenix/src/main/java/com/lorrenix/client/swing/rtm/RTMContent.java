/*
 * Holds the fields of one imported feed entry: RTMImporter fills an instance from a title element
 * and the content element after it, and RTMDatabase reads it to build a task. Equality stays
 * Object identity, so a HashSet of entries keeps two entries with equal fields as separate items.
 */
package com.lorrenix.client.swing.rtm;

import java.util.Date;
import java.util.Set;

class RTMContent {

    private String task;

    private Date due;
    /**
     * Context labels split from the entry's tags; RTMDatabase links a context only when its label
     * matches one of these exactly.
     */
    private Set<String> context;
    /**
     * List name of the entry; RTMDatabase uses it as the parent project label and also to choose a
     * timing category.
     */
    private String project;
    private String description;
    private boolean important;
    private boolean urgent;
    private String repeat;
    private String estimate;

    void setDue(Date pDue) {
        this.due = pDue;
    }

    Date getDue() {
        return this.due;
    }

    void setContext(Set<String> pContext) {
        this.context = pContext;
    }

    Set<String> getContext() {
        return this.context;
    }

    void setProject(String pProject) {
        this.project = pProject;
    }

    String getProject() {
        return this.project;
    }

    void setDescription(String pDescription) {
        this.description = pDescription;
    }

    String getDescription(){
        return this.description;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getTask() {
        return this.task;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public boolean isImportant() {
        return this.important;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isUrgent() {
        return this.urgent;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getEstimate() {
        return this.estimate;
    }

    public void setEstimate(String pEstimate) {
        this.estimate = pEstimate;
    }

    /**
     * Used in debug logging; repeat and estimate are not included.
     */
    public String toString(){
        return
                "Task: " + task + "\t"
                        + "Contexts: " + context + "\t"
                        + "Project: " + project + "\t"
                        +"Date: "+ due + "\t"
                        +"Description: " + description + "\t"
                        +"Imp: " + important +"\t"
                        +"Urg: "+ urgent
                        ;
    }

}
