/*
 * Persistent context tag that tasks link to, with an archived flag and a lazily loaded, cached set
 * of its tasks. Static blocks set up two shared constants, ANY_CONTEXT and NO_CONTEXT, with fixed
 * ids built from the simple class name and labels written as HTML entities.
 */
package com.lorrenix.core.domain;

import com.lorrenix.core.db.BackupOmit;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;

@Entity
@Cache (usage = CacheConcurrencyStrategy.READ_WRITE)
@BatchSize (size = 10)
@Table (appliesTo = "TaskContext", indexes = { //
			@Index (name = "taskcontext_archived", columnNames = "archived"), //
})
public class TaskContext
extends Labeled
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public TaskContextCategory	category;

	public static final TaskContext ANY_CONTEXT = new TaskContext();
	static {
		// The fixed id TaskContext_ALL lets Labeled.equals compare this constant without the throw
		// that a null id would cause.
		ANY_CONTEXT.setId(TaskContext.class.getSimpleName() + "_ALL");
		ANY_CONTEXT.setLabel("&lt;all&gt;");
	}
	public static final TaskContext NO_CONTEXT = new TaskContext();
	static {
		// The fixed id here is TaskContext_NOTAG, set the same way as ANY_CONTEXT.
		NO_CONTEXT.setId(TaskContext.class.getSimpleName() + "_NOTAG");
		NO_CONTEXT.setLabel("&lt;no tag&gt;");
	}

	@BackupOmit
	private Set<Task>			tasks;

	private boolean				archived;

	public void setTasks(Set<Task> tasks) {
		this.tasks = tasks;
	}

	@BackupOmit
	@Transient
	public Set<Task> getTasks() {
		// Loaded once on first access from LorreNixService, like Task.getChildren; cleanCache forces
		// a reload.
		if (tasks == null) {
			synchronized (this) {
				if (tasks == null) {
					// Calls the service's getChildren overload for a context and copies its result
					// into a new set owned by this context.
					tasks = new HashSet<Task>(ServiceLocator.findService(LorreNixService.class).getChildren(this));
				}
			}
		}
		return tasks;
	}

	// Only this context's task set is dropped; unlike Task.cleanCache, nothing else is cleared.
	@Override
	public void cleanCache() {
		tasks = null;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}
}
