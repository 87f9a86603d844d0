/*
 * Converts between gdata DateTime values and java.util.Date, handling all-day (date-only) values
 * separately from timed ones. Timed values keep their instant in both directions. All-day values
 * are read in GMT and pinned to one second past the day's start. End dates are moved back one day
 * on reading, and due dates are moved forward before conversion on writing.
 */
package com.lorrenix.client.swing.connector.gcal;

import com.google.gdata.data.DateTime;
import com.lorrenix.core.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateTimeHelper {

	private static final Log log = LogFactory
			.getLog(DateTimeHelper.class);

	public static Date getDate(DateTime dateTime, boolean endDate)  {
		if(dateTime == null)
			return null;
		
		Calendar cal;
		if(dateTime.isDateOnly()){
			cal = getAllDayCalendar(dateTime, endDate);
		}else{
			cal = getTimeAndDateCalendar(dateTime);
		}
		
		return cal.getTime();
	}

	private static Calendar getTimeAndDateCalendar(DateTime dateTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime.getValue());
		return cal;
	}

	/**
	 * For an end value at midnight GMT at the start of day D+1, the result is day D at 00:00:01
	 * GMT. A start value at midnight of day D becomes D at 00:00:01. Only the seconds field is
	 * set, so hours and minutes of the input remain.
	 */
	private static Calendar getAllDayCalendar(DateTime dateTime, boolean endDate) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		cal.setTimeInMillis(dateTime.getValue());
		if(endDate){
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		cal.set(Calendar.SECOND, 1);
		return cal;
	}

	/**
	 * Dates that DateUtil judges all-day become date-only DateTime values, with due moving the
	 * value one day forward first. Other dates keep their instant.
	 */
	public static DateTime createDateTime(Date date, boolean due) {
		if(date==null) return null;
		
		DateTime dateTime;
		if(DateUtil.isAllDayEvent(date)){
			dateTime = getDateOnlyDateTime(due, date);
		}else{
			dateTime = getDateTime(date);
		}
		
		return dateTime;
	}

	private static DateTime getDateTime(Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		
		// The default time zone is attached, so the gdata value carries the local offset.
		return new DateTime(instance.getTime(), instance.getTimeZone());
	}

	private static DateTime getDateOnlyDateTime(boolean due, Date date) {
		if(due){
			date = DateUtil.addOneDay(date);
		}
		date = DateUtil.removeOneSecond(date);
		DateTime dateTime = new DateTime(date.getTime());
		dateTime.setDateOnly(true);
		return dateTime;
	}

}
