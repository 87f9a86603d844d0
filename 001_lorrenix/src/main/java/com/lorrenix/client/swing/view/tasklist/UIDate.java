package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.UIConfConfigurable;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds a short display text for a date relative to a reference calendar. The text is computed
 * once in the constructor, and only setUiValue changes it afterwards.
 */
public class UIDate {

	private String uiValue;
	
	DateFormat dateFormatter = UIConfConfigurable.Formatters.createDateFormatter();
	
	public UIDate(Date date) {
		this(date, Calendar.getInstance());
	}
	
	/**
	 * The field initializer has already created the default formatter by now, so this assignment
	 * replaces it.
	 */
	public UIDate(Date time, DateFormat format, Calendar current) {
		// Make sure the provided date formatter gets used
		this.dateFormatter = format;
		
		calc(time, current);
	}
	
	public UIDate(Date date, Calendar current) {
    	calc(date, current);
    }
	
    /**
     * A null date gives an empty string, not a formatted value.
     */
    private void calc(Date date, Calendar current) {
    	// If date is not set, only simple value representation can be applied
    	if (date == null) {
    		uiValue = "";
    		return;
    	}
    	
    	// Convert due date to calendar to allow using related operators
        Calendar cal = (Calendar) current.clone();
        cal.setTime(date);
        
        // Dates with non-zero seconds get a day based representation
        if (cal.get(Calendar.SECOND) != 0) {
	        // Check whether we are lucky to have today, tomorrow or yesterday due date in effect
        	boolean closeMod = false;
        	// Dates with non-zero seconds are shown by day. Dates with zero seconds go to the
        	// relative time branch below.
        	int closeDiff = 0;
        	Calendar currentDay = (Calendar) current.clone();	// Prepare earliest day to test
        	// The scan covers 61 days, from -30 to +30. Only day of year and year are compared, so
        	// time of day is ignored. A date outside the window leaves closeMod false and
        	// closeDiff 0, so it falls through to the formatted date.
        	currentDay.add(Calendar.DAY_OF_MONTH, -30);
        	// Iterate across past 30 days and sure 30 days in the future to see if current due date matches any of them
        	for (int diff = -30; diff <= 30; diff++) {
        		boolean dayOfYearSame = cal.get(Calendar.DAY_OF_YEAR) == currentDay.get(Calendar.DAY_OF_YEAR),
        				yearSame = cal.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR);
        		// Is current date same from the day and year point of view?
        		if (dayOfYearSame && yearSame) {
        			// We found the day -> remember the diff for further processing and end
        			closeMod = true;
        			closeDiff = diff;
        			break;
        		} else {
        			// We are still searching -> move to next day
        			currentDay.add(Calendar.DAY_OF_MONTH, 1);
        		}
        	}
        	
        	// If we found close day modificator, return it's symbolic representation
        	if (closeMod && closeDiff >= -1 && closeDiff <= 1) {
        		switch (closeDiff) {
					case -1: 
						uiValue = Days.YESTERDAY.getName();
						return;
					case 0: 
						uiValue = Days.TODAY.getName();
						return;
					case 1: 
						uiValue = Days.TOMORROW.getName();
						return;
				}
        	}
        	
        	// If there is no symbolic representation available for given date, we want to get at least x days in future or x days ago representation
        	if (closeDiff > 1) {
        		// For example, closeDiff 5 gives IN_X_DAYS filled with 5.
        		uiValue = MessageFormat.format(Tr.IN_X_DAYS, closeDiff);
        		return;
        	} else if (closeDiff < -1) {
        		uiValue = MessageFormat.format(Tr.X_DAYS_AGO, (-1)*closeDiff);
        		return;
        	}
        	
        	// If even that is not possible, simply return right formatted date value
            uiValue = dateFormatter.format(date);
        	return;
        } else {
        	TimeZone tz = TimeZone.getDefault();
        	// Both instants are shifted by the default zone offset, so dividing by 86400000 below
        	// counts local calendar days.
        	long dateLocalMillis = cal.getTimeInMillis() + tz.getOffset(cal.getTimeInMillis());
        	long currentLocalMillis = current.getTimeInMillis() + tz.getOffset(current.getTimeInMillis());
        	// Calculate in which period from current datetime task is planned
        	long diff = dateLocalMillis - currentLocalMillis;
        	
        	// Tell now...
        	long seconds = Math.round(((double)diff)/1000);
        	// Each unit is rounded from the already rounded smaller unit. For example, 90 seconds
        	// rounds to 2 minutes, and 89 seconds rounds to 1.
        	long minutes = Math.round(((double)seconds)/60);
        	long hours = Math.round(((double)minutes)/60);
        	long days = Math.round(((double)hours)/24);
        	
        	// A difference under half a second rounds to 0 seconds and shows RIGHT_NOW.
        	if (seconds > 0) {
        		if (seconds < 60) {
        			uiValue = MessageFormat.format((seconds==1) ? Tr.IN_X_SECOND : Tr.IN_X_SECONDS, seconds);
        		} else if (minutes < 60) {
        			uiValue = MessageFormat.format(minutes==1 ? Tr.IN_X_MINUTE : Tr.IN_X_MINUTES, minutes);
        		} else if (hours < 24) {
        			uiValue = MessageFormat.format(hours==1 ? Tr.IN_X_HOUR : Tr.IN_X_HOURS, hours);
        		} else {
        			// Determine whether we are in the same day
        			Calendar tomorrow = (Calendar)current.clone();
        			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        			boolean sameDay = cal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)
        					&& cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR);
        			if (sameDay) {
        				uiValue = Days.TOMORROW.getName();
        			} else {
        				// This counts local midnights crossed, not 24-hour blocks.
        				days = dateLocalMillis/86400000 - currentLocalMillis/86400000;
        				uiValue = MessageFormat.format(Tr.IN_X_DAYS, days);
        			}
        		}
        	} else if (seconds < 0) {
        		// A difference more than 24 hours in the past gets a day based text.
        		if (hours < -24) {
        			// Determine whether we are in the same day
        			Calendar yesterday = (Calendar)current.clone();
        			yesterday.add(Calendar.DAY_OF_MONTH, -1);
        			boolean sameDay = cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        					&& cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR);
        			if (sameDay) {
        				uiValue = Days.YESTERDAY.getName();
        			} else {
        				days = currentLocalMillis/86400000 - dateLocalMillis/86400000;
        				uiValue = MessageFormat.format(Tr.X_DAYS_AGO, days);
        			}
        		} else if (minutes < -60) {
        			uiValue = MessageFormat.format(hours==-1 ? Tr.X_HOUR_AGO : Tr.X_HOURS_AGO, (-1)*hours);
        		} else if (seconds < -60) {
        			uiValue = MessageFormat.format(minutes==-1 ? Tr.X_MINUTE_AGO : Tr.X_MINUTES_AGO, (-1)*minutes);
        		} else {
        			uiValue = MessageFormat.format(seconds==-1 ? Tr.X_SECOND_AGO : Tr.X_SECONDS_AGO, (-1)*seconds);
        		}
        	} else {
        		uiValue = Tr.RIGHT_NOW;
        	}
        }
    }
    public void setUiValue(String uiValue) {
		this.uiValue = uiValue;
	}
	
	public String getUiValue() {
		return uiValue;
	}
}
