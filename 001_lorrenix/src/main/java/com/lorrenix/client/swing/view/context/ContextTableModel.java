package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.TaskContext;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over the tag list held by the UI service, with one column holding the label. Rows
 * are read again from that list on every call, so a row index is only valid until the list
 * changes. The list starts with the pseudo-contexts ANY_CONTEXT and NO_CONTEXT.
 */
@SuppressWarnings("serial")
public class ContextTableModel extends AbstractTableModel {

    private boolean editable = true;

    /**
     * Turns in-place renaming on or off.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getRowCount() {
        return getContexts().size();
    }

    public int getColumnCount() {
        return 1;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    /**
     * The pseudo-contexts are never renamed, since they are not stored.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        if (!editable) {
            return false;
        }
        TaskContext context = getContext(row);
        return !TaskContext.ANY_CONTEXT.equals(context) && !TaskContext.NO_CONTEXT.equals(context);
    }

    public Object getValueAt(int row, int column) {
        return getContext(row).getLabel();
    }

    /**
     * The edited text, trimmed, becomes the context's label, and the context is saved through the
     * UI service, which reloads the panels. An unchanged label, or a row no longer in the list,
     * saves nothing.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        List<TaskContext> contexts = getContexts();
        if (value == null || row >= contexts.size()) {
            return;
        }
        TaskContext context = contexts.get(row);
        String label = value.toString().trim();
        if (label.equals(context.getLabel())) {
            return;
        }
        context.setLabel(label);
        fireTableCellUpdated(row, column);
        LorreNix.getUIService().save(context);
    }

    public TaskContext getContext(int row) {
        return getContexts().get(row);
    }

    private List<TaskContext> getContexts() {
        return LorreNix.getUIService().getContexts();
    }
}
