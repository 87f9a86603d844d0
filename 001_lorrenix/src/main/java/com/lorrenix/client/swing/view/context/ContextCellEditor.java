package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.view.UIConfConfigurable;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Editor for renaming a context in place. The edited value goes to ContextTableModel.setValueAt,
 * which saves it.
 */
@SuppressWarnings("serial")
public class ContextCellEditor extends DefaultCellEditor {

    public ContextCellEditor(JTextField textField) {
        super(textField);
        Font font = textField.getFont();
        font = font.deriveFont(UIConfConfigurable.ROW_FONTSIZE_CONTEXT);
        font = font.deriveFont(UIConfConfigurable.ROW_FONTSTYLE_CONTEXT);
        textField.setFont(font);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        final Component ret = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        if (ret instanceof JTextField) {
            // Focus leaving the text field goes back to the table.
            ((JTextField) ret).setNextFocusableComponent(table);
            // Deferred until the table has installed the editor, so the whole label starts
            // selected and typing replaces it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JTextField field = (JTextField) ret;
                    field.requestFocus(false);
                    field.selectAll();
                }
            });
        }
        return ret;
    }
}
