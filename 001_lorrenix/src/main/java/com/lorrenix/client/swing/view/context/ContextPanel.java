/*
 * Wraps a ContextTable in a borderless scroll pane and keeps the table's selection in step with
 * the UI service's selected contexts. The table starts read-only; addListeners later enables
 * editing and forwards the user's selection changes to the service. In the opposite direction,
 * refreshContent reloads the model and reapplies the service's selection. While it runs, the
 * refreshing flag keeps the resulting selection events from being echoed back and makes nested
 * refreshes return at once. The UI service's events drive refreshes, edits and repaints through
 * handleEvent.
 */
package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.core.domain.TaskContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class ContextPanel extends JPanel implements TGTEventListener {
    private static final Log log = LogFactory.getLog(ContextPanel.class);

    private final ContextTable table;

    /**
     * True only while refreshContent runs; ContextSelectionListener checks it before forwarding a
     * selection.
     */
    final AtomicBoolean refreshing = new AtomicBoolean(false);

    public ContextPanel() {
        LorreNix.getUIService().addListener(this);

        setLayout(new BorderLayout());

        setPreferredSize(new Dimension(130, 150));

        table = new ContextTable();

        ((ContextTableModel) table.getModel()).setEditable(false);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        add(scrollPane, BorderLayout.CENTER);

        // A counter change only repaints, because the renderer asks the service for each count
        // while painting.
        LorreNix.getUIService().addCounterListener(new Runnable() {
            public void run() {
                table.repaint();
            }
        });
    }

    /**
     * Each call adds another selection listener, so calling it twice would forward every selection
     * change twice.
     */
    public void addListeners() {
        ((ContextTableModel) table.getModel()).setEditable(true);
        table.getSelectionModel().addListSelectionListener(new ContextSelectionListener());
    }

    class ContextSelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Skips the intermediate events of a drag or extension, so only the final selection is
            // published.
            if(e.getValueIsAdjusting())
                return;

            // Ignores the events fired while setSelectedContexts clears and rebuilds the
            // selection, which would otherwise overwrite the service's selection with partial
            // sets.
            if (refreshing.get())
                return;

            LorreNix.getUIService().setSelectedContexts(getSelectedContexts());
        }

    }

    public Set<TaskContext> getSelectedContexts() {
        Set<TaskContext> selectedContexts = new HashSet<TaskContext>();
        // Each view row is used directly as the model index, which holds only while the table is
        // neither sorted nor filtered. With nothing selected, the result is an empty set.
        int[] selectedRows = table.getSelectedRows();
        for (int row : selectedRows) {
            TaskContext c = ((ContextTableModel) table.getModel()).getContext(row);
            selectedContexts.add(c);
        }
        return selectedContexts;
    }

    public void setSelectedContexts(Set<TaskContext> contexts) {
        // A null argument leaves the selection empty. Otherwise each matching row gets its own
        // one-row interval, for example rows 0 and 2 become two separate intervals.
        table.getSelectionModel().clearSelection();
        if (contexts != null) {
            int imax = table.getModel().getRowCount();
            for (int i = 0; i < imax; i++) {
                if (contexts.contains(((ContextTableModel) table.getModel()).getContext(i))) {
                    table.getSelectionModel().addSelectionInterval(i, i);
                }
            }
        }
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
        table.addFocusListener(l);
        super.addFocusListener(l);
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        table.addKeyListener(l);
        super.addKeyListener(l);
    }

    @Override
    public void requestFocus() {
        table.requestFocus();
    }

    // the delegate should do when the focus is not given to table
    public void requestKeyboardFocus() {
        // If the table already owns focus, there is nothing to do.
        if (table.isFocusOwner()) {
            return;
        }

        Runnable doRun = new Runnable() {
            public void run() {
                table.requestFocusInWindow();
                // With no selected rows, focus alone is requested; otherwise a refresh reapplies
                // the service's selection.
                if (getSelectedContexts().size() == 0)
                    table.requestFocus();
                else
                    refreshContent();
            }

        };

        // Runs inline on the event thread, because invokeAndWait throws an Error when called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            doRun.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(doRun);
            } catch (Exception e) {
                // An interruption or a failure inside doRun is logged and not rethrown, so the
                // caller continues without knowing whether focus was taken.
                log.error(e, e);
            }
        }
    }

    public void refreshContent() {
        // A nested call, for example one triggered by an event during fireTableDataChanged,
        // returns at once instead of reloading again.
        if(!refreshing.compareAndSet(false, true)) {
            log.debug("refreshContexts - reenter -> skipping");
            return;
        }
        log.debug("refreshContexts");
        try {
            ((ContextTableModel) table.getModel()).fireTableDataChanged();
            setSelectedContexts(LorreNix.getUIService().getSelectedContexts());
        } finally {
            // Resetting the flag in finally matters: if it stayed true after an exception, all
            // later refreshes and all selection forwarding would stop.
            refreshing.set(false);
        }
    }

    public void stopEditing() {
        // editingStopped commits the editor's current value, not discarding it; it is only called
        // when a row is actually being edited.
        if (table.isEditing() && table.getEditingRow() >= 0) {
            table.editingStopped(null);
        }
    }

    public void edit(TaskContext context) {
        int i = 0;
        // If the context is not found, i ends equal to the row count. With 5 rows, for example,
        // editCellAt receives row 5 and, being out of range, starts no edit.
        for (int imax = table.getModel().getRowCount(); i < imax; i++) {
            TaskContext c = ((ContextTableModel) table.getModel()).getContext(i);
            if (context.equals(c))
                break;
        }

        final int row = i;
        // Deferred so the edit begins after events already queued, such as a pending refresh, have
        // been processed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                table.editCellAt(row, 0);
            }

        });

    }

    public Set<Integer> getSupportedEventCodes() {
        return SUPPORTED_CODES;
    }

    // event codes of the UI service this panel reacts to
    protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays.asList(new Integer[] { ALL_CHANGED, PROJECT_SELECTED,
            CONTEXT_NUMBER_CHANGED, CONTEXT_CHANGED, TASK_NUMBER_CHANGED, EDIT, STOP_EDITING }));

    /**
     * EDIT edits a TaskContext payload, STOP_EDITING stops editing, TASK_NUMBER_CHANGED only
     * repaints, and the remaining supported codes reload rows and selection.
     */
    public void handleEvent(int eventCode, Object eventPayload) {
        switch (eventCode) {
        case EDIT:
            if (eventPayload != null && eventPayload instanceof TaskContext) {
                edit((TaskContext) eventPayload);
            }
            break;
        case STOP_EDITING:
            stopEditing();
            break;
        case ALL_CHANGED:
        case CONTEXT_CHANGED:
        case PROJECT_SELECTED:
        case CONTEXT_NUMBER_CHANGED:
            refreshContent();
            break;
        case TASK_NUMBER_CHANGED:
            // Only the counts can have changed, and the renderer reads them while painting, so a
            // repaint is enough.
            table.repaint();
            break;
        }
    }

}
