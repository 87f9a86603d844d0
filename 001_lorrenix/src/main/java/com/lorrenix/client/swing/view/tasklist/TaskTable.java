package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.util.view.RestorableTable;

import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DropMode;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * The task list: four flag columns drawn as check boxes and the task label. A click on a flag
 * toggles it through the model; the label is edited in place.
 */
@SuppressWarnings("serial")
public class TaskTable extends RestorableTable {

	/**
	 * Set while a task is edited in a dialog. FocusablePanel then keeps the task panel's focus
	 * state, so the dialog taking focus does not stop the edit.
	 */
	public static boolean editingWithDialog = false;

	/** Width of the complete column; its check box has 5 px of padding on each side. */
	private static final int COMPLETE_WIDTH = 30;

	/** Width of the in-progress, important and urgent columns. */
	private static final int FLAG_WIDTH = 22;

	/** Kept so the active timing can be passed on to it. */
	private final TaskCellRenderer taskCellRenderer;

	public TaskTable() {
		setModel(new TaskTableModel());
		// Typing does not start editing a cell.
		putClientProperty("JTable.autoStartsEdit", false);
		setTableHeader(null);
		setShowGrid(false);
		setRowHeight(UIConfConfigurable.ROW_HEIGHT_TASK);

		taskCellRenderer = new TaskCellRenderer();
		setDefaultRenderer(String.class, taskCellRenderer);
		setDefaultRenderer(TypeBoolean.class, new AnimatedCheckBox());
		setDefaultEditor(String.class, new TaskCellEditor());

		// The columns were created by setModel. The flag columns keep a fixed width, and the label
		// column takes the rest.
		for (int col = TaskTableModel.COMPLETE; col < TaskTableModel.LABEL; col++) {
			fixColumnWidth(getColumnModel().getColumn(col), col == TaskTableModel.COMPLETE ? COMPLETE_WIDTH : FLAG_WIDTH);
		}

		setFillsViewportHeight(true);

		setBackground(UIConf.PANEL_BACKGROUND);

		// Substance colorization factor for the table.
		putClientProperty("substancelaf.colorizationFactor", 1.0);

		// Rows can be dragged onto the timing buttons; DropMode.ON drops onto rows, not between.
		setDragEnabled(true);
		setDropMode(DropMode.ON);
		setTransferHandler(new TaskTransferHandler());

		addMouseListener(new FlagClickListener());
	}

	private static void fixColumnWidth(TableColumn column, int width) {
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
		column.setResizable(false);
	}

	/**
	 * The renderer shows the created date in the inbox and the completed date in the completed
	 * list.
	 */
	public void setActiveTiming(TaskTiming timing) {
		taskCellRenderer.setActiveTiming(timing);
		repaint();
	}

	/**
	 * A left click on a flag cell sets the flag to the opposite of its shown state. The model
	 * saves the task.
	 */
	class FlagClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			int row = rowAtPoint(e.getPoint());
			int column = columnAtPoint(e.getPoint());
			if (row < 0 || column < 0) {
				return;
			}
			int modelColumn = convertColumnIndexToModel(column);
			// Only the flag columns hold TypeBoolean values; the label column is left to the
			// editor.
			Object value = getModel().getValueAt(row, modelColumn);
			if (value instanceof TypeBoolean) {
				getModel().setValueAt(Boolean.valueOf(!((TypeBoolean) value).selected), row, modelColumn);
			}
		}
	}

	// Delete, Ctrl+Left/Right and Ctrl+C/V are left to the menu accelerators instead of the
	// table's own bindings.
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed) {
		if (isDeleteKey(e) || ((isRightKey(e) || isLeftKey(e) || isCopyKey(e)) && isCtrlMask(e)))
			return false;

		return super.processKeyBinding(ks, e, condition, pressed);
	}
}
