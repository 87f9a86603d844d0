package com.lorrenix.core.service;

import com.lorrenix.core.db.SessionFactoryProvider;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.ConnectionInfo;
import com.lorrenix.core.domain.ConnectionProperty;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Revision;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskConnection;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskContextCategory;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncTransactionState;
import com.lorrenix.core.util.DateUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javassist.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;

/**
 * High level persistence operations over LorreNix objects.
 *
 */
public class LorreNixService implements Service {
	private static final Log log = LogFactory.getLog(LorreNixService.class);

	private static final List<Task> NO_TASKS = Collections.unmodifiableList(new ArrayList<Task>(0));

	private SessionFactoryProvider sessionFactoryProvider;


	public LorreNixService() {
		this(ServiceLocator.findService(SessionFactoryProvider.class));
	}

	public LorreNixService(SessionFactoryProvider factory) {
		this.sessionFactoryProvider = factory;
	}

	public Session getSession() {
		return sessionFactoryProvider.getSessionFactory(true).getCurrentSession();
	}

	public Session getNonSyncSession() {
		return sessionFactoryProvider.getSessionFactory(false).getCurrentSession();
	}

	public Session getCommonSession() {
		return sessionFactoryProvider.getCommonSessionFactory().getCurrentSession();
	}

	/**
	 * Merges the object into the synchronized session and copies a newly
	 * assigned ID back to it.
	 *
	 * @param obj
	 */
	public void save(Identifiable obj) {
		save_(obj,true);
	}

	/**
	 * Merges the object into the synchronized session and copies a newly
	 * assigned ID back to it.
	 * Does not force synchronization handling.
	 *
	 * @param obj
	 */
	public void saveNoSync(Identifiable obj) {
		save_(obj,false);
	}

