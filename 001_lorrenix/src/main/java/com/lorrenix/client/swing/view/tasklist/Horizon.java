/*
 * Lists the time windows for filtering tasks, each matching one HorizonFilter slider position in
 * both directions. getDate gives a forward bound at the start of a day, and getBackDate gives a
 * backward bound at the end of a day. Both are computed from the current time in the default time
 * zone.
 */
package com.lorrenix.client.swing.view.tasklist;

import java.util.Calendar;
import java.util.Date;

public enum Horizon {
    TODAY,
    NEXT_3_DAYS,
    WEEK,
    MONTH,
    YEAR,
    ALL;

    public static Horizon getHorizonFromSliderValue(int sliderValue) {
        // Values outside 0 to 5 return null.
        switch (sliderValue) {
            case HorizonFilter.SLIDER_1D:         return Horizon.TODAY;
            case HorizonFilter.SLIDER_3D:       return Horizon.NEXT_3_DAYS;
            case HorizonFilter.SLIDER_1W:      return Horizon.WEEK;
            case HorizonFilter.SLIDER_1M:     return Horizon.MONTH;
            case HorizonFilter.SLIDER_1Y:     return Horizon.YEAR;
            case HorizonFilter.SLIDER_ALL:          return Horizon.ALL;
            default: 					return null;
        }
    }

    public int getSliderValue() {
        switch (this) {
            case TODAY:
                return HorizonFilter.SLIDER_1D;
            case NEXT_3_DAYS:
                return HorizonFilter.SLIDER_3D;
            case WEEK:
                return HorizonFilter.SLIDER_1W;
            case MONTH:
                return HorizonFilter.SLIDER_1M;
            case YEAR:
                return HorizonFilter.SLIDER_1Y;
            case ALL:
                return HorizonFilter.SLIDER_ALL;
            default:
                // should not happen
                return HorizonFilter.SLIDER_1D;
        }
    }

    public Date getBackDate() {
        Calendar cal = Calendar.getInstance();
        // Moves to the end of today. Example: at 10:15 the calendar reads 23:59:59.999 today
        // before the switch shifts it back.
        cal.set(Calendar.MILLISECOND, 999);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.HOUR_OF_DAY, 23);

        switch (this) {
            case TODAY:
                // For TODAY the back bound is the end of yesterday, so any time after it falls
                // today or later.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case NEXT_3_DAYS:
                cal.add(Calendar.DAY_OF_MONTH, -3);
                break;
            case WEEK:
                // Going back one WEEK_OF_MONTH moves the calendar back seven days.
                cal.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case MONTH:
                cal.add(Calendar.MONTH, -1);
                break;
            case YEAR:
                cal.add(Calendar.YEAR, -1);
                break;
            case ALL:
                // ALL leaves the back bound at the end of today.
                break;
        }
        return cal.getTime();
    }

    public Date getDate() {
        Calendar cal = Calendar.getInstance();
        // Moves to the start of today. For TODAY the result is the start of tomorrow, just past
        // the end of today; for ALL it stays at the start of today.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        switch (this) {
            case TODAY:
                cal.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case NEXT_3_DAYS:
                cal.add(Calendar.DAY_OF_MONTH, 3);
                break;
            case WEEK:
                // Going forward one WEEK_OF_MONTH moves the calendar seven days ahead.
                cal.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            case MONTH:
                cal.add(Calendar.MONTH, 1);
                break;
            case YEAR:
                cal.add(Calendar.YEAR, 1);
                break;
            case ALL:
                break;
        }
        return cal.getTime();
    }
}
