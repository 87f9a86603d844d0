/*
 * Cell editor for task rows that edits through a plain JTextField with a 10-pixel left margin.
 * Each time editing starts, it points the field's next focus at the table's String renderer and
 * then, on a later event-queue turn, restyles the field with the context font, focuses it and
 * selects all its text.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.view.UIConfConfigurable;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class TaskCellEditor extends DefaultCellEditor {

	public TaskCellEditor() {
		super(new JTextField());
		
		JTextField textField = (JTextField) TaskCellEditor.this.getComponent();
		textField.setMargin(new Insets(0, 10, 0, 0));
		// The editor font is derived from the field's own font using ROW_FONTSIZE_TASK.
		textField.setFont(textField.getFont().deriveFont(UIConfConfigurable.ROW_FONTSIZE_TASK));
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		final Component ret = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		if (ret instanceof JTextField) {
			((JTextField)ret).setNextFocusableComponent((JComponent)table.getDefaultRenderer(String.class));
			// This is deferred with invokeLater until the current event has been handled, so the
			// focus request and selection apply to the field after the table has placed it.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					JTextField field = (JTextField) ret;
					Font font = field.getFont();
					font = font.deriveFont(UIConfConfigurable.ROW_FONTSIZE_CONTEXT);
					font = font.deriveFont(UIConfConfigurable.ROW_FONTSTYLE_CONTEXT);
					
					field.setFont(font);
					field.requestFocus(false);
					// Selecting all the text makes the first keystroke replace the old task name.
					field.selectAll();
				}
			});
		}
		return ret;
	}
}
