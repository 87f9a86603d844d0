/*
 * A headerless table of task contexts, set up with its model, renderer, editor, drag-and-drop
 * handler and popup mouse listener. The context menu opens in two ways. On a mouse popup trigger,
 * the clicked row is first made part of the selection. On the context-menu key or Shift+F10, the
 * menu opens only when at least one row is selected, placed near the topmost fully visible
 * selected row. The delete key and certain Ctrl shortcuts are withheld from the table's own key
 * bindings.
 */
package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.menu.ContextMenuCreator;
import com.lorrenix.client.swing.menu.MenuValidator;
import com.lorrenix.client.swing.menu.LorreNixPopupMenu;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.core.util.view.RestorableTable;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DropMode;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ContextTable extends RestorableTable {

    public ContextTable() {
        setModel(new ContextTableModel());
        // Typing into a cell does not start editing; editing starts only through other means, such
        // as ContextPanel.edit.
        putClientProperty("JTable.autoStartsEdit", false);
        setTableHeader(null);
        setShowGrid(false);
        setRowHeight(UIConfConfigurable.ROW_HEIGHT_CONTEXT);

        setDefaultRenderer(String.class, new ContextCellRenderer());

        JTextField textField = new JTextField();
        textField.setMargin(new Insets(0, 0, 0, 0));

        setDefaultEditor(String.class, new ContextCellEditor(textField));
        getModel().addTableModelListener(this);

        // Stretches the table to fill the viewport, so the background and drop target also cover
        // the empty area below the last row.
        setFillsViewportHeight(true);

        setBackground(UIConf.PANEL_BACKGROUND);

        putClientProperty("substancelaf.colorizationFactor", 1.0);

        setDragEnabled(true);
        // Drops land on existing rows, not between them.
        setDropMode(DropMode.ON);
        setTransferHandler(new ContextTransferHandler());

        addMouseListener(new ContextPopupListener());
    }

    /**
     * Show popup menu for hit context row
     */
    class ContextPopupListener extends MouseAdapter {

        /**
         * Both press and release are checked, because the platform decides which of the two is the
         * popup trigger.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            showPopUp(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopUp(e);
        }

        private void showPopUp(final MouseEvent e) {
            if (e.isPopupTrigger()) {
                // Focus is requested before the menu appears, so the context panel is the active
                // view while the menu is open.
                LorreNix.getUIService().requestContextPanelFocused();

                // Deferred so the selection changes apply after every listener for this mouse
                // event has run.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // If not clicked on one of selected rows, deselect
                        // selected and
                        // select the clicked row,
                        // else leave selection as is.
                        JTable source = (JTable) e.getSource();
                        int[] selected = source.getSelectedRows();
                        int row = source.rowAtPoint(e.getPoint());
                        int column = source.columnAtPoint(e.getPoint());
                        boolean clickedOnSelection = false;
                        for (int r : selected) {
                            if (r == row) {
                                clickedOnSelection = true;
                                break;
                            }
                        }

                        if (!clickedOnSelection) {
                            // Example: with rows 1 and 2 selected, right-clicking row 4 leaves
                            // only row 4 selected, while right-clicking row 2 keeps rows 1 and 2.
                            source.changeSelection(row, column, false, false);
                        }

                        Component originator = e.getComponent();
                        Point point = e.getPoint();
                        showContextMenu(originator, point);
                    }
                });

            }
        }
    }

    static void showContextMenu(Component originator, Point point) {
        LorreNixPopupMenu.getPopup(1).show(originator, (int) point.getX(), (int) point.getY()); // get
                                                                                              // the
                                                                                              // popup
        MenuValidator.validateMenu(ContextMenuCreator.getPopUpMenuItemList(), "insert", "select_context", "paste", "undo");
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        // Command.CONTEXT_POPUP
        int keyCode = e.getKeyCode();
        // Only the context-menu key, or F10 together with Shift, is handled here; every other key
        // goes to the superclass.
        if (keyCode == KeyEvent.VK_CONTEXT_MENU || (keyCode == KeyEvent.VK_F10 && e.isShiftDown())) {
            int[] selected = getSelectedRows();

            if (selected.length > 0) {
                // A position is computed here only when getPopupLocation returns null.
                Point point = getPopupLocation(null);
                if (point == null) {
                    // find topmost visible selected context
                    Rectangle cellRect = null;
                    Rectangle visibleRect = getVisibleRect();
                    // getSelectedRows returns rows in ascending order, so the first cell that lies
                    // fully inside the visible area belongs to the topmost visible selected row.
                    for (int sel : selected) {
                        cellRect = getCellRect(sel, 0, true);
                        if (visibleRect.contains(cellRect))
                            break;
                        cellRect = null;
                    }
                    // there isn't any selected row in visiblearea --> show menu
                    // for first selected
                    if (cellRect == null) {
                        // When no selected row is fully visible, the menu is placed at the top of
                        // the visible area, at the first selected row's x position.
                        cellRect = visibleRect;
                        cellRect.x = getCellRect(selected[0], 0, true).x;
                    }

                    // Example: with the default context row height of 24, row 3 has its top at y
                    // 72, so the menu opens at (x + 10, 82).
                    point = new Point(cellRect.x + 10, cellRect.y + 10);
                }
                showContextMenu(this, point);
                // Consumed so the superclass does not also process the key.
                e.consume();
                return;
            }
        }

        super.processKeyEvent(e);
    }

    // overriding keys are not handled as key bindings of this table
    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
            int condition, boolean pressed) {
        // Returning false reports the binding as unhandled, so Swing continues to look for a
        // binding in the table's ancestors.
        if (isOverridingKeyPressed(e))
            return false;

        return super.processKeyBinding(ks, e, condition, pressed);
    }

    // ignore keys that override the delete command and control commands
    public boolean isOverridingKeyPressed(KeyEvent e) {
        // True for the delete key or for a Ctrl shortcut as defined by isCtrlShortcut.
        return isDeleteKey(e) || isCtrlShortcut(e);
    }

    // ignore keys that override the delete command and control commands
    public boolean isCtrlShortcut(KeyEvent e) {
        // The right, left and copy keys count as overriding only when Ctrl is held; without Ctrl,
        // they still reach the table's bindings.
        return (isRightKey(e) || isLeftKey(e) || isCopyKey(e)) && isCtrlMask(e);
    }

    // ignore keys that override the delete command and control commands
    public boolean isCtrlShiftShortcut(KeyEvent e) {
        // Always false, so no Ctrl+Shift combination is ever classified as a shortcut here.
        return false;
    }
}
