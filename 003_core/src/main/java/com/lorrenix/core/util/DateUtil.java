/*
 * Date helpers for calendar views and event times. The instance methods share one Calendar in the
 * default time zone: each call sets it from its argument, changes some fields and returns a new
 * Date. Results of earlier calls are unaffected, but getCalendar reflects whatever the last call
 * left. The static methods use a fresh Calendar per call and return null for null input. All-day
 * events are marked by a time with the second field equal to 1, such as 00:00:01. tuneForDateOnly
 * and getDayOnlyDate produce that mark, isAllDayEvent detects it, and the timed-event methods zero
 * the seconds.
 */
package com.lorrenix.core.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateUtil {
    private static final Log log = LogFactory.getLog(DateUtil.class);

    public static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * T and Z are quoted literals, so output has the shape yyyy-MM-ddTHH:mm:ssZ with a fixed Z.
     */
    public static final DateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat(ISO8601_PATTERN);

    private Calendar cal = Calendar.getInstance();

    public Date[] getDatesInMonth(Date dayInMonth) {
        cal.setTime(dayInMonth);
        // The time of day is kept from the argument. A 30-day month gives 30 Dates, with index 0
        // holding day 1.
        int last = cal.getActualMaximum(Calendar.DATE);
        Date[] month = new Date[last];
        for (int i=1; i<=last; i++) {
            cal.set(Calendar.DATE, i);
            month[i-1] = cal.getTime();
        }
        return month;
    }

    public Date[] getDatesBeforeInMonth(Date dayInMonth) {
        cal.setTime(dayInMonth);
        int current = cal.get(Calendar.DATE);
        // Day 1 has no earlier days, so an empty array is returned.
        if (current == 1) {
            return new Date[0];
        }
        int daysBefore = current - 1;
        Date[] dates = new Date[daysBefore];
        // Fills the array from the end. Example: day 5 puts days 4, 3, 2 and 1 at indexes 3 down
        // to 0, leaving the calendar on day 1.
        for (; daysBefore>0; daysBefore--) {
            cal.set(Calendar.DATE, daysBefore);
            dates[daysBefore-1] = cal.getTime();
        }
        return dates;
    }


    public Date getBeginningOfDay(Date date) {
        cal.setTime(date);
        // Milliseconds are left as they were in the argument.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    public Date getEndOfDay(Date date) {
        cal.setTime(date);
        // The result is 23:59:59 on the same day, with the argument's milliseconds.
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        return cal.getTime();
    }

    public Calendar getCalendar() {
        return cal;
    }

    /**
     * makes all day event
     */
    public Date tuneForDateOnly(Date date) {
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        // Second 1 is the all-day marker that isAllDayEvent reads; milliseconds are zeroed as
        // well.
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    /**
     * makes now event
     */
    public Date tuneForDateTime(Date date) {
        cal.setTime(date);
        // Zero seconds keep a timed event from reading as all-day; minutes, hours and milliseconds
        // stay unchanged.
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    public Date toDate(long millis) {
        cal.setTimeInMillis(millis);
        return cal.getTime();
    }

    /**
     * All day event has 00:00:01 time
     *
     * @param date
     * @return true in case when date has the time as for all day event.
     */
    public static boolean isAllDayEvent(Date date) {
        if (date == null) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int seconds = cal.get(Calendar.SECOND);
        // Only the second field is checked, so any time whose seconds equal 1, such as 14:30:01,
        // also counts.
        return seconds == 1;
    }

    /**
     * Add one day to the date.
     * @param date A Date to add on.
     * @return The resulting date.
     */
    public static Date addOneDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_YEAR carries over month and year ends, so the last day of a year moves
        // to the first day of the next.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }
    public static Date removeOneSecond(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }

    public static Date getDayOnlyDate(Date date) {
        if (date == null) {
            return null;
        }
        // The time fields are set on a GMT+0 calendar, so the result is 00:00:01 of the GMT day
        // that contains the instant.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        cal.setTime(convertToGMT0(date));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return convertToCurrentTZ(cal.getTime());
    }

    public static Date getDayWithTimeDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    public static Date convertToGMT0(Date original){
        if (original==null){
            return null;
        }
        Calendar originalCalendar = Calendar.getInstance();
        originalCalendar.setTime(original);

        TimeZone gmt0 = TimeZone.getTimeZone("GMT+0");
        Calendar converter = Calendar.getInstance(gmt0);
        converter.setTime(original);

        return converter.getTime();
    }

    public static Date convertToCurrentTZ(Date original){
        if (original == null) {
            return null;
        }
        TimeZone gmt0 = TimeZone.getTimeZone("GMT+0");
        Calendar originalCalendar = Calendar.getInstance(gmt0);
        originalCalendar.setTime(original);

        Calendar converter = Calendar.getInstance();
        converter.setTime(original);

        return converter.getTime();
    }

}
