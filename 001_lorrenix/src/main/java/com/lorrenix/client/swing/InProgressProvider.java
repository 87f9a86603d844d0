package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.domain.Labeled;
import com.lorrenix.core.domain.Task;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.border.EmptyBorder;

/**
 * Shows an undecorated, always-on-top popup in the bottom-right corner. It lists the tasks in
 * progress with their elapsed minutes, and all state is static.
 */
public class InProgressProvider {
	private static Window entry;
	/**
	 * A daemon timer, so the refresh job never keeps the JVM alive.
	 */
	private static Timer timer = new Timer("InProgressDialogTimer",true);
	private static JTextArea hint;
	private static ArrayList<ProgressItem> activeTaskList = new ArrayList<ProgressItem>();
	
	static {
		JPanel panel = new JPanel(new BorderLayout(0,0));
		panel.setOpaque(true);
		panel.setBackground(UIConf.APP_BACKGROUND);
		panel.putClientProperty ( "substancelaf.colorizationFactor", 1.0 );
	
		panel.setBorder(new EmptyBorder(4,4,4,4));
		panel.setCursor(Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ));
		
		hint = new JTextArea(" <br/> ");
		hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D()*1.2f).deriveFont(Font.BOLD));
		hint.setEditable(false);
		hint.setBorder(new EmptyBorder(0,0,0,0));
		hint.setOpaque(false);
		
		panel.add(hint,BorderLayout.CENTER);
		
		entry = new JDialog();
		((JDialog)entry).setUndecorated(true);
		LookAndFeel.installBorder( ((JDialog)entry).getRootPane(), "RootPane.border" );
		entry.setAlwaysOnTop(true);
		// Not focusable, so showing or updating the popup does not take focus from the main
		// window.
		entry.setFocusable(false);
		((JDialog)entry).setResizable(false);
		entry.setIconImage(new ImageIcon().getImage());
		
		entry.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open();
			}
		});
		

		hint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open();				
				if (activeTaskList.size()>0) {
					// Rows are assumed to be equal in height, one line per task. Example: a 60 px
					// tall area with 3 tasks gives 20 px rows, so a click at y=45 selects index 2.
					int unitsize = hint.getSize().height/activeTaskList.size();
					int taskpos = e.getPoint().y/unitsize;
					Task t = LorreNix.getUIService().getTaskByIdForRead(activeTaskList.get(taskpos).id);
					LorreNix.getUIService().selectRevealAndFocusTask(t);
				}
			}
		});
		entry.add(panel);
		entry.pack();
		entry.setLocationByPlatform(false);
		TimerTask tt = new TimerTask() {
			public void run() {
				if (activeTaskList.size()==0) {
					return;
				}
				if (!entry.isVisible()) {
					return;
				}
				reloadHintText();
			}
		};
		// Refreshes every second after a 1 s delay. It is skipped while no task is active or the
		// popup is hidden.
		timer.scheduleAtFixedRate(tt,1000,1000);
	}
	
	/**
	 * A task in progress is added once, matched by id, and the popup is shown. A stopped task is
	 * removed and its elapsed seconds are added to its timer. Tasks with a null id are ignored.
	 */
	private static void showInProgress(Task task) {
		if (task==null || task.getId()==null) {
			return;
		}
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle r = ge.getMaximumWindowBounds();
		ge.getDefaultScreenDevice();
		if (task.isInprogress()) {
			int idx;
			boolean found = false;
			for (idx=0;idx<activeTaskList.size();idx++) {
				if (activeTaskList.get(idx).id.equals(task.id)) {
					found = true;
					break;
				}
			}
			if (!found) {
				long origTotal = 0;
				if (task.getTrackedTime()!=null) {
					origTotal = task.getTrackedTime();
				}
				// timeDelta stores the start time in epoch seconds. getParent() must not be null
				// here.
				activeTaskList.add(
						new ProgressItem(
								task.id, task.getParent().getLabel()+": "+task.getLabel(),
								System.currentTimeMillis()/1000,
								origTotal
						)
				);
			} 
			reloadHintText();
			entry.pack();
			entry.setVisible(true);
			// Pins the popup to the bottom-right of the usable screen area. Example: a 1920x1040
			// area and a 300x40 popup give location (1620, 1000).
			int y = r.height-entry.getHeight();
			int x = r.width-entry.getWidth();
			entry.setLocation(x, y);
			open();
		} else {
			boolean found = false;
			for (int idx=0;idx<activeTaskList.size();idx++) {
				if (activeTaskList.get(idx).id.equals(task.id)) {
					ProgressItem t = activeTaskList.remove(idx);
					// Example: a task started at second 1000 and stopped at 1390 credits 390 s.
					long diffsec = (System.currentTimeMillis()/1000)-t.timeDelta;
					LorreNix.getUIService().increaseTaskTimer(t.id, (long)diffsec);
					found = true;
					break;
				}
			}
			if (activeTaskList.size()==0) {
				entry.setVisible(false);
			} else {
				reloadHintText();
			}
			open();
		}
	}
	
	
	private static void reloadHintText() {
		StringBuffer buf = new StringBuffer();
		for (Iterator<ProgressItem> it = activeTaskList.iterator(); it.hasNext(); ) {
			ProgressItem item = it.next();
			// Integer division floors to whole minutes. Example: 150 s shows "2", and under 60 s
			// shows the label only.
			long diffmin =(  (System.currentTimeMillis()/1000)-item.timeDelta )/60;
			if (diffmin==0) {
				buf.append(item.label);
			} else {
				buf.append(item.label+ " ("+diffmin+" "+Tr.TIMER_MINUTES_SHORT+")");
			}
			if (it.hasNext()) {
				buf.append("\n");
			}
		}
		hint.setText(buf.toString());
		entry.pack();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle r = ge.getMaximumWindowBounds();
		int y = r.height-entry.getHeight();
		int x = r.width-entry.getWidth();
		entry.setLocation(x, y);
	}
	
	
	private static void open() {
		JFrame fr = LorreNix.getFrame();
		fr.setVisible(true);
		// Checks the ICONIFIED bit and restores the frame before requesting focus.
		if ((fr.getState()& Frame.ICONIFIED)>0) {
			fr.setState(Frame.NORMAL);
			fr.setExtendedState(Frame.NORMAL);
			fr.setVisible(true);
		}
		fr.requestFocus();
	}
	
	public static void main(String []args) {
		showInProgress(new Task("MyTask name"));
	}

	public static void validateTaskProgress(Task task) {
		showInProgress(task);
	}
	
	private final static class ProgressItem extends Labeled{
		String id;
		String label;
		long timeDelta;
		/**
		 * Despite its name, timeDelta is the start time in epoch seconds; it is not a difference.
		 */
		long origTotal; // the original tracked time when started
		ProgressItem(String id, String label, long timeDelta, long origTotal) {
			this.id = id;
			this.label = label;
			this.timeDelta = timeDelta;
			this.origTotal = origTotal;
		}
	}
}
