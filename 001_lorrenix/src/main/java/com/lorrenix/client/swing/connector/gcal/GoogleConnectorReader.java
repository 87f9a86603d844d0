/*
 * Reads every event from the connector's Google Calendar feed and turns it into a list of
 * SyncEntity change records for tasks, task connections and their properties. Mapped events that
 * have vanished from the feed yield delete records and an archive flag for the task; duplicate
 * mappings for one event URL are removed; each remaining non-recurring event yields field updates
 * for its matched task, or a new task with its connection. New entities get ids from three
 * instance counters, and a new property points at its connection through the current connection
 * counter, so connections and properties are always built in pairs. The connector's mapped-id map
 * is shared state that this reader both fills and clears.
 */
package com.lorrenix.client.swing.connector.gcal;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.extensions.When;
import com.google.gdata.util.ServiceException;
import com.lorrenix.client.swing.connector.ConnectorException;
import com.lorrenix.core.db.SessionFactoryProvider;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskConnection;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.ObjectUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.classic.Session;

public class GoogleConnectorReader {
	private static final Log log = LogFactory.getLog(GoogleConnectorReader.class);
	final CalendarService service;
	private final GoogleCalendarConnector connector;
	/**
	 * Each counter is pre-decremented before use, so the first new entity of each kind gets id
	 * "-1", the next "-2", and ids never repeat within one reader.
	 */
	private int taskIdCounter=0, taskConnectionIdCounter=0, taskConnectionPropertyIdCounter=0;
	/**
	 * Looked up once when the reader is built; every new task gets it as its parent.
	 */
	private Task rootProject = ServiceLocator.findService(LorreNixService.class).getRootProject();

	public GoogleConnectorReader(GoogleCalendarConnector connector) {
		this.connector=connector;
		this.service = connector.service;
	}