	/**
	 * merge returns a managed copy and leaves obj detached, so a generated ID has to be copied
	 * back by hand. An ID the caller already set is never overwritten.
	 */
	private void save_(Identifiable obj,boolean sync) {
		Session s = sync ? getSession() : getNonSyncSession();
		try {
			s.beginTransaction();
			Identifiable managed = (Identifiable) s.merge(obj);
			s.getTransaction().commit();
			if (obj.getId() == null) {
				obj.setId(managed.getId());
			}
		} catch (Exception e) {
			// A failed rollback is only logged, so the exception rethrown is always the one from
			// the original operation.
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves a sync transaction. A new, created transaction with a non-negative
	 * revision also updates the stored revision when a cache is given; the
	 * saved transaction is then added to that cache.
	 *
	 * @param obj
	 * @param cache
	 */
	public void save(SyncTransaction obj, List<SyncTransaction> cache) {
		Session s = getNonSyncSession();
		try {
			s.beginTransaction();
			SyncTransaction managed = (SyncTransaction) s.merge(obj);

			// An ID of 0 marks a transaction not yet stored. The revision is written in the same
			// database transaction as the merge, so both commit or roll back together.
			if (obj.getId() == 0 && obj.getState() == SyncTransactionState.CREATED && cache != null && obj.getRevision() >= 0)
				setRevision(s, obj.getRevision());

			s.getTransaction().commit();

			if (obj.getId() == 0)
				obj.setId(managed.getId());

			// The caller's instance, not the managed copy, goes into the cache, and only after the
			// commit has succeeded.
			if (cache != null)
				cache.add(obj);
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Saves a copy of the object under its existing ID, or merges it and
	 * assigns the new ID if it has none yet.
	 *
	 * @param obj
	 * @param sync
	 */
	public void saveCopy(Identifiable obj,boolean sync) {
		Session s = sync ? getSession() : getNonSyncSession();
		try {
			s.beginTransaction();

			// saveOrUpdateCopy stores the object under the ID it already has, instead of letting a
			// new one be generated.
			if (obj.getId() != null) {
				s.saveOrUpdateCopy(obj,obj.getId());
				s.getTransaction().commit();
			} else {
				Identifiable managed = (Identifiable) s.merge(obj);
				s.getTransaction().commit();
				if (obj.getId() == null) {
					obj.setId(managed.getId());
				}
			}
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Delete the object.
	 *
	 * @param obj
	 */
	public void delete(Identifiable obj, boolean sync) {
		Session s = sync ? getSession() : getNonSyncSession();
		try {
			s.beginTransaction();
			s.delete(obj);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * For deleting synch transaction objects without triggering an update of the synch revision.
	 *
	 * @param obj
	 */
	public void delete(SyncTransaction obj) {
		Session s = getNonSyncSession();
		try {
			s.beginTransaction();
			s.delete(obj);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Refresh an object with fresh data from the database.
	 */
	public void refresh(Identifiable obj) {
		Session s = getSession();
		try {
			s.beginTransaction();
			s.refresh(obj);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Refresh list of objects with fresh data from the database.
	 *
	 * @param objs collection of identifiables to refresh
	 */
	public void refresh(Collection<Identifiable> objs) {
		Session s = getSession();
		try {
			s.beginTransaction();
			// Each object is flushed and the session cleared after its refresh, so the session
			// does not accumulate every refreshed instance.
			for (Identifiable obj : objs) {
				obj.cleanCache();
				s.refresh(obj);
				s.flush();
				s.clear();
			}
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Get the object by ID.
	 *
	 * @param id
	 * @return
	 */
	public Identifiable getObject(Class<?> clazz, String id) {
		Session s = getSession();
		try {
			Transaction tx = s.beginTransaction();
			Identifiable obj = (Identifiable)s.get(clazz,id);
			tx.commit();
			return obj;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * @return All contexts in the DB.
	 */
	@SuppressWarnings("unchecked")
	public List<TaskContext> getAllContexts() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<TaskContext> list = optimizeQuery(s.createQuery("from TaskContext order by id")).list();
			tx.commit();
			return list;
	}

	/**
	 * @return All non-archived contexts in the DB.
	 */
	@SuppressWarnings("unchecked")
	public List<TaskContext> getAllNonArchivedContexts() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<TaskContext> list = optimizeQuery(s.createQuery("from TaskContext where archived = false order by id")).list();
			tx.commit();
			return list;
	}

	/**
	 * @return All archived contexts in the DB.
	 */
	@SuppressWarnings("unchecked")
	public List<TaskContext> getAllArchivedContexts() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<TaskContext> list = optimizeQuery(s.createQuery("from TaskContext where archived = true")).list();
			tx.commit();
			return list;
	}

	/**
	 * Creates and stores a new context with the given name.
	 *
	 * @param name
	 * @return The newly created context
	 */
	public TaskContext createContext(String name) {
		TaskContext tc = new TaskContext();
		tc.setLabel(name);
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		s.save(tc);
		tx.commit();
		return tc;
	}

	/**
	 * Creates a new context, preserving the category association (if any).
	 *
	 * @param name The name for the newly created context.
	 * @param category The category which the new context must be associated with
	 * @return The newly created context
	 */
	public TaskContext createContext(String name, TaskContextCategory category) {
		TaskContext context = createContext(name);
		context.category = category;
		save(context);
		return context;
	}

	/**
	 * @return Task context with that ID if it exists, or null.
	 */
	public TaskContext getContext(String id) {
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		TaskContext tc = (TaskContext) s.get(TaskContext.class, id);
		// Initializes the loaded context, so its state can still be read after this transaction
		// ends.
		Hibernate.initialize(tc);
		tx.commit();
		return tc;
	}

	/**
	 * Deletes the task context if it has no tasks, otherwise archives it.
	 *
	 * @param id
	 */
	public void archiveOrDeleteContext(String id) {
		// The ID must name an existing context, or c is null here.
		TaskContext c = getContext(id);
		if (c.getTasks().size() == 0) {
			deleteContext(c);
		} else {
			archiveContext(c);
		}
	}

	/**
	 * Set this context so that it doesn't appear in lists.
	 *
	 * @param c
	 */
	private void archiveContext(TaskContext c) {
		Session s = getSession();
		try {
			s.beginTransaction();
			c.setArchived(true);
			s.merge(c);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Delete TaskContext from DB, after removing it as a context from any
	 * associated Tasks.
	 *
	 * @param c
	 */
	public void deleteContext(TaskContext c) {
		Set<Task> tasks = c.getTasks();

		Session s = getSession();
		try {
			s.beginTransaction();

			if (tasks != null) {
				// Iterates over a copy, so changes made through task.getContexts() cannot disturb
				// the loop. A task that does not hold c aborts the whole delete and rolls it back.
				tasks = new HashSet<Task>(tasks);
				for (Task task : tasks) {
					if (!task.getContexts().remove(c)) {
						throw new RuntimeException("can't remove context from task: " + c + " - " + task);
					}
				}
			}

			// The tasks are merged before the context is deleted, so their updated context sets
			// are written before the context row goes.
			if (tasks != null) {
				for (Task task : tasks) {
					s.merge(task);
				}
			}

			TaskContext managed = (TaskContext) s.merge(c);
			s.delete(managed);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}



	/**
	 * If none exists, just create a new one.
	 *
	 * @return root project
	 */
	public Task getRootProject() {
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		Task root = findRootProject(s);
		if (root == null) {
			root = new Task();
			// The root always gets the fixed ID "1" and a creation time of epoch millisecond 0.
			// saveOrUpdateCopy keeps that ID rather than generating one.
			root.setId("1");
			root.setLabel("Life");
			root.setSimple(false);
			Calendar calendar = new DateUtil().getCalendar();
			calendar.setTimeInMillis(0);
			root.setCreatedDate(calendar.getTime());
			// On creation, the returned root is the local instance, not a session-managed one.
			s.saveOrUpdateCopy(root,root.getId());
			s.flush();
		}

		tx.commit();

		return root;
	}

	public Task findRootProject(Session s) {
		Task root;
		// The query has no ordering, so when several roots exist, which one comes first is not
		// fixed.
		List<Task> taskList = optimizeQuery(s.createQuery("from Task where parent=null and simple=false")).list();
		int roots = taskList.size();
		if (roots > 1) { // only logged, the first one is used
			log.error("Found many potential roots: " + taskList);
		}

		root = roots <= 0 ? null : taskList.get(0);
		return root;
	}

	/**
	 * @return All tasks in DB.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getAllTasks() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<Task> taskList = (List<Task>)optimizeQuery(s.createQuery("from Task order by id")).list();
			tx.commit();

			return taskList;
	}

	/**
	 * @return All root tasks in DB.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getRootTasks() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<Task> taskList = (List<Task>)optimizeQuery(s.createQuery("from Task where parent=null")).list();
			tx.commit();

			return taskList;
	}


	/**
	 * @return All simple tasks in DB.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getAllSimpleTasks() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<Task> taskList = (List<Task>)optimizeQuery(s.createQuery("from Task where simple=true order by id")).list();
			tx.commit();
			return taskList;
	}


	/**
	 * @return All non-archived simple tasks.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getAllNonArchivedTasks() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<Task> taskList = (List<Task>)optimizeQuery(s.createQuery("from Task where archived=false and simple=true")).list();
			tx.commit();

			return taskList;
	}


	/**
	 * @return All projects in DB.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getAllProjects() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<Task> taskList = (List<Task>)optimizeQuery(s.createQuery("from Task where simple=false order by id")).list();
			tx.commit();

			return taskList;
	}


	/**
	 * @return All non-archived projects in DB.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getAllNonArchivedProjects() {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			List<Task> taskList = (List<Task>)optimizeQuery(s.createQuery("from Task where simple=false and archived=false order by id")).list();
			tx.commit();

			return taskList;
	}

	/**
	 * Must not be called inside another transaction.
	 *
	 * @param parent
	 * @return The tasks whose parent is the given task.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getChildren(Task parent) {
		Session s = getSession();
		// Beginning and committing a second transaction here would end the caller's transaction on
		// the same current session, so an active one is refused.
		if (s.getTransaction() != null && s.getTransaction().isActive()) {
			throw new RuntimeException("can't get children when inside another transaction: " + parent);
		}
		Transaction tx = s.beginTransaction();
		List<Task> taskList = getChildren(parent, s);
		tx.commit();

		return taskList;
	}



	private List<Task> getChildren(Task parent, Session s) {
		return (List<Task>)optimizeQuery(s.createQuery("from Task where parent=:parent")).setEntity("parent",parent).list();
	}

	/**
	 * Every query passed through here is marked cacheable and reads rows 25 at a time.
	 */
	private Query optimizeQuery(Query q) {
		return q.setCacheable(true).setFetchSize(25);
	}


	/**
	 * @param parent If ANY, returns all tasks, if NONE returns all tasks
	 * with empty contexts.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getChildren(TaskContext parent) {
		Session s = getSession();
		if (s.getTransaction() != null && s.getTransaction().isActive()) {
			throw new RuntimeException("can't get children when inside another transaction: " + parent);
		}
		Transaction tx = s.beginTransaction();
		Query query;
		// ANY_CONTEXT and NO_CONTEXT are recognized by ID. ANY returns every task; NO returns only
		// tasks with an empty context set.
		if (parent.getId().equals(TaskContext.ANY_CONTEXT.getId())) {
			query = s.createQuery("select task from Task as task");

		} else if (parent.getId().equals(TaskContext.NO_CONTEXT.getId())) {
			query = s.createQuery("select task from Task as task where size(task.contexts) = 0");

		} else {
			query = s.createQuery("select task from Task as task left join task.contexts as context where context = :parent").setEntity("parent",parent);
		}
		List<Task> taskList = (List<Task>)optimizeQuery(query).list();
		tx.commit();

		return taskList;
	}

	/**
	 * Create a new Task with given parent.
	 *
	 * @param name
	 * @param parent
	 * @return The new Task that was created.
	 */
	public Task createTask(String name, Task parent) {
		return createTask(name, parent, true);
	}

	/**
	 * Create a new Task with given parent.
	 *
	 * @param name
	 * @param parent
	 * @return The new Task that was created.
	 */
	public Task createTask(String name, Task parent, boolean simple) {
		Task task = new Task();
		task.setLabel(name);
		task.setSimple(simple);
		task.setContexts(new HashSet<TaskContext>());
		task.setCreatedDate(new DateUtil().getCalendar().getTime());

		// Only the task is saved here. The parent's simple flag is changed on the caller's
		// instance.
		task.setParent(parent);
		if (parent != null) {
			parent.setSimple(false);
		}
		save(task);

		return task;
	}

	/**
	 * Create a new Task.
	 *
	 * @param name
	 * @param important
	 * @param urgent
	 * @param parent
	 * @param contexts
	 * @param timing
	 * @return The new Task that was created.
	 */
	public Task createTask(String name, boolean inprogress, boolean important, boolean urgent, Task parent, TaskContext[] contexts, TaskTiming timing) {
		Task task = new Task();
		task.setLabel(name);
		task.setInprogress(inprogress);
		task.setImportant(important);
		task.setUrgent(urgent);
		task.setCreatedDate(new DateUtil().getCalendar().getTime());

		if (timing != null) {
			task.setTiming(timing.getId());
		}
		if (parent != null) {
			task.setParent(parent);
			parent.setSimple(false);
		}

		// ANY_CONTEXT and NO_CONTEXT are stripped, so they never end up as stored contexts.
		// Duplicates in the array collapse into the set.
		if (contexts != null) {
			List<TaskContext> cnts = new ArrayList<TaskContext>(Arrays.asList(contexts));
			cnts.remove(TaskContext.ANY_CONTEXT);
			cnts.remove(TaskContext.NO_CONTEXT);
			task.setContexts(new HashSet<TaskContext>(cnts));
		}

		save(task);

		return task;
	}

	/**
	 * Gets the task with the given ID.
	 *
	 * @param id
	 * @return The task, or null if none exists.
	 */
	public Task getTask(String id) {
		return getTask(id, false);
	}


	/**
	 * Gets the task with the given ID.
	 *
	 * @param id
	 * @param forRead use the non-synchronized session
	 * @return The task, or null if none exists.
	 */
	public Task getTask(String id, boolean forRead) {
		Session s = forRead ? getNonSyncSession() : getSession();
		try {
			s.beginTransaction();
			Task task = (Task)s.get(Task.class, id);
			s.getTransaction().commit();
			return task;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Delete the task and all its descendants, along with their task
	 * connections.
	 *
	 * @param task
	 */
	public void deleteTask(Task task) {
		Session s = getSession();
		try {
			s.beginTransaction();
			deleteTask_(task);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Must run inside a transaction already begun on the sync session; every step uses
	 * getSession(), the current session.
	 */
	protected void deleteTask_(Task task) {
		Task oldParent = task.getParent();
		Set<TaskContext> contexts = task.getContexts();

		// The old parent and the contexts are merged first, so the session holds their current
		// state before the task is removed from them.
		if (oldParent != null && oldParent.getId() != null) {
			getSession().merge(oldParent);
		}

		if (contexts != null) {
			for (TaskContext context : contexts) {
				getSession().merge(context);
			}
		}

		Task managedTask = (Task) getSession().merge(task);

		// Descendants are deleted before the task itself. Iterating over a copy protects the loop
		// from changes made during recursion.
		List<Task> children = getChildren(task,getSession());
		if (children != null) {
			for (Task child : new HashSet<Task>(children)) {
				deleteTask_(child);
			}
		}

		// delete connections and their properties
		List<TaskConnection> conns = getSession().createQuery("from TaskConnection tc where tc.task=:task").setEntity("task", managedTask).list();
		for (TaskConnection conn : conns) {
			List props = getSession().createQuery("from TaskConnectionProperty tcp where tcp.taskConnection=:conn").setEntity("conn", conn).list();
			for (Object row : props) {
				TaskConnectionProperty prop = (TaskConnectionProperty) row;
				getSession().delete(prop);
				getSession().flush();
			}
			getSession().delete(conn);
			getSession().flush();
		}

		getSession().delete(managedTask);
	}

	/**
	 * Archive the task and all its descendants.
	 *
	 * @param task
	 */
	public void archiveTask(Task task) {
		Session s = getSession();
		try {
			s.beginTransaction();
			archiveTask_(task);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	private void fetchAllChildren(Task task) {
		Set children = task.getChildren();
		if (children != null) {
			for (Object childObject : children) {
				Task child = (Task) childObject;
				fetchAllChildren(child);
			}
		}
	}

	private void archiveTask_(Task task) {
		log.info("archiving: " + task);
		// Children are archived before their parent. The deleted date records the time of
		// archiving.
		List<Task> children = getChildren(task, getSession());
		if (children != null) {
			for (Task child : children) {
				archiveTask_(child);
			}
		}
		task.setArchived(true);
		task.setDeletedDate(new DateUtil().getCalendar().getTime());
		getSession().merge(task);
	}


	/**
	 * Archives the task if it has children, otherwise deletes it.
	 *
	 * @param task
	 */
	public void archiveOrDeleteTask(Task task) {
		// A null children set counts as empty, so the task is deleted.
		if (task.getChildren() == null || task.getChildren().size() == 0) {
			deleteTask(task);
		} else {
			archiveTask(task);
		}
	}


	/**
	 * Creates and stores a new user.
	 *
	 * @param username
	 * @param dbVersion
	 * @return
	 */
	public User createUser(String username, int dbVersion) {
		Session s = getNonSyncSession();
		try {
			Transaction tx = s.beginTransaction();
			User user = new User();
			user.setUsername(username);
			user.setDbVersion(dbVersion);
			s.saveOrUpdate(user);
			// Flushing before initialize makes the stored state, including any generated ID,
			// available on the returned user.
			s.flush();
			Hibernate.initialize(user);
			tx.commit();
			log.debug("Created user: " + user);
			return user;
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * @return All users ordered by ID.
	 */
	@SuppressWarnings("unchecked")
	public List<User> getAllUsers() {
		Session s = getNonSyncSession();
		Transaction tx = s.beginTransaction();
		List<User> list = (List<User>)optimizeQuery(s.createQuery("from User order by id")).list();
		tx.commit();

		return list;
	}

	/**
	 * @param username
	 * @return The user with that username, or null unless exactly one matches.
	 */
	@SuppressWarnings("unchecked")
	public User getUser(String username) {
		User user;
		Session s = getNonSyncSession();
		Transaction tx = s.beginTransaction();
		List<User> list = (List<User>)optimizeQuery(s.createQuery("from User where username=:username").setString("username", username)).list();
		tx.commit();
		// Zero matches and several matches both give null.
		if (list.size() == 1) {
			user = list.get(0);
		} else {
			user = null;
			log.debug(MessageFormat.format("Found {0} users", list.size()));
		}
		return user;
	}


	/**
	 * Each transaction gets an incremental revision number, this one is the highest.
	 *
	 * @return
	 */
	public long getRevision() {
		Session s = getNonSyncSession();
		Transaction tx = s.beginTransaction();
		Revision rev = null;
		rev = getRevision_(s);
		tx.commit();

		return rev.getNum();
	}

	/**
	 * When no Revision row exists, or reading it fails, a fresh Revision is stored and returned,
	 * so callers always get a non-null object.
	 */
	private Revision getRevision_(Session s) {
		Revision rev = null;
		try {
			rev = (Revision) s.createQuery("from Revision").uniqueResult();
		} catch (Exception e) {
			log.error(e, e);
		}
		if (rev == null) {
			rev = new Revision();
			s.saveOrUpdate(rev);
			s.flush();
		}
		return rev;
	}


	/**
	 * Sets the highest revision number.
	 *
	 * @param num
	 */
	public void setRevision(long num) {
		Session s = getNonSyncSession();
		s.beginTransaction();
		try {
			setRevision(s, num);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs within the caller's transaction and does not commit; setRevision(long) and
	 * save(SyncTransaction, List) supply the transaction.
	 */
	public void setRevision(Session s, long num) {
		Revision rev = getRevision_(s);
		rev.setNum(num);
		s.saveOrUpdate(rev);
		s.flush();
	}


	/**
	 * If no client exists, one is created and persisted with a random UUID.
	 *
	 * @return
	 */
	public Client getClient() {
		Session s = getCommonSession();
		Transaction tx = s.beginTransaction();
		Client client = null;
		try {
			// The client with the lowest ID is used. If the query fails, a new client with a
			// random UUID is stored instead.
			List list = s.createQuery("from Client order by id asc").list();
			if (!list.isEmpty()) {
				client = (Client) list.get(0);
			}
		} catch (Exception e) {
			log.error(e, e);
		}
		if (client == null) {
			client = makeNewClient();
			s.save(client);
			s.flush();
		}

		tx.commit();
		return client;
	}


	/**
	 * Stores the client and copies a newly assigned ID back to it.
	 *
	 * @param client
	 */
	public void saveClient(Client client) {
		Session s = getCommonSession();
		try {
			s.beginTransaction();
			Client managed = (Client) s.merge(client);
			s.saveOrUpdate(managed);
			s.flush();
			s.getTransaction().commit();
			// An ID of 0 or less marks a client that has not been stored yet.
			if (client.getId() <= 0) {
				client.setId(managed.getId());
			}
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	public static Client makeNewClient() {
		Client client = new Client();
		client.setUuid(UUID.randomUUID().toString());
		return client;
	}


	/**
	 * Sets the given project as parent of each of the given tasks, by ID.
	 *
	 * @param projectId
	 * @param taskIds
	 */
	public void addChildren(String projectId, List<String> taskIds) {
		Session s = getSession();
		try {
			s.beginTransaction();
			// A missing project ID leaves project null, so the tasks lose their parent. A missing task
			// ID makes task null and rolls back every change.
			Task project = (Task) s.get(Task.class,projectId);
			for (String taskId : taskIds) {
				Task task = (Task) s.get(Task.class,taskId);
				task.setParent(project);
				s.saveOrUpdate(task);
				s.saveOrUpdate(project);
			}
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Moves the task under the given parent, merging the old parent as well.
	 *
	 * @param parent
	 * @param task
	 */
	public void addChild(Task parent, Task task) {
		Task oldParent = task.getParent();
		task.setParent(parent);
		parent.setSimple(false);

		Session s = getSession();
		try {
			s.beginTransaction();
			// The old parent is merged as well, so it gets written along with the new parent and
			// the moved task.
			if (oldParent != null) {
				s.merge(oldParent);
			}
			s.merge(parent);
			s.merge(task);
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Adds the context to the task and stores both.
	 *
	 * @param task
	 * @param context
	 */
	public void addContext(Task task, TaskContext context) {
		Set<TaskContext> contexts = task.getContexts();
		if (contexts == null) {
			contexts = new HashSet<TaskContext>(3, 0.7f);
			task.setContexts(contexts);
		}
		// Adding a context the task already has throws before any database work is done.
		if (!task.getContexts().add(context)) {
			throw new RuntimeException("1");
		}

		Session s = getSession();
		try {
			s.beginTransaction();

			Task managedTask = (Task) s.merge(task);
			TaskContext managedContext = (TaskContext) s.merge(context);

			s.saveOrUpdate(managedTask);
			s.saveOrUpdate(managedContext);

			s.flush();

			// Reloads the caller's instances from the flushed state, so they match what was
			// stored.
			s.refresh(task);
	        s.refresh(context);

			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Replaces the contexts of the given tasks with the given contexts, all by ID.
	 *
	 * @param taskIds
	 * @param newContextIds
	 */
	@SuppressWarnings("unchecked")
	public void setTaskContexts(Collection<String> taskIds, Collection<String> newContextIds) {
		Session s = getSession();
		try {
			s.beginTransaction();

			Collection<TaskContext> newContextObjs;
			// An empty ID list skips the query entirely, because "in ()" with no values is not
			// valid. Unknown IDs are silently ignored.
			if (newContextIds.size() > 0) {
				newContextObjs = s.createQuery("from TaskContext where id in (:ids)").setParameterList("ids", newContextIds).list();
			} else {
				newContextObjs = new HashSet<TaskContext>(3, 1.0f);
			}

			newContextObjs.remove(TaskContext.ANY_CONTEXT);
			newContextObjs.remove(TaskContext.NO_CONTEXT);

			for (String taskId : taskIds) {
				// A task ID that does not exist makes task null and rolls back the whole change.
				Task task = (Task) s.get(Task.class, taskId);
				if (task.getContexts() == null) {
					task.setContexts(new HashSet<TaskContext>(3, 1.0f));
				}
				task.getContexts().clear();
				task.getContexts().addAll(newContextObjs);
				s.saveOrUpdate(task);
			}

			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Like <tt>setTaskContexts</tt> but only adds the given contexts to the tasks
	 * existing contexts.
	 *
	 * @param taskIds
	 * @param newContextIds
	 */
	@SuppressWarnings("unchecked")
	public void appendTaskContexts(Collection<String> taskIds, Collection<String> newContextIds) {
		Session s = getSession();
		try {
			s.beginTransaction();

			Collection<TaskContext> newContextObjs;
			if (newContextIds.size() > 0) {
				newContextObjs = s.createQuery("from TaskContext where id in (:ids)").setParameterList("ids", newContextIds).list();
			} else {
				newContextObjs = new HashSet<TaskContext>(3, 1.0f);
			}

			newContextObjs.remove(TaskContext.ANY_CONTEXT);
			newContextObjs.remove(TaskContext.NO_CONTEXT);

			for (String taskId : taskIds) {
				Task task = (Task) s.get(Task.class, taskId);
				if (task.getContexts() == null) {
					task.setContexts(new HashSet<TaskContext>(3, 1.0f));
				}
				task.getContexts().addAll(newContextObjs);
				s.saveOrUpdate(task);
			}

			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * @param timing
	 * @return A non-null but possibly empty list of simple tasks with that timing.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getTasksByTiming(TaskTiming timing) {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			Query q = optimizeQuery(getSession().createQuery("from Task t where t.timing=:timing and simple=true"));
			q.setParameter("timing", timing.getId());
			List<Task> list = q.list();
			tx.commit();

		return list;
	}

	/**
	 * @param timing
	 * @return A non-null but possibly empty list of non-archived simple tasks with that timing.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getNonArchivedTasksByTiming(TaskTiming timing) {
			Session s = getSession();
			Transaction tx = s.beginTransaction();
			Query q = optimizeQuery(getSession().createQuery("from Task t where t.timing=:timing and archived=false and simple=true"));
			q.setParameter("timing", timing.getId());
			List<Task> list = q.list();
			tx.commit();

		return list;
	}

	/**
	 * Sets the timing of the given tasks to the value given.
	 * Tasks not moved to next actions are no longer in progress.
	 *
	 * @param tasks
	 * @param timingId
	 */
	public void setTasksTiming(Collection<Task> tasks, String timingId) {
		Session s = getSession();
		try {
			s.beginTransaction();
			for (Task t : tasks) {
				// The caller's instance is updated too, so it matches the stored state after the
				// commit.
				Task managedTask = (Task) s.merge(t); // update both the given and the managed instance
				t.setTiming(timingId);
				managedTask.setTiming(timingId);
				// Any timing other than NEXT_ACTIONS clears the in-progress flag.
				if (!TaskTiming.NEXT_ACTIONS.getId().equals(timingId)) {
					t.setInprogress(false);
					managedTask.setInprogress(false);
				}
				s.saveOrUpdate(managedTask);
			}
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}


	}


	/**
	 * @param taskName
	 * @return The tasks with exactly that label, or null if taskName is null.
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getTasksByName(String taskName) {
		if (taskName == null) {
			return null;
		}

		final Session s = getSession();
		Transaction tx = s.beginTransaction();
		try {
			// An exact, case-sensitive match on the label.
			Query q = s.createQuery("from Task t where t.label = :taskname");
			q.setString("taskname", taskName);
			return (List<Task>)q.list();
		} finally {
			tx.commit();
		}
	}

	/**
	 * Gets a list of tasks and projects that match the given criteria. This method
	 * performs a SQL-like match and will ignore case.
	 *
	 * @param taskName a (partial) name of the task/project to find
	 * @param showDeleted whether arhived (i.e. 'deleted') tasks should be returned as well, or not
	 * @return a, possibly empty, list of tasks and projects that match the given taskName,
	 * or null if taskName is null
	 */
	@SuppressWarnings("unchecked")
	public List<Task> getTasksAndProjectsByLikeName(String taskName, boolean showDeleted) {
		if (taskName == null) {
			return null;
		}

		final Session s = getSession();

		Transaction tx = s.beginTransaction();
		try {
			String archiveCondition = "";
			if (!showDeleted) {
				archiveCondition = "and t.archived=:archived";
			}
			// Results are ordered by the simple flag first, then by label.
			Query q = s.createQuery("from Task t where lower(t.label) like :taskname " + archiveCondition + " order by t.simple, t.label");
			// Matches the text anywhere in the label, ignoring case. For example, "Rep" becomes
			// "%rep%". Any % or _ in taskName also act as wildcards.
			q.setString("taskname", "%" + taskName.toLowerCase() + "%");
			if (!showDeleted) {
				q.setBoolean("archived", Boolean.FALSE);
			}
			return (List<Task>)q.list();
		} finally {
			tx.commit();
		}
	}

	public Task getLastTaskTracked() throws NotFoundException {
		final Session s = getSession();

		Transaction tx = s.beginTransaction();
		// The newest lastTrackedDate comes first. Tasks never tracked are excluded.
		Query q = s.createQuery("from Task t where t.lastTrackedDate is not null order by t.lastTrackedDate desc");
		@SuppressWarnings("unchecked")
		List<Task> list = q.list();
		try {
			if (list.isEmpty()) {
				throw new NotFoundException("No tasks found");
			}
			return list.get(0);
		} finally {
			tx.commit();
		}
	}

	/**
	 * Drops all task connections, tasks and task contexts directly from
	 * the database, without any consideration for synchronization.
	 *
	 */
	public void cleanDB() {
		Session s = getSession();
		try {
			s.beginTransaction();
			// Tables are emptied in dependency order: properties, connections, tasks, then
			// contexts. Each delete is flushed before the next one runs.
			s.delete("from TaskConnectionProperty");
			s.flush();
			s.delete("from TaskConnection");
			s.flush();
			s.delete("from Task");
			s.flush();
			s.delete("from TaskContext");
			s.flush();
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	public void clear() {
		this.sessionFactoryProvider = null;
	}


	@SuppressWarnings("unchecked")
	public List<SyncTransaction> getAllSyncTransactions() {
		Session s = getNonSyncSession();
		Transaction tx = s.beginTransaction();
		List<SyncTransaction> transactions = (List<SyncTransaction>)optimizeQuery(s.createQuery("from SyncTransaction where archived = false")).list();
		tx.commit();

		return transactions;
	}


	@SuppressWarnings("unchecked")
	public List<SyncTransaction> getSyncTransactions(long revision) {
		Session s = getNonSyncSession();
		Transaction tx = s.beginTransaction();
		List<SyncTransaction> transactions = (List<SyncTransaction>)optimizeQuery(s.createQuery("from SyncTransaction where revision=:revision order by revision, id").setLong("revision", revision)).list();
		tx.commit();

		return transactions;
	}

	/**
	 * Unused parameters should be given as nulls, and as MIN_VALUE or MAX_VALUE
	 * for the revision bounds.
	 *
	 * @param connector
	 * @param commands
	 * @param states
	 * @param client
	 * @param maxRevisionLower
	 * @param maxRevisionUpper
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<SyncTransaction> getSyncTransactions(String connector, SyncCommand[] commands, SyncTransactionState[] states, String client, long maxRevisionLower, long maxRevisionUpper) {
		Session s = getNonSyncSession();
		Transaction tx = s.beginTransaction();
		// The where clause is built as a run of " AND ..." pieces and then fixed up. For example,
		// two commands plus a client give, spacing aside, "from SyncTransaction where
		// (command=:command0 OR command=:command1) AND client=:client order by revision, id".
		StringBuilder sql = new StringBuilder();
		if (connector != null) sql.append(" AND connector=:connector ");
		if (commands != null) {
			sql.append(" AND (");
			int tally = 0;
			for (SyncCommand command : commands) {
				sql.append(" command=:command"+tally++ +" OR ");
			}
			// Cuts the trailing " OR " (4 characters) left by the last pass of the loop.
			sql.delete(sql.length()-4, sql.length());
			sql.append(") ");
		}
		if (states != null) {
			sql.append(" AND (");
			int tally = 0;
			for (SyncTransactionState state : states) {
				sql.append(" state=:state"+tally++ +" OR ");
			}
			sql.delete(sql.length()-4, sql.length());
			sql.append(") ");
		}
		if (client != null) sql.append(" AND client=:client ");
		// Long.MIN_VALUE and Long.MAX_VALUE both mean "no bound" on that side, so neither can be
		// used as a real revision limit.
		if (maxRevisionLower != Long.MIN_VALUE && maxRevisionLower != Long.MAX_VALUE) sql.append(" AND revision>=:revisionLower ");
		if (maxRevisionUpper != Long.MIN_VALUE && maxRevisionUpper != Long.MAX_VALUE) sql.append(" AND revision<=:revisionUpper ");
		// drop the leading " AND"
		sql.delete(0, 4);
		sql.insert(0, "from SyncTransaction where ");
		// No space is needed before "order": every appended condition ends with one.
		sql.append("order by revision, id");
		Query query = optimizeQuery(s.createQuery(sql.toString()));
		if (connector != null) query.setString("connector", connector);
		// Parameter names must be numbered in the same order as the clause loop above, or values
		// bind to the wrong placeholders.
		if (commands != null) {
			int tally = 0;
			for (SyncCommand command : commands) {
				// Commands and states are matched by enum ordinal, so reordering those enum
				// constants changes which stored rows match.
				query.setInteger("command"+tally++, command.ordinal());
			}
		}
		if (states != null) {
			int tally = 0;
			for (SyncTransactionState state : states) {
				query.setInteger("state"+tally++, state.ordinal());
			}
		}
		if (client != null) query.setString("client", client);
		if (maxRevisionLower != Long.MIN_VALUE && maxRevisionLower != Long.MAX_VALUE) query.setLong("revisionLower", maxRevisionLower);
		if (maxRevisionUpper != Long.MIN_VALUE && maxRevisionUpper != Long.MAX_VALUE) query.setLong("revisionUpper", maxRevisionUpper);
		List<SyncTransaction> transactions = query.list();
		tx.commit();
		return transactions;
	}

	@SuppressWarnings("unchecked")
	public List<ConnectionInfo> getConnectionInfos() {
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		List<ConnectionInfo> list = (List<ConnectionInfo>)optimizeQuery(s.createQuery("from ConnectionInfo order by label, id")).list();
		tx.commit();

		return list;
	}


	@SuppressWarnings("unchecked")
	public List<ConnectionProperty> getConnectionProperties(ConnectionInfo info) {
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		List<ConnectionProperty> list = (List<ConnectionProperty>)optimizeQuery(s.createQuery("from ConnectionProperty where connectionInfo=:info").setEntity("info", info)).list();
		tx.commit();

		return list;
	}


	@SuppressWarnings("unchecked")
	public List<TaskConnection> getTaskConnections() {
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		List<TaskConnection> list = optimizeQuery(s.createQuery("from TaskConnection order by id")).list();
		tx.commit();

		return list;
	}

	@SuppressWarnings("unchecked")
	public List<TaskConnectionProperty> getTaskConnectionProperties(TaskConnection conn) {
		Session s = getSession();
		Transaction tx = s.beginTransaction();
		List<TaskConnectionProperty> list = optimizeQuery(s.createQuery("from TaskConnectionProperty where taskConnection=:conn order by id")
				.setEntity("conn", conn)).list();
		tx.commit();

		return list;
	}

	public void setConnection(ConnectionInfo info, List<ConnectionProperty> props) {

		// The connection is saved first, so it has an ID before the properties that refer to it
		// are stored.
		saveNoSync(info); // sets the ID on a new connection

		for (ConnectionProperty p : props) {
			saveNoSync(p);
		}
	}


	/**
	 * For deleting a list of tasks from the web interface, expects a collection
	 * of all tasks and subtasks consistent with the parents, children, and contexts
	 * of each.
	 *
	 * @param toDelete
	 */
	public void deleteTasks(List<Task> toDelete) {
		// All tasks are deleted in one transaction, so a failure on any one of them rolls back the
		// whole list.
		Session s = getSession();
		try {
			s.beginTransaction();
			for (Iterator<Task> iter = toDelete.iterator(); iter.hasNext();) {
				Task task = iter.next();
				deleteTask_(task);
			}
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * For archiving a list of tasks from the web interface, expects a collection
	 * of all tasks and subtasks consistent with the parents, children, and contexts
	 * of each.
	 *
	 * @param toArchive
	 */
	public void archiveTasks(List<Task> toArchive) {
		// All tasks are archived in one transaction, so a failure on any one of them rolls back
		// the whole list.
		Session s = getSession();
		try {
			s.beginTransaction();
			for (Iterator<Task> iter = toArchive.iterator(); iter.hasNext();) {
				Task task = iter.next();
				archiveTask_(task);
			}
			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}



	/**
	 * Deletes all archived tasks and task contexts.
	 *
	 * @return number of tasks and contexts that were actually purged, not the
	 * number of attempted purges.
	 */
	public long purgeArchived() {
		int count = 0;

		// Archived contexts are deleted first, each in its own transaction.
		for (TaskContext taskContext : getAllArchivedContexts()) {
			deleteContext(taskContext);
			count ++;
		}

		getAllNonArchivedTasks();

		Session s = getSession();
		try {
			s.beginTransaction();
			// Deleting an archived parent also removes its archived descendants. The get() check
			// below skips tasks that are already gone, so the count only includes real deletions.
			for (Iterator taskit = s.createQuery("from Task where archived = true").list().iterator(); taskit.hasNext();) {
				Task task = (Task) taskit.next();

				// there is a possibility that this task could already
				// have been deleted as a side effect of deleting a
				// parent task. don't bother trying to delete this task
				//  if it has already been deleted.
				if (getSession().get(Task.class,task.getId()) != null) {
					deleteTask_(task);
					getSession().flush();
					count ++;
				}
			}

			s.getTransaction().commit();
		} catch (Exception e) {
			try {
				s.getTransaction().rollback();
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}

		return count;
	}
}
