/*
 * Shows a task's total tracked time above a link-styled label and refreshes that time when time
 * tracking is paused or stopped. The constructor builds the time row from the task's tracked
 * milliseconds. As an event listener, the panel reads the task's tracked time again on each pause
 * or stop event and pushes it into that row. The link text is styled through HtmlUtil and
 * recolored on hover; clicking it only shows a message dialog.
 */
package com.lorrenix.client.swing.view.timetracking;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.util.HtmlUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TimeTrackLogPanel extends JPanel implements TGTEventListener {
	private static final long serialVersionUID = 1L;
	private JLabel logReportLink;
	private TimeTrackLog mainLog;
	private Task task;

	/**
	 * Turns the link magenta while the pointer is over it and blue again once the pointer leaves,
	 * restyling the label's current text each time.
	 */
	class LogMouseListener extends MouseAdapter {

		@Override
		public void mouseEntered(MouseEvent e) {
			StringBuilder sb = new StringBuilder(getLogReportLink()
					.getText());
			HtmlUtil.styleBody(sb, getLogReportLink().getFont(),
					Color.MAGENTA);
			getLogReportLink().setText(sb.toString());
			super.mouseEntered(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			StringBuilder sb = new StringBuilder(getLogReportLink()
					.getText());
			HtmlUtil.styleBody(sb, getLogReportLink().getFont(),
					Color.BLUE);
			getLogReportLink().setText(sb.toString());
			super.mouseExited(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			JOptionPane.showMessageDialog(LorreNix.getFrame(),
					"You clicked on the link");
			super.mouseClicked(e);
		}
	}

	public TimeTrackLogPanel(Task task) {

		this.task = task;

		setOpaque(false);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// A null tracked time gives three zeros, so a task that was never tracked shows 00:00:00.
		long[] units = TrackUtils.getTimeUnits(task.getTrackedTime());

		mainLog = new TimeTrackLog(
				Tr.TIMETRACK_TOTAL_TIME_SPENT, units[0],
				units[1], units[2]);
		logReportLink = new JLabel(Tr.TIMETRACK_SHOW_LOGS_REPORT);
		StringBuilder sb = new StringBuilder(logReportLink.getText());
		HtmlUtil.styleBody(sb, logReportLink.getFont(), Color.BLUE);
		logReportLink.setText(sb.toString());
		logReportLink.addMouseListener(new LogMouseListener());

		gbc.anchor = GridBagConstraints.EAST;
		add(mainLog, gbc);

		// The same constraints object is reused, so the link keeps the EAST anchor and goes on the
		// row below; its weightx lets its column take spare horizontal width, and the inset keeps
		// it 25 pixels from the right.
		gbc.gridy = 1;
		gbc.weightx = 1000;
		gbc.insets = new Insets(0, 0, 0, 25);
		add(logReportLink, gbc);

	}

	public void setLogReportLink(JLabel logReportLink) {
		this.logReportLink = logReportLink;
	}

	public JLabel getLogReportLink() {
		return logReportLink;
	}
	
	/**
	 * Reads the task's tracked time at call time; with no task or no tracked time, the previous
	 * display stays.
	 */
	public void updateLog() {
		if (task != null && task.getTrackedTime() != null) {
			mainLog.updateTrackedTime(task.getTrackedTime());
		}
	}

	@Override
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}
	
	/**
	 * These are the codes TimeTrackToolBar sends: TIME_TRACKING_STARTED on start,
	 * TIME_TRACKING_PAUSED on pause, TIME_TRACKING_STOPPED on restart.
	 */
	protected final static Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays
			.asList(new Integer[] { TIME_TRACKING_STARTED,
					TIME_TRACKING_PAUSED, TIME_TRACKING_STOPPED }));

	@Override
	public void handleEvent(int eventCode, Object eventPayload) {
		switch (eventCode) {
		case TIME_TRACKING_STARTED:
			// Eh, nothing to do
			System.out.println("Log panel caught time tracking started");
			break;
		case TIME_TRACKING_PAUSED:
			updateLog();
			break;
		case TIME_TRACKING_STOPPED:
			updateLog();
			break;
		}
	}
}
