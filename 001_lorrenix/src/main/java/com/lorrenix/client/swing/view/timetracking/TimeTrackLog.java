/*
 * Shows a named duration as a transparent panel holding two labels, with the time written as
 * zero-padded HH:MM:SS text; callers can later replace the shown time from a millisecond total.
 */
package com.lorrenix.client.swing.view.timetracking;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimeTrackLog extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel timeLabel = new JLabel();

	public TimeTrackLog(String logName, long seconds, long minutes, long hours) {
		timeLabel.setText(formatTime(seconds, minutes, hours));
		JLabel name = new JLabel(logName);
		add(name);
		add(timeLabel);
		setOpaque(false);
	}
	
	/**
	 * The time is in milliseconds, split into hours, minutes and seconds by TrackUtils.
	 */
	public void updateTrackedTime(long time) {
		// getTimeUnits returns seconds, minutes and hours in that order, so index 2 is the hours;
		// 3723000 ms gives 1, 2 and 3, which shows as "01:02:03".
		long[] units = TrackUtils.getTimeUnits(time);
		long hours = units[2],
			 minutes = units[1],
			 seconds = units[0];
		
		System.out.println(hours + " : " + minutes + " : " + seconds);
		
		timeLabel.setText(formatTime(seconds, minutes, hours));
	}
	
	public String formatTime(long seconds, long minutes, long hours) {
		String[] timeUnits = TrackUtils.getTimeUnits(seconds, minutes, hours);
		StringBuilder sb = new StringBuilder();
		sb.append(timeUnits[2]).append(":").append(timeUnits[1]).append(":")
		  .append(timeUnits[0]);
		return sb.toString();
	}
}
