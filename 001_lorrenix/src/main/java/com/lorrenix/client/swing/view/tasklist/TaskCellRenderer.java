/*
 * Renders each task row as one reused panel: a left label holding the task name and a center label
 * holding the project, contexts and dates. Each call looks up the row's Task from the
 * TaskTableModel, picks a font from how recent and how high-priority the task is, and builds both
 * labels' text through HtmlUtil. setActiveTiming sets two flags that decide whether created and
 * completed dates appear, so it should be called before rows are painted for a view. The panel,
 * labels and fonts are shared by every cell, so each call resets all of them.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TaskDataProvider;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.util.HtmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * Provide a stylized JLabel renderer for a table cell.
 * <br>
 * This class has a lot of attributes/flags/properties etc...the controller probably
 * knows best as to manipulating this.  Input flexibility is key.
 *
 */
public class TaskCellRenderer extends SubstanceDefaultTableCellRenderer {

	private TaskTiming activeTiming = null; 
	/**
	 * This icon holds no image and is put on the task label in the constructor.
	 */
	static final Icon EMPTY_ICON = new ImageIcon();
	
	private static final Color PROJECT = UIConf.TASK_PROJECT_HINT_COLOR;
	private static final Color CONTEXT = UIConf.TASK_CONTEXT_HINT_COLOR;
	private static final Color DATE = UIConf.TASK_DATE_COLOR;

	private static final boolean ANTIALIAS_ENABLED = true;

	private final JLabel taskLabel = new JLabel();
	/**
	 * Turns on text antialiasing on the Graphics it is given just before the label paints itself.
	 */
	private final JLabel infoLabel = new JLabel() {
		@Override
		protected void paintComponent(Graphics g) {
			if (g instanceof Graphics2D) {
				Graphics2D g2 = (Graphics2D)g;
				if (ANTIALIAS_ENABLED) {
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}		
			}
			super.paintComponent(g);
		}
	};

	private JPanel panel = new JPanel();

	/**
	 * The fonts are built once in the constructor, so a render call only chooses among them.
	 */
	private Font baseFont;
	private Font baseItalic;
	private Font fontItalicBold;
	private Font fontBold;
	private Font fontInfoLabel;


	private boolean isTimingInbox = false;
	private boolean isTimingCompleted = false;
	
	public TaskCellRenderer() {
		
		// Task Label: the main Label
		taskLabel.setOpaque(false);
		taskLabel.setBackground(null);
		taskLabel.setIconTextGap(6);
		taskLabel.setIcon(EMPTY_ICON);
		taskLabel.setForeground(UIConf.PANEL_TEXT_FOREGROUND);
		
		baseFont = taskLabel.getFont().deriveFont(UIConfConfigurable.ROW_FONTSIZE_TASK);
		// The info font is two points smaller than the task font, for example 12 when
		// ROW_FONTSIZE_TASK is 14.
		fontInfoLabel = taskLabel.getFont().deriveFont(UIConfConfigurable.ROW_FONTSIZE_TASK - 2.0f);
		
		baseItalic = baseFont.deriveFont(Font.ITALIC);
		
		// The task style is ORed into the existing style, so the italic variant keeps its italic
		// bit.
		fontBold = baseFont.deriveFont(baseFont.getStyle() | UIConfConfigurable.ROW_FONTSTYLE_TASK);
		fontItalicBold = baseItalic.deriveFont(baseItalic.getStyle() | UIConfConfigurable.ROW_FONTSTYLE_TASK);

		// InfoLabel: Contexts, Projects, Dates
		infoLabel.setOpaque(false);
		infoLabel.setBackground(null);
		infoLabel.setBorder(new EmptyBorder(0, 0, 0, 0));

		panel.setBackground(null);
		panel.setOpaque(false);
		BorderLayout layout = new BorderLayout();
		layout.setHgap(10);
		layout.setVgap(0);
		panel.setLayout(layout);
		panel.add(taskLabel, BorderLayout.WEST);
		panel.add(infoLabel, BorderLayout.CENTER);
	}

	/**
	 * The main method, this controls the component and assigns text.
	 * This is the only publicly overriden method that does anything
	 * interesting.
	 */
	@SuppressWarnings("boxing")
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// The row index is passed straight to the model, and the cast requires the table's model
		// to be a TaskTableModel.
		Task task = ((TaskTableModel)table.getModel()).getTask(row);

		
		// Completed tasks get their text wrapped in a strike tag, which later becomes part of the
		// label's HTML body.
		if (task.getTiming().equals(TaskTiming.COMPLETED.getId())) {
			// Strike-through of text for COMPLETED
			value = "<strike>" + value + "</strike>";
		}
				
		Font font = baseFont;
		boolean italic = false;
		// A task counts as recent when it passes the isRecent check against the current time minus
		// RECENT_TIME.
		if (TaskDataProvider.isRecent(UIService.whatTimeIsIt() - TaskDataProvider.RECENT_TIME, task)) {
			// Italics if recently modified
			font = baseItalic;
			italic = true;
		}

