/*
 * Counts elapsed time once a second on a Swing timer and shows it as HH:MM:SS labels. The count
 * lives in the seconds, minutes and hours fields; start lets ticks advance it and pause stops
 * them. Pause also records the period, which is the milliseconds counted since the last start, and
 * reset pauses before zeroing the count.
 */
package com.lorrenix.client.swing.view.timetracking;

import com.lorrenix.client.swing.Tr;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Timer extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static final int TIMER_DELAY = 1000;

	private int seconds, minutes, hours;

	private JLabel secondsLabel, minuteLabel, hourLabel, separatorHourMinute,
			separatorMinuteSecond;
	private javax.swing.Timer timer;

	private long startTime, period;

	public Timer() {
		// init must run before reset, because reset writes the labels and stops the Swing timer.
		init();
		reset();

		setBorder(BorderFactory.createLineBorder(Color.GRAY));

		add(hourLabel);
		add(separatorHourMinute);
		add(minuteLabel);
		add(separatorMinuteSecond);
		add(secondsLabel);
	}

	private void init() {
		separatorHourMinute = new JLabel(":");
		separatorMinuteSecond = new JLabel(":");
		hourLabel = new JLabel();
		hourLabel.setToolTipText(Tr.TIMER_HOURS);
		minuteLabel = new JLabel();
		minuteLabel.setToolTipText(Tr.TIMER_MINUTES);
		secondsLabel = new JLabel();
		secondsLabel.setToolTipText(Tr.TIMER_SECONDS);
		timer = new javax.swing.Timer(TIMER_DELAY, null);
	}

	public void setTime(int seconds, int minutes, int hours) {

		String[] timeUnits = TrackUtils.getTimeUnits(seconds, minutes, hours);
		secondsLabel.setText(timeUnits[0]);
		minuteLabel.setText(timeUnits[1]);
		hourLabel.setText(timeUnits[2]);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		seconds++;

		// Carries into minutes and then hours in the same tick, so 00:59:59 becomes 01:00:00;
		// hours have no upper limit.
		if (seconds == 60) {
			seconds = 0;
			minutes++;
		}
		if (minutes == 60) {
			minutes = 0;
			hours++;
		}

		setTime(seconds, minutes, hours);
	}

	public void start() {
		// The listener is added on start and removed on pause, so each start-pause pair keeps a
		// single registration.
		timer.addActionListener(this);
		timer.start();
		startTime = getTimeInMillis();
		System.out.println("Start time is: " + startTime);
	}

	public void pause() {
		timer.removeActionListener(this);
		timer.stop();
		System.out.println("Pausing, tracked millis: " + getTimeInMillis());
		period = getTimeInMillis() - startTime;
	}

	public void reset() {
		pause();
		seconds = 0;
		minutes = 0;
		hours = 0;
		hourLabel.setText("00");
		minuteLabel.setText("00");
		secondsLabel.setText("00");
	}

	public long getPeriod() {
		return period;
	}

	/**
	 * Derived from the counters, not the clock: 1 h 2 min 3 s gives 3723000.
	 */
	public long getTimeInMillis() {
		return TrackUtils.getTimeInMillis(seconds, minutes, hours);
	}
}
