/*
 * Edits project tree nodes with a text field that uses the project row font, names the tree as its
 * next focus target, and selects its whole text once editing starts.
 */
package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.view.UIConfConfigurable;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

/**
 * Editor to allow modification of project objects
 */
public class ProjectCellEditor extends DefaultTreeCellEditor
{
  public ProjectCellEditor(JTree tree, DefaultTreeCellRenderer renderer)
  {
    // With a null editor, DefaultTreeCellEditor creates its own default text-field editor.
    super(tree, renderer, null);
  }

  public ProjectCellEditor(JTree tree, DefaultTreeCellRenderer renderer, TreeCellEditor editor)
  {
    super(tree, renderer, editor);
  }

  @Override
  public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
      boolean expanded, boolean leaf, int row)
  {
    Component ret = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
    Component editor = ret;
    // The returned component can be the editing container rather than the field itself, so the
    // inner editingComponent is checked instead.
    if (!(editor instanceof JTextField))
      editor = editingComponent;
    if (editor instanceof JTextField)
    {
      final JTextField edit = (JTextField) editor;
      edit.setNextFocusableComponent(tree);
      Font font = edit.getFont();
      font = font.deriveFont(UIConfConfigurable.ROW_FONTSIZE_PROJECT);
      font = font.deriveFont(UIConfConfigurable.ROW_FONTSTYLE_PROJECT);
      edit.setFont(font);
      
      // Deferred so the selection is made after the editor has been set up for this edit.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          edit.selectAll();
        }
      });
    }
    return ret;
  }
}
