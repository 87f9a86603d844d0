/*
 * Toolbar that starts, pauses and resets time tracking for the task held in TimeTrackModel,
 * showing the task's label, a running timer and two buttons. Button clicks only send tracking
 * events through the UI service. The state changes when those codes reach handleEvent, which sets
 * bound properties; their change listener then drives the timer and updates the task. On pause,
 * the timer's elapsed period is added to the task's tracked time, and the task is saved on both
 * start and pause.
 */
package com.lorrenix.client.swing.view.timetracking;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.core.domain.Task;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javassist.NotFoundException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;

public class TimeTrackToolBar extends JToolBar implements PropertyChangeListener, ActionListener, TGTEventListener {
	
	private static final long serialVersionUID = 1L;

	final static String PROPERTY_TRACKING_ACTIVE = "time_tracking_active";
	final static String PROPERTY_TRACKABLE_STATUS = "trackable_status";
	final static String COMMAND_RESTART = "time_tracking_restart";
	final static String COMMAND_START_PAUSE = "time_tracking_start_pause";

	/**
	 * Changed only through setTrackingActive, which fires a property change so that propertyChange
	 * reacts to every real switch.
	 */
	private boolean trackingActive;

	private JButton startPauseBtn;
	private JButton restartBtn;
	private Timer timer;
	private JLabel taskLabel;
	private boolean trackable = true;

	public TimeTrackToolBar() {
		super();
		LorreNix.getUIService().addListener(this);

		// This does nothing here, since the field already starts false, so no change event fires
		// before the buttons exist.
		setTrackingActive(false);

		taskLabel = new JLabel();

		startPauseBtn = new JButton();
		startPauseBtn.addActionListener(this);
		startPauseBtn.setActionCommand(COMMAND_START_PAUSE);
		startPauseBtn.setToolTipText(Tr.TIMETRACK_ACTIVATE);
		startPauseBtn.setIcon(ResourceRepository.CONTROL_PLAY_BLUE);

		restartBtn = new JButton(ResourceRepository.CONTROL_STOP_BLUE);
		restartBtn.setActionCommand(COMMAND_RESTART);
		restartBtn.addActionListener(this);
		restartBtn.setToolTipText(Tr.TIMETRACK_STOP_AND_RESET);

		timer = new Timer();

		// The listeners are added before the try so that setTrackable(false) below fires and
		// disables the start button when no last tracked task is found.
		addPropertyChangeListener(PROPERTY_TRACKING_ACTIVE, this);
		addPropertyChangeListener(PROPERTY_TRACKABLE_STATUS, this);

		try {
			TimeTrackModel.setTask(LorreNix.getUIService().getLastTrackedTask());
			taskLabel.setText(TimeTrackModel.getTask().getLabel());
			setTrackable(true);
		} catch (NotFoundException e) {
			taskLabel.setText(Tr.TIMETRACK_CURRENT_TASK_NONE);
			setTrackable(false);
		}

		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

		add(taskLabel);
		add(timer);
		add(startPauseBtn);
		add(restartBtn);

		setOpaque(false);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (PROPERTY_TRACKING_ACTIVE.equals(evt.getPropertyName())) {
			Task task = TimeTrackModel.getTask();
			if (isTrackingActive()) {
				startPauseBtn.setToolTipText(Tr.TIMETRACK_DEACTIVATE);
				startPauseBtn.setIcon(ResourceRepository.CONTROL_PAUSE_BLUE);
				taskLabel.setText(task.getLabel());
				timer.start();
			} else {
				task.setLastTrackedDate(Calendar.getInstance().getTime());
				startPauseBtn.setToolTipText(Tr.TIMETRACK_ACTIVATE);
				startPauseBtn.setIcon(ResourceRepository.CONTROL_PLAY_BLUE);
				timer.pause();
				// The period is the timer's reading at pause minus its reading at the last start:
				// started at 00:01:30 and paused at 00:02:00, it adds 30000 ms. A null total is
				// set to the timer's whole reading instead.
				Long trackedTime = task.getTrackedTime();
				if (trackedTime != null) {
					task.setTrackedTime(trackedTime + timer.getPeriod());
				} else {
					task.setTrackedTime(timer.getTimeInMillis());
				}
			}

			// The task is saved and TASK_CHANGED is sent on both start and pause.
			task.setInprogress(isTrackingActive());
			LorreNix.getUIService().save(task);
			LorreNix.getUIService().sendEvent(TASK_CHANGED);

		} else if (PROPERTY_TRACKABLE_STATUS.equals(evt.getPropertyName())) {
			startPauseBtn.setEnabled((Boolean) evt.getNewValue());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Clicks change no state here; the state changes in handleEvent when the sent code is
		// received.
		if (COMMAND_START_PAUSE.equals(e.getActionCommand())) {
			if (isTrackingActive()) {
				LorreNix.getUIService().sendEvent(TIME_TRACKING_PAUSED);
			} else {
				LorreNix.getUIService().sendEvent(TIME_TRACKING_STARTED);
			}
		} else if (COMMAND_RESTART.equals(e.getActionCommand())) {
			LorreNix.getUIService().sendEvent(TIME_TRACKING_STOPPED);
		}
	}

	@Override
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}
	
	protected final static Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays
			.asList(new Integer[] { TIME_TRACKING_STARTED,
					TIME_TRACKING_PAUSED, TIME_TRACKING_STOPPED, TIMER_CHANGED }));

	@Override
	public void handleEvent(int eventCode, Object eventPayload) {
		switch (eventCode) {
		case TIME_TRACKING_STARTED:
			// Trackability is set first so the start button is enabled before tracking turns on.
			setTrackable(true);
			setTrackingActive(true);
			break;
		case TIME_TRACKING_PAUSED:
			setTrackingActive(false);
			break;
		case TIME_TRACKING_STOPPED:
			// Tracking is turned off before the reset, so an active run is first paused and its
			// period added to the task while the timer still holds its reading; the reset then
			// zeros the display.
			setTrackingActive(false);
			timer.reset();
			break;
		case TIMER_CHANGED:
			timer.reset();
			break;
		}
	}

	public void setTrackingActive(boolean trackingActive) {
		// Fires only on a real change, passing the negated value as the old one; repeated calls
		// with the same value do nothing.
		boolean fireChange = this.trackingActive != trackingActive;
		if (fireChange) {
			this.trackingActive = trackingActive;
			firePropertyChange(PROPERTY_TRACKING_ACTIVE, !trackingActive,
					trackingActive);
		}
	}

	public boolean isTrackingActive() {
		return trackingActive;
	}

	public void setTrackable(boolean trackable) {
		boolean fireChange = this.trackable != trackable;
		if (fireChange) {
			this.trackable = trackable;
			firePropertyChange(PROPERTY_TRACKABLE_STATUS, !trackable, trackable);
		}
	}

	public boolean isTrackable() {
		return trackable;
	}
}
