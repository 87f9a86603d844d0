/*
 * Shows the task list in a scrolling TaskTable and keeps the table's row selection in step with
 * the selected tasks held by the UI service. User selection goes out through the selection
 * listener to the service. Service events come back through handleEvent, which rebuilds the table
 * and restores the selection from the service. The refreshing flag links the two: during a refresh
 * the listener reports nothing, so clearing and reselecting rows does not echo back. For each
 * timing the panel also keeps the last task selection and restores it when that timing is selected
 * again.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskTiming;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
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

public class TaskPanel extends JPanel implements TGTEventListener {
	private static final Log log = LogFactory.getLog(TaskPanel.class);

	/** used to refresh tasks without firing any task selection event */
	final AtomicBoolean refreshing = new AtomicBoolean(false);

	private final TaskTable table = new TaskTable();

	/** preserved task selection for each timing */
	private Map<TaskTiming, Set<Task>> preservedTaskSelection = new HashMap<TaskTiming, Set<Task>>();

	/**
	 * Initialize the task panel.
	 * 
	 */
	public TaskPanel() {
		LorreNix.getUIService().addListener(this);
		setLayout(new BorderLayout());
		final JScrollPane scrollPane = new JScrollPane(table);
		table.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		add(scrollPane, BorderLayout.CENTER);
		table.getSelectionModel().addListSelectionListener(new TaskSelectionListener());
	} // end Constructor

	private void edit(Task task) {
		// Rows are matched by task id; if none matches, the row ends up equal to the row count,
		// one past the last row.
		int i = 0;
		final int max = table.getModel().getRowCount();
		for (; i < max; i++) {
			Task t = ((TaskTableModel) table.getModel()).getTask(i);
			if (task.getId().equals(t.getId())) {
				break;
			}
		}
		final int row = i;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				table.editCellAt(row, TaskTableModel.LABEL);
			}
		});
	}

	class TaskSelectionListener implements ListSelectionListener {

		/** Listens to 1) selection changes and 2) Row demands. */
		@Override
		public void valueChanged(ListSelectionEvent e) {

			// scroll a single selected row into view
			if (table.getSelectedRowCount() == 1
					&& !((TaskTableModel) table.getModel()).isCompletingTaskInProgress()) {
				table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), -1, false));
			}

			// - for selection changes only
			if (e.getValueIsAdjusting())
				return;
			// Selections caused by refreshContent are not reported, so restoring rows does not
			// push a selection back to the UI service.
			if (refreshing.get())
				return;
			LorreNix.getUIService().setSelectedTasks(getSelectedTasks());

		} // end valueChanged
	} // end class TaskPanel.TaskSelectionListener

	Set<Task> getSelectedTasks() {
		int[] selectedRows = table.getSelectedRows();
		// Capacity equals the number of selected rows and the load factor is 1, so filling the set
		// needs no rehash.
		Set<Task> selectedTasks = new HashSet<Task>(selectedRows.length, 1);
		for (int ir = 0, imax = selectedRows.length; ir < imax; ir++) {
			final int r = selectedRows[ir]; // view coords
			Task t = ((TaskTableModel) table.getModel()).getTask(r);
			selectedTasks.add(t);
		}
		return selectedTasks;
	}

	private void setSelectedTasks(Set<Task> tasks) {
		// The selection is cleared first, so a null set leaves nothing selected; each matching row
		// is added as its own one-row interval.
		table.getSelectionModel().clearSelection();
		if (tasks == null) {
			return;
		}
		if (tasks != null) {
			for (int i = 0, imax = table.getModel().getRowCount(); i < imax; i++) {
				if (tasks.contains(((TaskTableModel) table.getModel()).getTask(i))) {
					table.getSelectionModel().addSelectionInterval(i, i);
				}
			}
		}
	}

	void requestKeyboardFocus() {
		if (isTaskFocusOwner())
			return;
		Runnable doRun = new Runnable() {
			@Override
			public void run() {
				table.requestFocusInWindow();
				Collection<Task> selected = LorreNix.getUIService().getSelectedTasks();
				// With a selection held by the UI service the table is refreshed to show it;
				// otherwise the first row, if any, is selected.
				if (selected != null && selected.size() != 0) {
					refreshContent();
				} else if (table.getRowCount() > 0) {// select 1st row
					table.changeSelection(0, 0, false, false);
				}
			}
		};
		// The work runs on the event thread; a caller on another thread blocks until it finishes,
		// and any failure is only logged.
		if (SwingUtilities.isEventDispatchThread()) {
			doRun.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(doRun);
			} catch (Exception e) {
				log.error(e, e);//unexpected event
			}
		}
	}

	private void refreshContent() {
		// compareAndSet both claims the flag and turns away a nested call made while a refresh is
		// already running.
		if (!refreshing.compareAndSet(false, true)) {
			log.debug("refreshTasks - reenter -> skipping");
			return;
		}
		log.debug("refreshTasks");
		try {
			table.clearSelection();

			LorreNix.getUIService().getSelectedTimings();

			((TaskTableModel) table.getModel()).fireTableDataChanged();
			// Firing the data change clears the JTable selection, so the service's selection is
			// reapplied afterwards; finally releases the flag even if a step throws.
			setSelectedTasks(LorreNix.getUIService().getSelectedTasks());
		} finally {
			refreshing.set(false);
		}
	} // end refreshContent

	boolean isTaskFocusOwner() {
		return table.isFocusOwner();
	}

	/** Stops editing of the current cell, if any. */
	private void stopEditing() {
		// Commits only when a real cell is being edited.
		if (table.isEditing() && table.getEditingColumn() >= 0 && table.getEditingRow() >= 0)
			table.editingStopped(null);
	}

	/** {@inheritDoc} */
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}

	/** Supported events for the view. */
	protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays.asList(
			ALL_CHANGED, CONTEXT_SELECTED, PROJECT_SELECTED, TIMING_SELECTED, TIMING_CHANGED, TASK_NUMBER_CHANGED,
			TASK_CHANGED, PROJECT_NUMBER_CHANGED, PROJECT_CHANGED, CONTEXT_CHANGED, EDIT, STOP_EDITING, TASK_SELECTED));

	/** {@inheritDoc} */
	public void handleEvent(int eventCode, Object eventPayload) {

		switch (eventCode) {
		// edit the task in the payload
		case EDIT: {
			if (eventPayload != null && eventPayload instanceof Task && ((Task) eventPayload).isSimple()) {
				final Task task = (Task) eventPayload;
				edit(task);
			}
			break;
		}

		case STOP_EDITING: {
			((TaskTableModel) table.getModel()).invalidateCache();
			stopEditing();
			break;
		}

		// full refresh of the table content
		case ALL_CHANGED:
		case TASK_CHANGED:
		case TIMING_CHANGED:
		case PROJECT_SELECTED:
		case CONTEXT_SELECTED:
		case TIMING_SELECTED:
		case PROJECT_NUMBER_CHANGED:
		case TASK_NUMBER_CHANGED: {

			((TaskTableModel) table.getModel()).invalidateCache();
			refreshContent();
			break;
		}

		// redraw without restoring the selection
		case PROJECT_CHANGED:
		case CONTEXT_CHANGED: {
			((TaskTableModel) table.getModel()).invalidateCache();
			((TaskTableModel) table.getModel()).fireTableDataChanged();
			table.repaint();
			break;
		}

		}
		// TIMING_SELECTED has already had a full refresh in the switch above.
		if (eventCode == TIMING_SELECTED) {
			/*
			 * Switch the task table to reflect active timing before restoring task selection (otherwise some of the selected tasks may not be present in the local model)
			 */

			Set<TaskTiming> selectedTimings = LorreNix.getUIService().getSelectedTimings();
			if (selectedTimings != null) {
				for (Iterator<TaskTiming> it = selectedTimings.iterator(); it.hasNext();) {
					// Only the first selected timing becomes the table's active timing; the loop
					// breaks after one element.
					table.setActiveTiming(it.next());
					break;
				}

				// Each setSelectedTasks call clears first, so with several timings only the last
				// one's preserved tasks stay selected; a timing with no entry gives null and
				// clears the selection.
				for (Iterator<TaskTiming> it = selectedTimings.iterator(); it.hasNext();) {
					TaskTiming taskTiming = it.next();
					setSelectedTasks(preservedTaskSelection.get(taskTiming));
				}
			}

			// If nothing was restored and the UI service has tasks, the first table row is
			// selected instead.
			if (table.getSelectionModel().isSelectionEmpty() && LorreNix.getUIService().getTasks().size() > 0) {
				Set<Task> set = new HashSet<Task>();
				set.add(LorreNix.getUIService().getTasks().get(0));
				table.getSelectionModel().setSelectionInterval(0, 0);
			}

		}
		if (eventCode == TASK_SELECTED && LorreNix.getUIService().getSelectedTimings() != null) {
			// remember the task selection of each selected timing
			for (Iterator<TaskTiming> it = LorreNix.getUIService().getSelectedTimings().iterator(); it.hasNext();) {
				TaskTiming taskTiming = it.next();
				// Every selected timing is mapped to the same selected-task collection, so
				// returning to any of them restores it.
				preservedTaskSelection.put(taskTiming, LorreNix.getUIService().getSelectedTasks());
			}
		}

	} // end handleEvent

	/**
	 * Will select the row matching the specified task and reveal it.
	 * 
	 * @param task
	 */
	public boolean selectRevealAndFocusTask(Task task) {
		// Matches by equals and stops at the first hit; selecting a single row lets the selection
		// listener scroll it into view.
		if (task == null)
			return false;
		int row = 0;
		for (; row < table.getModel().getRowCount(); row++) {
			Task t = ((TaskTableModel) table.getModel()).getTask(row);
			if (t.equals(task)) {
				table.getSelectionModel().setSelectionInterval(row, row);
				LorreNix.getUIService().requestTaskPanelFocused();
				return true;
			}
		}
		return false;
	}

} // end class TaskPanel
