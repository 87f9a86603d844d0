/*
 * Extends JTable, passing each constructor straight to the matching JTable one, and adds public
 * predicates that classify a KeyEvent by key code or modifier. The predicates keep no state and
 * are meant to be combined by callers, for example isCopyKey with isCtrlMask to catch Ctrl+C or
 * Ctrl+V.
 */
package com.lorrenix.core.util.view;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class RestorableTable extends JTable {

	public RestorableTable() {
	}

	public RestorableTable(TableModel dm) {
		super(dm);
	}

	public RestorableTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
	}

	public RestorableTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	public RestorableTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
	}

	public RestorableTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}

	public RestorableTable(TableModel dm, TableColumnModel cm,
			ListSelectionModel sm) {
		super(dm, cm, sm);
	}

	public boolean isRightKey(final KeyEvent event) {
		return event.getKeyCode() == KeyEvent.VK_RIGHT;
	}

	public boolean isLeftKey(final KeyEvent event) {
		return event.getKeyCode() == KeyEvent.VK_LEFT;
	}

	/**
	 * True for both the C and V key codes, so paste is matched as well as copy.
	 */
	public boolean isCopyKey(final KeyEvent event) {
		return (event.getKeyCode() == KeyEvent.VK_C)
				|| (event.getKeyCode() == KeyEvent.VK_V);
	}

	public boolean isPageDownKey(final KeyEvent event) {
		return event.getKeyCode() == KeyEvent.VK_PAGE_DOWN;
	}

	public boolean isPageUpKey(final KeyEvent event) {
		return event.getKeyCode() == KeyEvent.VK_PAGE_UP;
	}

	public boolean isDeleteKey(final KeyEvent event) {
		return event.getKeyCode() == KeyEvent.VK_DELETE;
	}

	/**
	 * Tests only the Ctrl bit, so extra modifiers don't matter: Ctrl+Shift+C passes both this
	 * check and isShiftMask.
	 */
	public boolean isCtrlMask(final KeyEvent e) {
		return (e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK;
	}

	public boolean isShiftMask(final KeyEvent e) {
		return (e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK;
	}

}
