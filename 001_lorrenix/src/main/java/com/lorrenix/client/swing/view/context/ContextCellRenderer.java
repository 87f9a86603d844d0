/*
 * Renders each context row as an HTML label. The context's label appears in black, or grey when
 * archived, followed by a grey italic count in parentheses taken from the UI service, after an
 * empty icon used for spacing. The renderer also lightens the table's odd-row stripe color once,
 * caches it in a static field shared by all instances, and writes it back into the table's client
 * property on every call.
 */
package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.util.HtmlUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;
import org.jvnet.substance.utils.SubstanceColorUtilities;

@SuppressWarnings("serial")
public class ContextCellRenderer extends SubstanceDefaultTableCellRenderer {

    /**
     * Remains null until a table supplies a striping property; while it is null, each call tries
     * again.
     */
    static Color oddColor = null;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Computed from the first table that has the property; any later table receives this
        // cached value, not its own color.
        if (oddColor == null) {
            oddColor = (Color) table.getClientProperty("substancelaf.internal.stripingColor.odd");
            if (oddColor != null) {
                oddColor = SubstanceColorUtilities.getLighterColor(oddColor, UIConf.ODD_ROWS_LIGHTNESS);
            }
        }
        if (oddColor != null) {
            table.putClientProperty("substancelaf.internal.stripingColor.odd", oddColor);
        }

        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        label.setIconTextGap(UIConf.APP_MARGIN_SIZE);
        // The empty icon plus the APP_MARGIN_SIZE gap indents the text by the icon's width plus 4
        // pixels.
        label.setIcon(ResourceRepository.EMPTY_ICON);

        // Assumes a ContextTableModel and uses the view row as the model index.
        TaskContext context = ((ContextTableModel) table.getModel()).getContext(row);

        Color color = context.isArchived() ? UIConf.PANEL_DELETED_TEXT_FOREGROUND : UIConf.PANEL_TEXT_FOREGROUND;

        StringBuilder text = new StringBuilder(128);
        text.append(context.getLabel());
        HtmlUtil.styleText(text, color);
        HtmlUtil.appendOpenFontTag(text, null, Color.GRAY);
        // For a context labelled "Home" with counter 3, this appends " <i>(3)" after the styled
        // label.
        text.append(" <i>(").append(LorreNix.getUIService().getCounter(context)).append(")");

        HtmlUtil.styleBody(text, getFont());
        label.setText(text.toString());

        label.setForeground(color);

        // Only the focused cell gets the border; clearing it on other cells matters because the
        // renderer's label is reused from cell to cell.
        label.setBorder(hasFocus ? UIConf.SELECTION_BORDER : null);

        return label;
    }
}
