/*
 * Keeps a small undecorated, always-on-top window near the bottom-right of the screen listing the
 * tasks currently in progress with the minutes elapsed. validateTaskProgress adds a task to a
 * shared static list when it is in progress, or removes it and adds the elapsed seconds to the
 * task's timer when it is not, showing or hiding the window to match. A daemon timer rebuilds the
 * text every second on the event thread while the window is visible. Clicking brings the main
 * frame forward and, on the text, selects the clicked task; dragging moves the window, and its
 * offset from the corner is kept for later placements.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.domain.Labeled;
import com.lorrenix.core.domain.Task;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class InProgressProvider {
    /**
     * True only while mouseDragged runs; reloadHintText returns early while it is set.
     */
    private static boolean dragging = false;

    private static JDialog entry;
    /**
     * Press point in text-area coordinates; the drag handler reads it, so a drag relies on a press
     * on the text having been seen first.
     */
    private static Point mousePressLocation;

    private static JTextArea hint;
    /**
     * Daemon timer, so it does not keep the JVM alive by itself.
     */
    private static Timer timer = new Timer("InProgressDialogTimer", true);
    /**
     * Order matters: the text lists items in this order and a click maps its vertical position to
     * an index in this list.
     */
    private static ArrayList<ProgressItem> activeTaskList = new ArrayList<ProgressItem>();

    /**
     * Offset of the window from the bottom-right anchor of the usable screen area; 0 means the
     * corner, and the value survives hiding so a moved window reappears in the same place.
     */
    private static int dragDeltaX = 0;
    private static int dragDeltaY = 0;

    private static JPanel panel = new JPanel(new BorderLayout(0, 0));

    static {
        panel.setOpaque(true);
        panel.setBackground(UIConf.APP_BACKGROUND);
        panel.putClientProperty("substancelaf.colorizationFactor", 1.0d);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        hint = new JTextArea(" <br/> ");
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() * 1.2f).deriveFont(Font.BOLD));
        hint.setEnabled(false);
        // Selection colours match the panel background and the text colour, so a selection made
        // while pressing and dragging on the text blends in.
        hint.setSelectionColor(panel.getBackground());
        hint.setSelectedTextColor(hint.getForeground());
        hint.setEditable(false);
        hint.setBorder(new EmptyBorder(0, 0, 0, 0));
        hint.setOpaque(false);
        panel.add(hint, BorderLayout.CENTER);

        entry = new JDialog();
        entry.setUndecorated(true);
        LookAndFeel.installBorder(entry.getRootPane(), "RootPane.border");
        entry.setAlwaysOnTop(true);
        entry.setFocusable(false);
        entry.setResizable(false);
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
                if (activeTaskList.size() > 0) {
                    // Each line is taken as an equal share of the height: with 3 tasks in a
                    // 60-pixel area unitsize is 20, a click at y=45 maps to index 2, and Math.min
                    // sends clicks in any bottom padding to the last task.
                    int unitsize = hint.getSize().height / activeTaskList.size();
                    int taskpos = Math.min(e.getPoint().y / unitsize, activeTaskList.size() - 1);
                    Task t = LorreNix.getUIService().getTaskByIdForRead(activeTaskList.get(taskpos).id);
                    LorreNix.getUIService().selectRevealAndFocusTask(t);
                }                
            }
            @Override
            public void mousePressed(MouseEvent e) {
                mousePressLocation = e.getPoint();
            }
        });
        final MouseMotionListener motionListener = new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                try {
                    dragging = true;
                    if (entry != null && entry.isVisible()) {
                        Point orig = e.getLocationOnScreen();
                        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                        Rectangle r = ge.getMaximumWindowBounds();

                        int x = r.width - entry.getWidth();
                        int y = r.height - entry.getHeight();

                        int mouseSourceX = e.getPoint().x;
                        int mouseSourceY = e.getPoint().y;

                        int entryX = entry.getLocationOnScreen().x;
                        int entryY = entry.getLocationOnScreen().y;

                        // distX/distY are the distances from the press point to the window's right
                        // and bottom edges, minus 8. Example: window 200 wide, press at x=50 gives
                        // distX=142; pointer at screen x 900 with width 1000 gives dragDeltaX =
                        // 900-1000+142 = 42, so the window's x becomes (1000-200)+42 = 842.
                        int distX = entry.getWidth() - mousePressLocation.x - 8;
                        int distY = entry.getHeight() - mousePressLocation.y - 8;
                        dragDeltaX = orig.x - r.width + distX;
                        dragDeltaY = orig.y - r.height + distY;
                        Point newPoint = new Point(x + dragDeltaX, y + dragDeltaY);
                        entry.setLocation(newPoint);
                    }
                } finally {
                    dragging = false;
                }
            }
            @Override
            public void mouseMoved(MouseEvent e) {
            }
        };
        hint.addMouseMotionListener(motionListener);
        entry.setContentPane(panel);

        entry.pack();
        entry.setLocationByPlatform(false);

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // The list and the dialog belong to the event thread, so the refresh runs there.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // With no tasks the refresh is skipped.
                        if (activeTaskList.size() == 0) {
                            return;
                        }
                        if (entry.isVisible()) {
                            reloadHintText();
                        }
                    }
                });
            }
        };
        // First run after 1 s, then every second, so a minute count advances within about a second
        // of crossing the minute.
        timer.scheduleAtFixedRate(tt, 1000, 1000);
    }
    /**
     * Ignores null tasks and tasks without an id. It changes the same list and dialog that the
     * timer refresh touches on the event thread.
     */
    private static void showInProgress(Task task) {
        if (task == null || task.getId() == null) {
            return;
        }
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle r = ge.getMaximumWindowBounds();
        ge.getDefaultScreenDevice();

        if (task.isInprogress()) {
            // A task already listed is not added again, so its original start second is kept; the
            // window is still re-shown and repositioned.
            boolean found = false;
            for (int idx=0;idx < activeTaskList.size(); idx++) {
                if (activeTaskList.get(idx).id.equals(task.id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                long origTotal = 0;
                // Tracked time defaults to 0 when the task has none.
                if (task.getTrackedTime() != null) {
                    origTotal = task.getTrackedTime();
                }
                // startSeconds is the start time in epoch seconds; elapsed time is measured
                // against it.
                activeTaskList.add(new ProgressItem(task.id, task.getParent().getLabel() + ": " + task.getLabel(), System.currentTimeMillis() / 1000, origTotal));
            }

            // update hint text
            reloadHintText();
            entry.pack();
            entry.setVisible(true);
            // Placed after pack so the current size is used: the bottom-right corner of the usable
            // screen area plus the remembered drag offset.
            int y = r.height - entry.getHeight();
            int x = r.width - entry.getWidth();

            entry.setLocation(x + dragDeltaX, y + dragDeltaY);
            open();
        } else {
            boolean found = false;
            int idx = 0;
            while (idx < activeTaskList.size()) {
                if (activeTaskList.get(idx).id.equals(task.id)) {
                    ProgressItem t = activeTaskList.remove(idx);
                    // Whole seconds since the item was added: started at 1000 s and stopped at
                    // 1750 s adds 750 seconds. Only the first match is removed; a task missing
                    // from the list changes nothing but still brings the main frame forward.
                    long diffsec = (System.currentTimeMillis() / 1000) - t.startSeconds;
                    LorreNix.getUIService().increaseTaskTimer(t.id, diffsec);
                    found = true;
                    break;
                } else {
                    idx++;
                }
            }
            // The window hides when the last task stops; otherwise its text and size are
            // recomputed.
            if (activeTaskList.size() == 0) {
                entry.setVisible(false);
            } else {
                reloadHintText();
            }
            open();
        }
    }
    /**
     * Builds one line per task and appends minutes only after a full minute: 59 s shows the label
     * alone, 125 s adds "(2" plus the short minutes word. The window is packed and re-anchored
     * after each rebuild because line count and longest line set its size.
     */
    private static void reloadHintText() {
        if (dragging) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        Iterator<ProgressItem> it = activeTaskList.iterator();
        while (it.hasNext()) {
            ProgressItem item = it.next();
            
            long diffmin = ((System.currentTimeMillis() / 1000) - item.startSeconds) / 60;
            if (diffmin == 0) {
                buf.append(item.label);
            } else {
                buf.append(item.label + " (" + diffmin + " " + Tr.TIMER_MINUTES_SHORT + ")");
            }
            if (it.hasNext()) {
                buf.append("\n");
            }
        }
        hint.setText(buf.toString());
        hint.repaint();
        entry.pack();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle r = ge.getMaximumWindowBounds();

        int y = r.height - entry.getHeight() + dragDeltaY;
        int x = r.width - entry.getWidth() + dragDeltaX;
        entry.setLocation(x, y);
    }
    /**
     * Shows the main frame, restores it if the ICONIFIED bit is set in its state, then asks for
     * focus.
     */
    private static void open() {
        JFrame fr = LorreNix.getFrame();
        fr.setVisible(true);
        if ((fr.getState() & Frame.ICONIFIED) > 0) {
            fr.setState(Frame.NORMAL);
            fr.setExtendedState(JFrame.NORMAL);
            fr.setVisible(true);
        }
        fr.requestFocus();
    }

    public static void main(String[] args) {
        showInProgress(new Task("MyTask name"));
    }

    /**
     * Public entry point; every addition, removal and timer update goes through showInProgress.
     */
    public static void validateTaskProgress(Task task) {
        showInProgress(task);
    }

    /**
     * Snapshot of a running task: id for lookups, a display label of parent label, colon and task
     * label, and the start second.
     */
    private final static class ProgressItem extends Labeled {
        String id;
        String label;
        long startSeconds;
        long origTotal;

        ProgressItem(String id, String label, long startSeconds, long origTotal) {
            this.id = id;
            this.label = label;
            this.startSeconds = startSeconds;
            this.origTotal = origTotal;
        }
    }
}
