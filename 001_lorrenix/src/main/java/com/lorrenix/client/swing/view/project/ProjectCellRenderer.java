package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.util.HtmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jvnet.substance.api.renderers.SubstanceDefaultTreeCellRenderer;
import org.jvnet.substance.utils.SubstanceColorUtilities;

public class ProjectCellRenderer extends SubstanceDefaultTreeCellRenderer
{
  /**
   * Version UID
   */
  private static final long serialVersionUID = -3713472897858487387L;

  private Font baseFont;

  private Color oddColor = null;

  public ProjectCellRenderer()
  {
    baseFont = new JLabel().getFont();
    baseFont = baseFont.deriveFont(UIConfConfigurable.ROW_FONTSIZE_PROJECT);
    baseFont = baseFont.deriveFont(UIConfConfigurable.ROW_FONTSTYLE_PROJECT);
  }

  public Icon getDefaultOpenIcon()
  {
    return ResourceRepository.FOLDER;
  }

  public Icon getDefaultClosedIcon()
  {
    return ResourceRepository.FOLDER;
  }

  public Icon getDefaultLeafIcon()
  {
    return ResourceRepository.FOLDER;
  }

  @Override
  public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // Read once and cached, because the lightened colour is written back into the same property;
    // re-reading it on each call would lighten it again every time.
    if (this.oddColor == null)
    {
      this.oddColor = (Color) tree.getClientProperty("substancelaf.internal.stripingColor.odd");
      if (this.oddColor != null)
        this.oddColor = SubstanceColorUtilities.getLighterColor(this.oddColor, 1.0);
    }
    if (this.oddColor != null)
      tree.putClientProperty("substancelaf.internal.stripingColor.odd", this.oddColor);

    JLabel comp = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
        row, hasFocus);
    comp.setFont(baseFont);

    // top level projects get a custom icon
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
    Task project = (Task) node.getUserObject();
    // A project without a parent is top level.
    if (project != null && project.getParent() == null)
    {
      comp.setIcon(ResourceRepository.PACKAGE_GREEN);
    }

    if (project != null)
    {
      // Check if we should highlight this node, i.e. a selected task lies below it.
      boolean highlight = false;
      // A collapsed node is highlighted if a selected task lies anywhere below it; an expanded
      // node only if a selected task is a direct child.
      if (!expanded)
      {
        // determine if one of the descendants is selected
        Set<Task> parents = LorreNix.getUIService().getParentsOfSelectedTasks();
        highlight = parents != null && parents.contains(project);
      }
      else
      {
        Set<Task> tasks = LorreNix.getUIService().getSelectedTasks();
        if (tasks != null)
        {
          for (Task task : tasks)
          {
            if (project.equals(task.getParent()))
            {
              highlight = true;
              break;
            }
          }
        }
      }

      // Set color based on highlighting and the archived state of the project
      Color color = UIConf.PANEL_TEXT_FOREGROUND;
      if (highlight)
      {
        if (project.isArchived())
        {
          color = UIConf.PANEL_ACTIVE_DELETED_TEXT_FOREGROUND;
        }
        else
        {
          color = UIConf.PANEL_ACTIVE_TEXT_FOREGROUND;
        }
      }
      else if (project.isArchived())
      {
        color = UIConf.PANEL_DELETED_TEXT_FOREGROUND;
      }
      else
      {
        color = UIConf.PANEL_TEXT_FOREGROUND;
      }

      // assemble desired text
      StringBuilder text = new StringBuilder(128);

      // set new label
      if (highlight)
      {
        // Only the label is bold; the colour styling wraps the whole text.
        text.append("<b>").append(project.getLabel()).append("</b>");
        HtmlUtil.styleText(text, color);
      }
      else
      {
        text.append(project.getLabel());
        HtmlUtil.styleText(text, color);
      }

      // append the counter of the project, if any, counted on the UI service's current copy of the
      // project: the node keeps the one loaded with the tree, whose children can be older
      Task current = LorreNix.getUIService().getProject(project.getId());
      int cnt = LorreNix.getUIService().getCounter(current != null ? current : project);
      // The counter follows in grey italics, so a count of 3 shows " (3)"; zero or negative counts
      // show nothing.
      if (cnt > 0)
      {
        HtmlUtil.appendOpenFontTag(text, null, Color.GRAY);
        text.append(" <i>(");
        text.append(cnt).append(")");
      }
      // Uses this renderer's own font.
      HtmlUtil.styleBody(text, getFont());
      comp.setText(text.toString());

      comp.setForeground(color);
    }

    // show a selection border when focused
    comp.setBorder(hasFocus ? UIConf.SELECTION_BORDER : null);

    return comp;
  }

}
