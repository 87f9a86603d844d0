/*
 * Converts between milliseconds and counts of seconds, minutes and hours, and pads those counts
 * into two-digit text; both arrays are in seconds, minutes, hours order.
 */
package com.lorrenix.client.swing.view.timetracking;

public class TrackUtils {

	public static String[] getTimeUnits(long seconds, long minutes, long hours) {
		String secondsStr = String.valueOf(seconds);
		String minuteStr = String.valueOf(minutes);
		String hourStr = String.valueOf(hours);
		String zero = "0";

		// Only values below 10 get a leading zero; 125 hours stays "125".
		if (seconds < 10) {
			secondsStr = zero.concat(secondsStr);
		}
		if (minutes < 10) {
			minuteStr = zero.concat(minuteStr);
		}
		if (hours < 10) {
			hourStr = zero.concat(hourStr);
		}
		return new String[] { secondsStr, minuteStr, hourStr };
	}

	public static long[] getTimeUnits(Long millis) {
		if (millis == null) {
			return new long[] { 0, 0, 0 };
		}
		// Leftover milliseconds are dropped: 3723500 gives 1 h, 2 min, 3 s.
		long hours = millis / 3600000, minutes = (millis % 3600000) / 60000, seconds = ((millis % 3600000) % 60000) / 1000;
		return new long[] { seconds, minutes, hours };
	}

	public static long getTimeInMillis(long seconds, long minutes, long hours) {
		long h = hours * 60 * 60 * 1000;
		long m = minutes * 60 * 1000;
		long s = seconds * 1000;
		return h + m + s;
	}
}