	/**
	 * Wraps every failure, checked or runtime, in a ConnectorException.
	 */
	public ArrayList<SyncEntity> getAllEntities() throws ConnectorException {
		try {
			return createAllEntities();
		}catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	private ArrayList<SyncEntity> createAllEntities()
	throws MalformedURLException, IOException, ServiceException,
	ConnectorException {
		ArrayList<SyncEntity> result=new ArrayList<SyncEntity>();
		List<CalendarEventEntry> gCalEntries = connector.getAllEntries(connector.getGCalFeed(connector.getAllFeedUrl())) ;
		// Delete records are computed first and placed ahead of updates and creations in the
		// result.
		ArrayList<SyncEntity> deletedEntries = createDeleteEntries(gCalEntries);
		ArrayList<SyncEntity> syncEntities = createEntitiesFromGCal(gCalEntries );
		// createDeleteEntries returns null when the connector has no stored properties, hence the
		// null checks.
		if(deletedEntries!=null)result.addAll(deletedEntries);
		if(syncEntities!=null)result.addAll(syncEntities);
		return result;
	}

	private ArrayList<SyncEntity> createEntitiesFromGCal(
			List<CalendarEventEntry> entries) throws ConnectorException {
		ArrayList<SyncEntity> r=new ArrayList<SyncEntity>();
		for (CalendarEventEntry entry : entries) {
			addTaskFromEntry(r, entry);
		}
		return r;
	}

	// recurring events and their exceptions are not synchronized
	private void addTaskFromEntry(ArrayList<SyncEntity> r, CalendarEventEntry entry) throws ConnectorException {
		// Events that have a recurrence or are exceptions of another event are skipped.
		if(entry.getRecurrence()==null && entry.getOriginalEvent()==null) {
			addNonRecurringTask(r, entry);
		}
	}

	private void addNonRecurringTask(ArrayList<SyncEntity> r, CalendarEventEntry entry) throws ConnectorException {
		// The event's self link is the key stored as the "eID" property value.
		Task task = getTaskForUrl(entry.getSelfLink().getHref());
		if(task!=null) {
			createTaskUpdates(r,task,entry);
			createTaskProperties(r,task,entry);
		}else{
			// With no stored mapping, an unmapped task with the same label and dates is adopted
			// instead of creating a duplicate.
			task = findSimilarTask(entry);
			if(task==null){
				createNewTask(r, entry);
			}else{
				createTaskUpdates(r,task,entry);
				createTaskProperties(r,task,entry);		
			}
		}
	}


	private void createNewTask(ArrayList<SyncEntity> r,
			CalendarEventEntry entry) {
		SyncEntity task = createNewTask(entry);
		// createNewTask(entry) has just decremented taskIdCounter, so this is the new task's id,
		// for example "-1"; swapping these two lines would link the connection to the wrong id.
		SyncEntity taskConnection = createTaskConnectionEntity(taskIdCounter+"");
		SyncEntity tcp = createTaskConnectionPropertyEntity(entry.getSelfLink().getHref());
		r.add(task);
		r.add(taskConnection);
		r.add(tcp);
	}


	private SyncEntity createNewTask(CalendarEventEntry entry) {
		SyncEntity task = createTaskEntity();
		List<When> times = entry.getTimes();
		// Only the first time range of the event is used; an event with an empty times list would
		// throw here.
		Date startDate=DateTimeHelper.getDate(times.get(0).getStartTime(),false);
		Date dueDate = DateTimeHelper.getDate(times.get(0).getEndTime(),true);	
		task.setEntityId(--taskIdCounter+"");
		// Values follow the property order set in createTaskEntity: label, startDate, dueDate,
		// description, parent.
		Object[] newState = {entry.getTitle().getPlainText() , startDate ,
				dueDate  , entry.getPlainTextContent() , rootProject};
		task.setNewState(Identifiable.Util.idifyComplexTypes(newState));
		return task;
	}

	private void createTaskProperties(ArrayList<SyncEntity> r,
			Task t, CalendarEventEntry entry) {
		// Skips when the task already has a connection, either stored or among the entities
		// produced so far in this run, so two events matching one task give only one mapping.
		if(isTaskConnectionExists(t.getId(),r)) return;
		String url = entry.getSelfLink().getHref();
		String taskId = t.getId();
		SyncEntity taskConnection = createTaskConnectionEntity(taskId);
		SyncEntity tcp = createTaskConnectionPropertyEntity(url);
		// Remembers the pending task-to-URL link so getTaskForUrl can still find the task before
		// the new connection is stored.
		connector.getMappedIds().put(taskId, url);
		r.add(taskConnection);
		r.add(tcp);

	}

	/**
	 * Checks the stored properties first, then scans the TaskConnection entities already in the
	 * list for one whose "task" value equals the id.
	 */
	private boolean isTaskConnectionExists(String taskId,ArrayList<SyncEntity> createdEntities) {
		List<TaskConnectionProperty> tcps = 
			ConnectorDatabaseQueries.findTaskConnectionPropertyByTask(taskId
					,connector.getIdentifier());
		ConnectorDatabaseQueries.logMappingErrors(tcps);
		if(tcps!=null && !tcps.isEmpty())
			return true;
		String connType = TaskConnection.class.getSimpleName();
		for (SyncEntity entity : createdEntities) {
			if(!connType.equals(entity.getEntityType()))
				continue;
			String[] props = entity.getProperties();
			Object[] state = entity.getNewState();
			for (int i = 0; i < props.length; i++) {
				if("task".equals(props[i]) && taskId.equals(state[i]))
					return true;
			}
		}
		return false;
	}

	private SyncEntity createTaskConnectionEntity(String taskId) {
		SyncEntity taskConnection = new SyncEntity();
		taskConnection.setEntityType(TaskConnection.class.getSimpleName());
		taskConnection.setProperties(new String[]{"task","connectionInfo"});
		taskConnection.setEntityId(--taskConnectionIdCounter+"");
		// State order matches the properties: the task id, then this connector's identifier.
		taskConnection.setNewState(new Serializable[]{taskId,connector.getIdentifier()});
		return taskConnection;
	}

	private SyncEntity createTaskConnectionPropertyEntity(String href) {
		SyncEntity tcp = new SyncEntity();
		tcp.setEntityType(TaskConnectionProperty.class.getSimpleName());
		tcp.setProperties(new String[]{"taskConnection","key","value"});
		tcp.setEntityId(--taskConnectionPropertyIdCounter+"");
		// The property points at the connection through the current taskConnectionIdCounter, so it
		// must be built straight after its connection, as both callers do.
		tcp.setNewState(new Serializable[]{taskConnectionIdCounter,"eID",href});
		return tcp;
	}

	/**
	 * Matches on label plus both dates, or on one equal date where the stored other date is null.
	 * A match already mapped to another URL is skipped; the first task with no URL or with the
	 * event's edit link wins. Any error is logged, the transaction rolled back and null returned.
	 */
	private Task findSimilarTask(CalendarEventEntry entry) throws ConnectorException {
		Session session = ServiceLocator.findService(SessionFactoryProvider.class)
		.getSessionFactory().getCurrentSession();
		try {
			session.beginTransaction();
			//we're looking for the same task viewed from a different source
			String gLabel = entry.getTitle().getPlainText();
			List<When> times = entry.getTimes();
			Date startDate=DateTimeHelper.getDate(times.get(0).getStartTime(),false);
			Date dueDate = DateTimeHelper.getDate(times.get(0).getEndTime(),true);
			String queryString="from Task where label = :label and ((startDate = :startDate and dueDate = :dueDate)" +
			"or (startDate is null and dueDate = :dueDate)" +
			"or(startDate = :startDate and dueDate is null))";
			List<Task> list = session.createQuery(queryString)
			.setString("label", gLabel)
			.setTimestamp("startDate", startDate)
			.setTimestamp("dueDate", dueDate)
			.list();
			// Committed before the loop; the loop only reads ids from the loaded tasks.
			session.getTransaction().commit();
			String entryUrl = entry.getEditLink().getHref();
			for (Task task : list) {
				String taskUrl = connector.getUrlForEntity(task.getId());
				if(taskUrl!=null && !entryUrl.equals(taskUrl))
					continue;
				return task;
			}
			return null;
		} catch (Exception e) {
			log.error(e,e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				log.error(e1,e1);
			}
			return null;
		}
	}

	/**
	 * Uses the first stored property for the URL and drops that task from the pending map, since
	 * its mapping is now stored. The pending map is only searched when a property exists but has
	 * no task; a URL with no stored property returns null at once.
	 */
	private Task getTaskForUrl(String url) throws ConnectorException {
		List<TaskConnectionProperty> props = ConnectorDatabaseQueries.
		findTaskConnectionProperty(url,this.connector.getIdentifier());
		if(props==null || props.isEmpty()) return null;
		ConnectorDatabaseQueries.logMappingErrors(props);
		TaskConnectionProperty prop = props.get(0);
		Task task=null;
		if(prop!=null){
			task=prop.getTaskConnection().getTask();
		}
		if(task!=null) {
			connector.getMappedIds().remove(task.getId());
			return task;
		}
		HashMap<String, String> idMap = connector.getMappedIds();
		Iterator<Map.Entry<String, String>> ids = idMap.entrySet().iterator();
		while(ids.hasNext()) {
			Map.Entry<String,String> idToUrl = ids.next();
			String value = idToUrl.getValue();
			if(!url.equals(value))
				continue;
			// The first map entry whose URL matches and whose task loads ends the search.
			task = ServiceLocator.findService(LorreNixService.class).getTask(idToUrl.getKey(), true);
			if(task!=null)
				break;
		}
		return task;
	}


	/**
	 * Collects label, date and description differences and adds a single Task update record only
	 * if at least one was found.
	 */
	private void createTaskUpdates(ArrayList<SyncEntity> r, Task t, 
			CalendarEventEntry entry){
		if(t==null||entry==null){
			log.error("Can't compare if task or google calendar event is null ");
			return;
		}
		ArrayList<SyncEntityItem> changes = new ArrayList<SyncEntityItem>();
		addChangeIfLabelDiffers(changes,entry,t);
		addChangeIfDatesDiffer(changes,entry,t);
		addChangeIfDescriptionDiffers(changes,entry,t);
		SyncEntity syncEntity = createSyncEntity(changes,t);
		if(syncEntity!=null)
			r.add(syncEntity);
	}

	private void addChangeIfDescriptionDiffers(ArrayList<SyncEntityItem> changes,
			CalendarEventEntry entry, Task t) {
		String taskDesc = t.getDescription();
		String entryDesc = entry.getPlainTextContent();
		if(!ObjectUtil.equals(taskDesc, entryDesc)){
			// The task's value is passed first and the event's second, as in the other change
			// checks.
			changes.add(new SyncEntityItem("description",taskDesc,entryDesc));
		}
	}



	private void addChangeIfLabelDiffers(ArrayList<SyncEntityItem> changes,
			CalendarEventEntry entry, Task t) {
		String taskLabel = t.getLabel();
		String entryTitle = entry.getTitle().getPlainText();
		// A task with a null label never yields a label change, even if the event has a title.
		if ( taskLabel!=null && !taskLabel.equals(entryTitle)){
			changes.add(new SyncEntityItem("label",taskLabel,entryTitle));
		}
	}

	private void addChangeIfDatesDiffer(ArrayList<SyncEntityItem> changes,
			CalendarEventEntry entry, Task t) {
		List<When> times = entry.getTimes();
		Date startDate=DateTimeHelper.getDate(times.get(0).getStartTime(),false);
		Date dueDate = DateTimeHelper.getDate(times.get(0).getEndTime(),true);
		boolean startMissing = t.getStartDate()==null;
		boolean dueMissing = t.getDueDate()==null;
		// When the event's start and end dates are equal, only dates the task already has are
		// corrected and missing ones stay missing. For example, with both event dates at 10:00,
		// task start null and task due 9:00, only a dueDate change is added. Otherwise a missing
		// date is also filled in.
		boolean incomingDatesSame = startDate.compareTo(dueDate)==0;
		if(incomingDatesSame){
			if(!startMissing && t.getStartDate().compareTo(startDate)!=0)
				changes.add(new SyncEntityItem("startDate",t.getStartDate(),startDate));
			if(!dueMissing && t.getDueDate().compareTo(dueDate)!=0)
				changes.add(new SyncEntityItem("dueDate",t.getDueDate(),dueDate));
		}else {
			if(startMissing || t.getStartDate().compareTo(startDate)!=0)
				changes.add(new SyncEntityItem("startDate",t.getStartDate(),startDate));
			if(dueMissing||t.getDueDate().compareTo(dueDate)!=0)
				changes.add(new SyncEntityItem("dueDate",t.getDueDate(),dueDate));
		}

	}

	private SyncEntity createSyncEntity(ArrayList<SyncEntityItem> changes, 
			Task t) {
		// No differences means no record, so an unchanged task adds nothing to the result.
		if(changes.size()>0){
			return createSyncEntity(t.getId(),Task.class.getSimpleName(),changes);
		}
		return null;
	}

	private SyncEntity createSyncEntity(String id,String type,
			ArrayList<SyncEntityItem> changes) {
		// Parallel arrays: index i of fields, newValues and oldValues all describe the same
		// change.
		String[] fields = new String[changes.size()];
		Serializable[] newValues = new Serializable[changes.size()];
		Serializable[] oldValues = new Serializable[changes.size()];
		for (int i = 0; i < changes.size(); i++) {
			SyncEntityItem item = changes.get(i);
			fields[i]=item.field;
			newValues[i]=item.newValue;
			oldValues[i]=item.oldValue;
		}
		SyncEntity entity=new SyncEntity();
		entity.setEntityId(id);
		entity.setEntityType(type);
		entity.setProperties(fields);
		entity.setNewState(newValues);
		entity.setOldState(oldValues);
		return entity;
	}

	private ArrayList<SyncEntity> createDeleteEntries(
			List<CalendarEventEntry> gCalEntries) {
		// All stored properties for this connector, of any key.
		List<TaskConnectionProperty> properties = ConnectorDatabaseQueries.getTaskConnectionProperties(this.connector.getIdentifier());
		if(properties!=null && !properties.isEmpty()){
			HashSet<Task> deletedTasks = new HashSet<Task>();
			// Sized for the two delete records that each vanished mapping adds.
			ArrayList<SyncEntity> result=new ArrayList<SyncEntity>(properties.size()*2);
			for(TaskConnectionProperty property:properties){
				Task task = handleDeletedGoogleEntry(gCalEntries, result, property);
				if(task!=null)
					deletedTasks.add(task);
			}
			// Runs after the vanished-event pass, so its deletes follow those records in the
			// result.
			killDuplicateMappings(properties, result);
			// Archive flags come last; the set keeps one flag per task even when several of its
			// properties pointed to vanished events.
			for (Task task : deletedTasks) {
				result.add(markAsArchived(task));
			}
			return result;
		}
		return null;
	}

	/**
	 * The first "eID" property seen for a URL keeps its connection; the connection of each later
	 * one is marked. Then every property of a marked connection, whatever its key, gets a delete
	 * record, followed by the connection itself.
	 */
	private void killDuplicateMappings(
			List<TaskConnectionProperty> properties, ArrayList<SyncEntity> result) {
		HashSet<String> urls = new HashSet<String>();
		HashSet<TaskConnection>connectionsToDie = 
			new HashSet<TaskConnection>();
		for (TaskConnectionProperty property : properties) {
			if(!"eID".equals(property.getKey()))
				continue;
			String url = property.getValue();			
			if(urls.contains(url)){
				log.info("Kill duplicate mapping for the same url: "+property);
				connectionsToDie.add(property.getTaskConnection());
				continue;
			}
			urls.add(url);
		}
		for (TaskConnectionProperty property : properties) {
			if(connectionsToDie.contains(property.getTaskConnection()))
				result.add(createDeleteEntry(property));
		}
		for (TaskConnection conn : connectionsToDie) {
			result.add(createDeleteEntry(conn));
		}
	}

	private Task handleDeletedGoogleEntry(List<CalendarEventEntry> gCalEntries,
			ArrayList<SyncEntity> result, TaskConnectionProperty property) {
		// The property value is compared against each event's self link; a value found in none
		// counts as a vanished event.
		if(isMissing(gCalEntries,property.value)){
			Task task = property.getTaskConnection().getTask();
			log.debug("Marking task for deletion: "+task);
			result.add(createDeleteEntry(property));
			result.add(createDeleteEntry(property.getTaskConnection()));
			// Tasks already archived are not returned, so they get no second archive record.
			if(task!=null && !task.isArchived())
				return task;
		}
		return null;
	}

	/**
	 * A delete record carries the entity's type and id, no properties, a null new state and an
	 * empty old state.
	 */
	private SyncEntity createDeleteEntry(Identifiable i) {
		SyncEntity syncEntity = new SyncEntity();
		syncEntity.setEntityType(i.getClass().getSimpleName());
		syncEntity.setEntityId(i.getId());
		syncEntity.setProperties(new String[0]);
		syncEntity.setNewState(null);
		syncEntity.setOldState(new Serializable[0]);
		return syncEntity;
	}

	/**
	 * Records the change of the "archived" flag from false to true.
	 */
	private SyncEntity markAsArchived(Task t) {
		SyncEntity syncEntity = new SyncEntity();
		syncEntity.setEntityType(t.getClass().getSimpleName());
		syncEntity.setEntityId(t.getId());
		syncEntity.setProperties(new String[]{"archived"});
		syncEntity.setNewState(new Serializable[]{true});
		syncEntity.setOldState(new Serializable[]{false});
		return syncEntity;
	}

	private SyncEntity createTaskEntity() {
		SyncEntity task = new SyncEntity();
		task.setEntityType(Task.class.getSimpleName());
		task.setProperties(new String[]{"label","startDate","dueDate","description","parent"});
		return task;
	}

	/**
	 * Linear scan of all events for each property, so the delete pass costs properties times
	 * events comparisons.
	 */
	private boolean isMissing(List<CalendarEventEntry> gCalEntries, String id) {
		for (CalendarEventEntry entry : gCalEntries) {
			if(entry.getSelfLink().getHref().equals(id))
				return false;
		}
		return true;
	}

}
