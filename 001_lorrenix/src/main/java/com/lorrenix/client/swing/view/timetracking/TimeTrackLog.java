package com.lorrenix.client.swing.view.timetracking;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a log name next to a time in "hh:mm:ss" form.
 */
public class TimeTrackLog extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel time = new JLabel();

	public TimeTrackLog(String logName, long seconds, long minutes, long hours) {
		time.setText(setTime(seconds, minutes, hours));
		JLabel name = new JLabel(logName);
		add(name);
		add(time);
		setOpaque(false);
	}
	
	/**
	 * The hours, minutes and seconds are read back from the label. The label must stay in the
	 * "hh:mm:ss" form that setTime produces.
	 */
	public void updateTrackedTime(long time) {
		String s = this.time.getText();
		String[] split = s.split(":");
		long hours = Integer.parseInt(split[0]),
			 minutes = Integer.parseInt(split[1]),
			 seconds = Integer.parseInt(split[2]);
		
		System.out.println(hours + " : " + minutes + " : " + seconds);
		
		this.time.setText(setTime(seconds, minutes, hours));
	}
	
	/**
	 * TrackUtils returns seconds, minutes, hours, so the array is read in reverse. For example,
	 * (5, 3, 1) gives "01:03:05".
	 */
	public String setTime(long seconds, long minutes, long hours) {
		String[] timeUnits = TrackUtils.getTimeUnits(seconds, minutes, hours);
		StringBuilder sb = new StringBuilder();
		sb.append(timeUnits[2]).append(":").append(timeUnits[1]).append(":")
		  .append(timeUnits[0]);
		return sb.toString();
	}
}
