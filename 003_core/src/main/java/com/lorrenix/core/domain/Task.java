/*
 * Persistent task entity arranged in a tree. Each task points to its parent, loads its children
 * lazily from LorreNixService and caches them, and links to any number of TaskContexts. Timing is
 * stored as a TaskTiming id string; setting it to COMPLETED stamps a completion date, and any
 * other value clears it. isChildOf and getPath walk the parent chain, and
 * TASK_BY_DEPENDENCY_SORTER uses them to put ancestors before descendants.
 */
package com.lorrenix.core.domain;

import com.lorrenix.core.db.BackupOmit;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.AbstractConfiguration;
import com.lorrenix.core.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;

@Entity
@Cache (usage = CacheConcurrencyStrategy.READ_WRITE)
@BatchSize (size = 25)
@Table (appliesTo = "Task", indexes = {
			@Index (name = "task_archived", columnNames = "archived"), //
			@Index (name = "task_timing", columnNames = "timing"), //
			@Index (name = "task_timing_archived", columnNames = {"archived", "timing"}), //
			@Index (name = "task_simple", columnNames = "simple"), //
			@Index (name = "task_simple_archived", columnNames = {"archived", "simple"}), //
})
public class Task
extends Labeled
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private boolean				inprogress;
	private boolean				urgent;
	private boolean				important;
	private String				description			= "";
	private Task				parent;
	@BackupOmit
	private Set<Task>			children;
	private Set<TaskContext>	contexts;
	// New tasks start in INBOX; the column keeps the timing id string, not a TaskTiming object.
	private String				timing				= TaskTiming.INBOX.getId();
	private Date				createdDate;
	private Date				completedDate;
	private Date				deletedDate;

	private Date				startDate;
	private Date				dueDate;
	private Date				lastTrackedDate;
	private Long				trackedTime;
	private boolean				simple				= true;
	private boolean				archived;

	public Task() {
		super();
	}

	public Task(String taskName) {
		super(null, taskName);
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public boolean isImportant() {
		return important;
	}

	public void setInprogress(boolean inprogress) {
		this.inprogress = inprogress;
	}

	public boolean isInprogress() {
		return inprogress;
	}

	// Declares the column length as Integer.MAX_VALUE instead of the JPA default of 255.
	@Column (length = Integer.MAX_VALUE)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setParent(Task parent) {
		this.parent = parent;
	}

	// The parent is loaded eagerly and saved or merged together with the child; isChildOf, getPath
	// and toString all follow this link.
	@ManyToOne (cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
	@Cascade (org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	public Task getParent() {
		return parent;
	}

	@BackupOmit
	@Transient
	public Set<Task> getChildren() {
		// Loaded once on first access from LorreNixService into a new HashSet; cleanCache forces a
		// reload.
		if (children == null) {
			synchronized (this) {
				if (children == null) {
					children = new HashSet<Task>(ServiceLocator.findService(LorreNixService.class).getChildren(this));
				}
			}
		}
		return children;
	}

	public void setChildren(Set<Task> children) {
		this.children = children;
	}

	// Clears the cached children of this task and, through the recursive call, of every ancestor,
	// so the next getChildren anywhere up the chain reloads from the service.
	@Override
	public void cleanCache() {
		children = null;
		if (parent != null) {
			parent.cleanCache();
		}
	}

	public boolean isSimple() {
		return simple;
	}

	public void setSimple(boolean simple) {
		this.simple = simple;
	}

	public void setContexts(Set<TaskContext> contexts) {
		this.contexts = contexts;
	}

	@ManyToMany (cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
	@Cascade (org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	public Set<TaskContext> getContexts() {
		return contexts;
	}

	// COMPLETED keeps an existing completion date and otherwise stamps the current time from
	// DateUtil, so marking a task completed again does not move its date. Any other timing, null
	// included, clears completedDate.
	public void setTiming(String timing) {
		this.timing = timing;
		if (TaskTiming.COMPLETED.getId().equals(timing)) {
			if (getCompletedDate() == null) {
				setCompletedDate(new DateUtil().getCalendar().getTime());
			}
		} else {
			setCompletedDate(null);
		}
	}

	public String getTiming() {
		return timing;
	}

	// Builds a compact form such as Task#id: {del, ctx: c1, c2, prj#p, time#t}; labels are added
	// only in DEVEL mode.
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(AbstractConfiguration.DEVEL ? 128 : 40);
		str.append(getClassName()).append("#").append(getId());
		str.append(": {");
		if (AbstractConfiguration.DEVEL) {
			str.append('"').append(getLabel()).append("\", ");
		}
		if (isArchived()) {
			str.append("del, ");
		}
		Set<TaskContext> ctxs = getContexts();
		if ((ctxs != null) && (!ctxs.isEmpty())) {
			str.append("ctx: ");
			int tally = 0;
			for (TaskContext ctx : ctxs) {
				if (tally++ > 0) {
					str.append(", ");
				}
				str.append(ctx.getId());
				if (AbstractConfiguration.DEVEL) {
					str.append("-").append(ctx.getLabel());
				}
			}
			str.append(", ");
		}
		str.append("prj#");
		if (getParent() != null) {
			str.append(getParent().getId());
			if (AbstractConfiguration.DEVEL) {
				str.append("-").append(getParent().getLabel());
			}
		} else {
			str.append("null");
		}
		str.append(", time#").append(timing);
		str.append("}");
		return str.toString();
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	// Walks the whole parent chain, so the result is true for any ancestor, not only the direct
	// parent, and false for the task itself. The ancestors and the argument need ids, because
	// Labeled.equals throws on null ids.
	@Transient
	@BackupOmit
	public final boolean isChildOf(Task parent) {
		if (this == parent) {
			return false;
		}
		for (Task p = getParent(); p != null; p = p.getParent()) {
			if (p.equals(parent)) {
				return true;
			}
		}
		return false;
	}

	// Returns a new root-first list that ends with this task, e.g. root, then project, then this
	// task gives [root, project, this].
	@Transient
	@BackupOmit
	public final List<Task> getPath() {
		ArrayList<Task> path = new ArrayList<Task>();
		fillPath(path);
		return path;
	}

	private final void fillPath(List<Task> path) {
		if (getParent() != null) {
			getParent().fillPath(path);
		}
		path.add(this);
	}

	/** Puts parents before their children, otherwise orders by the id of the first differing ancestor. */
	public static final Comparator<Task> TASK_BY_DEPENDENCY_SORTER = new Comparator<Task>() {
		@Override
		public int compare(Task o1, Task o2) {
			if (o1.isChildOf(o2)) {
				return 1;
			}
			if (o2.isChildOf(o1)) {
				return -1;
			}
			// Removing shared ancestors leaves each path starting at its first differing ancestor,
			// e.g. [r, a, x] and [r, b, y] reduce to [a, x] and [b, y], and the ids of a and b
			// decide. If either path ends up empty, the result is 0.
			List<Task> o1Path = o1.getPath();
			List<Task> o2Path = o2.getPath();
			// The copy is needed because o1Path is already reduced by the time it is subtracted
			// from o2Path.
			ArrayList<Task> o1Copy = new ArrayList<Task>(o1Path);
			o1Path.removeAll(o2Path);
			o2Path.removeAll(o1Copy);
			if (o1Path.isEmpty() || o2Path.isEmpty()) {
				return 0;
			}
			Task o1dif = o1Path.get(0);
			Task o2dif = o2Path.get(0);
			int res = o1dif.getId().compareTo(o2dif.getId());
			if (res < 0) {
				return -1;
			} else if (res > 0) {
				return 1;
			}
			return 0;
		}
	};

	public void setTrackedTime(Long trackedTime) {
		this.trackedTime = trackedTime;
	}

	public Long getTrackedTime() {
		return trackedTime;
	}

	public void setLastTrackedDate(Date lastTracked) {
		this.lastTrackedDate = lastTracked;
	}

	public Date getLastTrackedDate() {
		return lastTrackedDate;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}
}