		// Any one of urgent, important or in progress makes the name bold, so a recent urgent task
		// uses italic bold and an old urgent one uses plain bold.
		if (task.isUrgent() || task.isImportant() || task.isInprogress()) {
			// Bold for priority, keeping italics if set.
			if (italic) {
				font = fontItalicBold;
			} else {
				font = fontBold;
			}
		}
		
		taskLabel.setFont(font);
		infoLabel.setFont(fontInfoLabel);
		
		Color color;
		color = task.isArchived() ? UIConf.PANEL_DELETED_TEXT_FOREGROUND : UIConf.PANEL_TEXT_FOREGROUND;
		StringBuilder text = new StringBuilder(128);
		text.append((String)value);
		HtmlUtil.styleBody(text, font, color);
		taskLabel.setText(text.toString());
		
		// The same builder is cleared and reused for the info label text.
		text.setLength(0);
		appendTaskDecorators(text, table, value, row);
		HtmlUtil.styleBody(text, fontInfoLabel);
		infoLabel.setText(text.toString());

		panel.setFont(font);
		panel.setForeground(color);
		
		return panel;
	}


	/**
	 * Append the attributes of this task in a user friendly string, colored in the UIConf colors. 
	 * @param valueBuf
	 * @param table
	 * @param value
	 * @param row
	 */
	private void appendTaskDecorators(StringBuilder valueBuf, JTable table, Object value, int row) {

		// Every decorator uses the smaller info font.
		Font font = fontInfoLabel;

		Task task = ((TaskTableModel)table.getModel()).getTask(row);

		//--- Dates
		StringBuffer dateStr = new StringBuffer();
		
		// Created and completed dates appear only in the inbox and completed views. Start and due
		// dates appear whenever they are set, and all parts are joined with commas, such as
		// "Created x, Due y".
		if (isTimingInbox && task.getCreatedDate() != null) {
			dateStr.append("Created " + (new UIDate(task.getCreatedDate())).getUiValue());
		}
		if (isTimingCompleted && task.getCompletedDate() != null) {
			if (dateStr.length()>0) {
				dateStr.append(", ");
			}
			dateStr.append("Completed " + (new UIDate(task.getCompletedDate())).getUiValue());
		}
		if (task.getStartDate() != null) {
			if (dateStr.length()>0) {
				dateStr.append(", ");
			}
			dateStr.append(Tr.START + " " + (new UIDate(task.getStartDate())).getUiValue());
		}
		if (task.getDueDate() != null) {
			if (dateStr.length()>0) {
				dateStr.append(", ");
			}
			dateStr.append(Tr.DUE + " " + (new UIDate(task.getDueDate())).getUiValue());
		}

		//--- Project
		Task project = task.getParent();
		// An archived project is shown, in the deleted colour, only when the UI service is showing
		// deleted items.
		if (project != null && (!project.isArchived() || LorreNix.getUIService().isShowDeleted())) {
			Color color;
			color = project.isArchived() ? UIConf.PANEL_DELETED_TEXT_FOREGROUND : PROJECT;
			HtmlUtil.appendOpenFontTag(valueBuf, font, color);
			valueBuf.append(project.getLabel());
			HtmlUtil.appendCloseFontTag(valueBuf);
		}


		valueBuf.append(" ");
		
		//--- Context
		boolean hadContext = false;
		Set<TaskContext> contexts = task.getContexts();
		if (contexts != null) {
			// Copying into a TreeSet lists the contexts in their natural sort order.
			contexts = new TreeSet<TaskContext>(contexts);
			valueBuf.append(" ");
			int count = 0;
			for (TaskContext cont : contexts) {
				if (!cont.isArchived() || LorreNix.getUIService().isShowDeleted()) {
					Color color;
					color = cont.isArchived() ? UIConf.PANEL_DELETED_TEXT_FOREGROUND : CONTEXT;
					HtmlUtil.appendOpenFontTag(valueBuf, font, color);
					// The separating comma is written inside the font tag of the context that
					// follows it.
					if (count > 0) {
						valueBuf.append(", ");
					}
					valueBuf.append(cont.getLabel());
					HtmlUtil.appendCloseFontTag(valueBuf);
					
					count++;
					hadContext = true;
				}				
			}
		}

		// An extra space is added only when at least one context was printed.
		if (hadContext) {
			valueBuf.append(" ");
		}
		

		if (dateStr.length() > 0) {
			Color color = DATE;
			HtmlUtil.appendOpenFontTag(valueBuf, font, color);
			// Dates go last, after two spaces, in the date colour.
			valueBuf.append("  " + dateStr);
			HtmlUtil.appendCloseFontTag(valueBuf);
		}
		
	}

	
	public void setActiveTiming(TaskTiming newTiming) {
		activeTiming = newTiming;
		// Timing ids are compared ignoring case, and a null timing clears both flags.
		isTimingInbox = (activeTiming != null && activeTiming.id.equalsIgnoreCase(TaskTiming.INBOX_ID));
		isTimingCompleted = (activeTiming != null && activeTiming.id.equalsIgnoreCase(TaskTiming.COMPLETED_ID));		
	}

}
