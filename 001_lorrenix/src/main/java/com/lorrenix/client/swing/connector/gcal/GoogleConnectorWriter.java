/*
 * Pushes local task changes to a Google calendar. Each sync entity for a task that was created,
 * deleted, or changed in a significant property is processed. If the task was deleted or archived,
 * its linked Google events are found through stored connection properties and removed. Otherwise a
 * simple, unarchived task with a mapped edit URL has its event updated when something differs.
 * With no mapped URL, an existing event with the same label and dates is adopted, or a new event
 * is inserted and its edit URL stored in the connector's mapped ids. Start and due dates become a
 * single event time, widened to whole days when only one of them counts as all-day.
 */
package com.lorrenix.client.swing.connector.gcal;

import com.google.gdata.client.calendar.CalendarQuery;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.extensions.EventEntry;
import com.google.gdata.data.extensions.When;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.lorrenix.client.swing.connector.ConnectorException;
import com.lorrenix.client.swing.connector.IConnectorWriter;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.DateUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleConnectorWriter implements IConnectorWriter {

	private static final Log log = LogFactory.getLog(GoogleConnectorWriter.class);
	/**
	 * Supplies the Google service and feed URLs, and the map from task id to event edit URL that
	 * this writer fills in.
	 */
	private final GoogleCalendarConnector connector;

	public GoogleConnectorWriter(GoogleCalendarConnector googleCalendarConnector) {
		this.connector = googleCalendarConnector;
	}

	/**
	 * Always returns true; failures surface only as exceptions, which stop the loop, so later
	 * entities in the list are not sent.
	 */
	public boolean send(List<SyncEntity> entities) throws ConnectorException, IOException, ServiceException {
		log.debug("Sync sent entities: " + entities); 
		handleEntities(entities);
		return true;
	}

	private void handleEntities(List<SyncEntity> entities) throws IOException, ServiceException,
			ConnectorException {
		for (SyncEntity entity : entities) {
			handleEntity(entity);
		}
	}

	private void handleEntity(SyncEntity entity) throws IOException, ServiceException, ConnectorException {
		// Entities of any other type are ignored.
		if ("Task".equals(entity.getEntityType()) && isTaskHandlable(entity)) {
			handleTaskEntity(entity);
		}
  	}

	/**
	 * A change limited to properties outside this set leaves the calendar untouched.
	 */
	private static final HashSet<String> SIGNIFICANT_PROPERTIES = new HashSet<String>(Arrays.asList("label","dueDate", "startDate","description","archived"));	
	
	private boolean isTaskHandlable(SyncEntity entity) {
		// created or deleted
		if (entity.getOldState() == null || entity.getNewState() == null) return true;
		
		String[] properties = entity.getProperties();
		for (int i = 0; i < properties.length; i++) {
			if (SIGNIFICANT_PROPERTIES.contains(properties[i])) return true;
		}
		
		return false;
	}

	private void handleTaskEntity(SyncEntity entity) throws IOException, ServiceException,
				MalformedURLException, ConnectorException {

		log.debug("GCal going to check and write to calendar: " + entity);
		// Runs first so that deleted or archived tasks have their events removed and skip the
		// update. Because the project check comes after it, deletion happens for projects too.
		boolean archived = handleArchivedTask(entity);
		
	    LorreNixService service = ServiceLocator.findService(LorreNixService.class);
	    Task task = service.getTask(entity.getEntityId(), true);
	    // A task that is not simple is treated as a project and never written. A null task passes
	    // here but is dropped in the update step.
	    boolean isTaskAProject = (task != null && !task.isSimple());
	    if (isTaskAProject) return;


	    if (!archived) {
        	updateEntryOrCreateIfMissing(entity);	    	
	    }
	}

	private void updateEntryOrCreateIfMissing(SyncEntity entity) throws MalformedURLException, IOException, ServiceException,
			ConnectorException {
		
		// A null URL means this task has no mapped Google event yet.
		String url = connector.getUrlForEntity(entity.getEntityId());
					
	    LorreNixService service = ServiceLocator.findService(LorreNixService.class);
	    Task task = service.getTask(entity.getEntityId(), true);
	    // The task is read again; a missing or archived task writes nothing.
	    if (task == null || task.isArchived()) return;
		
	    
		if (url == null) {
		    // Before creating an event, an existing one with the same label and dates is looked
		    // for, so a repeated sync does not duplicate events.
		    String matchUrl = findExactGoogleMatch(task);
		    if (matchUrl == null) {
		    	createNewCalendarEntry(task);
		    } else {
		    	// fill also local map before next sync
		    	connector.getMappedIds().put(task.getId(), matchUrl);
		    }
		}
		else {
			updateEntryOrCreateIfMissing(url, task);
		}
	    
	}
	
	private String findExactGoogleMatch(Task task) throws IOException, ServiceException {
		if (task == null) return null;
		// Without any date or a label there is nothing to compare, so there is no match.
		if (task.getStartDate() == null && task.getDueDate() == null) return null;
		if (task.getLabel() == null) return null;
	    CalendarQuery myQuery = createQueryForFindingMatch(task);
		// The query only returns events starting within one day either side of the task; see
		// createQueryForFindingMatch.
		CalendarEventFeed resultFeed = connector.service.query(myQuery, CalendarEventFeed.class);
		List<CalendarEventEntry> entries = connector.getAllEntries(resultFeed);
		for (CalendarEventEntry entry: entries) {
			List<When> times = entry.getTimes();
			// Entries without times can never match.
			if (times.size() > 0) {
				boolean labelEquals = task.getLabel().equals(entry.getTitle().getPlainText());
				if (!labelEquals) continue;
				
				Date dueDate = task.getDueDate();
				Date startDate = task.getStartDate();
				boolean dueDateNotNull = dueDate != null;
				boolean startDateNotNull = startDate != null;
				boolean dueDatesAreEqual = true;
				boolean startDatesAreEqual = true;
				Date gDate;
				// Only task dates that are set are compared, and an unset one counts as equal. The
				// start is checked against the first When's start and the due date against its
				// end, with compareTo requiring equal milliseconds.
				if (startDateNotNull) {
					DateTime startTime = times.get(0).getStartTime();
					gDate = DateTimeHelper.getDate(startTime, false);
					startDatesAreEqual = startDate.compareTo(gDate) == 0;
				}
				if (dueDateNotNull) {
					DateTime endTime = times.get(0).getEndTime();
					gDate = DateTimeHelper.getDate(endTime, true);
				    dueDatesAreEqual = dueDate.compareTo(gDate) == 0;
				}
				// The first matching entry wins, and its edit link becomes the mapped URL.
				if (dueDatesAreEqual  && startDatesAreEqual) {
					// so this is an exact match
					return entry.getEditLink().getHref();
				}
			}
		}
		return null;
	}

	private CalendarQuery createQueryForFindingMatch(Task task) throws MalformedURLException {
		 CalendarQuery myQuery = new CalendarQuery(connector.getAllFeedUrl());
		 Date startDate = task.getStartDate();
		 // Falls back to the due date; findExactGoogleMatch has already made sure at least one
		 // date is set.
		 if (startDate == null) startDate = task.getDueDate();
		 Calendar cal = Calendar.getInstance();
		 cal.setTime(startDate);
		 // Example: a start of 10 March 14:00 gives a minimum of 9 March 14:00, and after adding
		 // two days below, a maximum of 11 March 14:00.
		 cal.add(Calendar.DAY_OF_YEAR, -1);		 
		 myQuery.setMinimumStartTime(DateTimeHelper.createDateTime(cal.getTime(), false));
		 
		 cal.add(Calendar.DAY_OF_YEAR, 2);
		 myQuery.setMaximumStartTime(DateTimeHelper.createDateTime(cal.getTime(), false));
		return myQuery;
	}

	private boolean handleArchivedTask(SyncEntity entity) throws IOException, ServiceException {
		String[] properties = entity.getProperties();
		Object[] newState = entity.getNewState();
		// if deleted
		if (newState == null) {
			this.deleteEntityWithId(entity.getEntityId());
			return true;
		}
		// Properties and new state are read at the same index. Only an "archived" entry set to
		// TRUE deletes; false or null returns false and lets the update run.
		for (int i = 0; i < properties.length; i++) {
			String property = properties[i];
			if ("archived".equals(property)) {
				if (Boolean.TRUE.equals(newState[i])) {
		    		deleteEntityWithId(entity.getEntityId());
		    		return true;
				}
				return false;
			}
		}
		return false;		
	}

	private void updateEntryOrCreateIfMissing(String url, Task task) throws MalformedURLException,
				IOException, ServiceException {
		URL entryUrl = new URL(url);
		try {
			  // The current entry is fetched and written back only when label, description or
			  // times differ, which avoids needless writes.
			  CalendarEventEntry entry = connector.service.getEntry(entryUrl, CalendarEventEntry.class);
			  if (hasDifferences(task, entry)) {
				 updateEntryFields(task, entry);
				 log.debug("Writing to Google entry with name: " + entry.getTitle().getPlainText() + " for task with id  " + task.getId());
				 entry.update();
			  }
		} catch (ResourceNotFoundException rnfe) {
			// the entry has been deleted
		}		
	}

  	private boolean hasDifferences(Task task, CalendarEventEntry entry) {
			// A null label or description on the task is never treated as a difference.
			if (task.getLabel() != null && !task.getLabel().equals(entry.getTitle().getPlainText())) return true;
  			if (task.getDescription() != null && !task.getDescription().equals(entry.getPlainTextContent())) return true;
  			if (haveEntryTimesChanged(entry, task.getStartDate(), task.getDueDate())) return true;
  			return false;
  	}

	private void createNewCalendarEntry(Task task) throws IOException, ServiceException, MalformedURLException {
		Date start = task.getStartDate();
		Date due = task.getDueDate();
		
		// A task with no dates is never put on the calendar. A single date serves as both ends,
		// and a due date before the start aborts: start on the 5th, due on the 3rd creates
		// nothing.
		if (start == null && due == null) return;
		
		if (start == null) {
			start = due;
		} else if (due == null) {
			due = start;
		}
		if (due.before(start)) return;
		
		// The fetched feed only serves to build a blank entry. The insert goes to the all-events
		// URL, and the returned edit link is stored so later syncs update the event instead of
		// creating it again.
		CalendarEventFeed myFeed = connector.getGCalFeed(connector.getAllFeedUrl()); 
		CalendarEventEntry entry = getEventFromTask(myFeed, task);
		if (entry != null) {
			log.debug("Inserting entry: " + entry);
			CalendarEventEntry insertedEntry = connector.service.insert(connector.getAllFeedUrl(), entry);
			connector.getMappedIds().put(task.getId(), insertedEntry.getEditLink().getHref());
			log.debug(connector.getMappedIds());			
		}
	}
	
	private CalendarEventEntry getEventFromTask(CalendarEventFeed gCalFeed, Task task) {

		CalendarEventEntry entry = gCalFeed.createEntry();
		return updateEntryFields(task, entry);		
	}
	
	private CalendarEventEntry updateEntryFields(Task task, CalendarEventEntry entry) {

		Date startDate = task.getStartDate();
		Date dueDate = task.getDueDate();
		
		// Returns null when there are no dates; getEventFromTask passes this on and
		// createNewCalendarEntry then inserts nothing.
		if (startDate == null && dueDate == null) return null;
		
		if (startDate == null) {
			// A missing date is copied from the other, and reversed dates are swapped, so from
			// here on start is never after due.
			startDate = task.getDueDate();
		} else if (dueDate == null) {
			dueDate = task.getStartDate();
		}
		if (startDate.after(dueDate)) {
			Date temp = startDate;
			startDate = dueDate;
			dueDate = temp;
		}

  		entry.setTitle(new PlainTextConstruct(task.getLabel()));
		entry.setContent(new PlainTextConstruct(task.getDescription()));
		
		updateEntryTimes(entry, startDate, dueDate);
		return entry;
	}

	private void updateEntryTimes(CalendarEventEntry entry, Date startDate,
				Date dueDate) {

		When eventTimes;
		List<When> times = entry.getTimes();
		// The entry's first When is reused so an update edits it in place; a new When is attached
		// at the end only when the list was empty.
		if (times.size() >= 1) {
			eventTimes = times.get(0);
		} else {
			eventTimes = new When();
		}
		
  		// When DateUtil.isAllDayEvent differs for the two dates, both become date-only: a due date
  		// with a time moves to the start of the next day, and a start with a time is cut to its
  		// day. Example: due 4th 15:00 gives an end on the 5th.
  		boolean onlyOneIsAllDay = DateUtil.isAllDayEvent(startDate) != DateUtil.isAllDayEvent(dueDate);
		DateTime endTime;
		DateTime startTime;
		if (onlyOneIsAllDay) {
			if (!DateUtil.isAllDayEvent(dueDate)) {
				// extend the end to the next whole day
				endTime = DateTimeHelper.createDateTime(DateUtil.addOneDay(DateUtil.getDayOnlyDate(dueDate)),true);  		  					
			} else {
				endTime = DateTimeHelper.createDateTime(dueDate,true);
			}
  			
			if (!DateUtil.isAllDayEvent(startDate)) {
				// cut the start down to the whole day
				startTime = DateTimeHelper.createDateTime(DateUtil.getDayOnlyDate(startDate),false);  		  					
			} else {
				startTime = DateTimeHelper.createDateTime(startDate,false);
			}
  			
	  		startTime.setDateOnly(true);
	  		endTime.setDateOnly(true);
  		} else {
  			// Calculate start and end times for calendar event.
  			startTime = DateTimeHelper.createDateTime(startDate,false);
  			// When both dates are of the same kind, they are converted directly, with the end flag
  			// true for the due date.
  			endTime = DateTimeHelper.createDateTime(dueDate,true);	  			
  		}
  		// The earlier value is always set as the start. Equal values take the else branch, which
  		// gives the same result.
  		if (startTime.compareTo(endTime) < 0) {
	  		eventTimes.setStartTime(startTime);
	  		eventTimes.setEndTime(endTime);
  		} else {
  			eventTimes.setStartTime(endTime);
  			eventTimes.setEndTime(startTime);
  		}
  		
  		if (times.size() == 0) entry.addTime(eventTimes);
	}

  	/**
  	 * Repeats the date-to-DateTime conversion of updateEntryTimes, then compares the result with
  	 * equals against the first When's start and end.
  	 */
  	private boolean haveEntryTimesChanged(CalendarEventEntry entry,
  			Date startDate, Date dueDate) {
		When eventTimes;
		List<When> times = entry.getTimes();
		if (times.size() >= 1) {
			eventTimes = times.get(0);
		} else {
			// An entry with no times counts as changed only if the task has a date.
			if (startDate != null || dueDate != null) return true;
			return false;
		}
		
  		boolean onlyOneIsAllDay = DateUtil.isAllDayEvent(startDate) != DateUtil.isAllDayEvent(dueDate);
		DateTime endTime;
		DateTime startTime;
		if (onlyOneIsAllDay) {
			if (!DateUtil.isAllDayEvent(dueDate)) {
				// extend the end to the next whole day
				endTime = DateTimeHelper.createDateTime(DateUtil.addOneDay(DateUtil.getDayOnlyDate(dueDate)),true);  		  					
			} else {
				endTime = DateTimeHelper.createDateTime(dueDate,true);
			}
  			
			if (!DateUtil.isAllDayEvent(startDate)) {
				// cut the start down to the whole day
				startTime = DateTimeHelper.createDateTime(DateUtil.getDayOnlyDate(startDate),false);  		  					
			} else {
				startTime = DateTimeHelper.createDateTime(startDate,false);
			}
  			
  			if (startTime != null) startTime.setDateOnly(true);
	  		if (endTime != null) endTime.setDateOnly(true);
  		} else {
  			// Calculate start and end times for calendar event.
  			startTime = DateTimeHelper.createDateTime(startDate,false);
  			endTime = DateTimeHelper.createDateTime(dueDate,true);	  			
  		}
  		
  		// Any difference in start or end flags a change.
  		if (!eventTimes.getStartTime().equals(startTime)) return true;
  		if (!eventTimes.getEndTime().equals(endTime)) return true;
  		return false;
	}
  	
	private void deleteEntityWithId(String entityId) throws IOException,
				ServiceException {
		log.debug("deleting " + entityId);
		// Every stored connection property for this task and connector is treated as an edit URL,
		// so all linked events are deleted.
		List<TaskConnectionProperty> tcps = ConnectorDatabaseQueries.findTaskConnectionPropertyByTask(entityId, connector.getIdentifier());

		// With no stored link, there is nothing on Google to delete.
		if (tcps == null || tcps.isEmpty()) return;
		for (TaskConnectionProperty prop : tcps) {
			deleteGoogleEvent(prop.getValue());
			log.debug("deleting"+prop);
		}
	}

	private void deleteGoogleEvent(String editUrl) throws MalformedURLException, IOException, ServiceException {
		try {
			if (editUrl == null) return;
		    URL entryUrl = new URL(editUrl);
			  // The entry is fetched and then deleted through itself; a not-found error is
			  // swallowed, so deleting an event twice is harmless.
			  EventEntry retrievedEntry = connector.service.getEntry(entryUrl, EventEntry.class);
			  log.debug("Deleteing: " + retrievedEntry);
			  retrievedEntry.delete();
		} catch (ResourceNotFoundException rnfe) {
			// the entry has been deleted allready
			log.debug("Event entry probably allready deleted " + rnfe.getMessage());			
		}		
	}
}
