/*
 * Builds a fixed-size task search box on an AutoCompletionPanel driven by an anonymous data
 * provider. Typed criteria go to the UI service's task-and-project search, and each hit becomes a
 * row with a folder icon for a non-simple task or a timing-category icon otherwise. Picking a row
 * clears the field, then reveals and focuses the task in the matching panel. A hasText flag,
 * updated by textChanged, chooses between painting an italic placeholder and an X clear mark, and
 * gates the click, Escape and cursor handling of that mark.
 */
package com.lorrenix.client.swing.view.search;

import com.lorrenix.client.swing.PolishUtil;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.AutoCompletionDataProvider;
import com.lorrenix.client.swing.view.AutoCompletionPanel;
import com.lorrenix.client.swing.view.CompletionRow;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.tasklist.TaskTimingPanel;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskTiming;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SearchPanel extends JPanel {

	private AutoCompletionPanel completer;

	public SearchPanel() {
		setLayout(new BorderLayout());
		completer = new AutoCompletionPanel();
		AutoCompletionDataProvider provider = new AutoCompletionDataProvider() {

			// Set by textChanged; false means the input is empty, which shows the placeholder and
			// turns off the clear-mark handling.
			private boolean hasText = false;

			@Override
			public void selectionCompleted(String newText) {
			}

			@Override
			public List<CompletionRow> getInitialList() {
				return new ArrayList<CompletionRow>();
			}

			@Override
			public String getInitialString() {
				return "";
			}

			@Override
			public boolean isMultiValue() {
				return false;
			}

			@Override
			public List<CompletionRow> search(String criteria) {
				List<CompletionRow> list = new ArrayList<CompletionRow>();
				// A null criteria yields an empty list without querying the service.
				if (criteria == null) return list;
				Iterator<Task> it = LorreNix.getUIService().searchTasksAndProjects(
						criteria).iterator();
				while (it.hasNext()) {
					Task task = it.next();
					Icon icon = null;
					if (!task.isSimple()) {
						icon = ResourceRepository.FOLDER;
					} else {
						icon = TaskTimingPanel.getTimingIcon(TaskTiming.getCategory(task.getTiming()));
					}

					// The Task itself is stored as the row value so getNewText can cast it back.
					list.add(new CompletionRow(task, task.getLabel(), icon));
				}
				return list;
			}

			@Override
			public String getNewText(String currentText, CompletionRow selectedRow, String criteria, int dot) {
				if (selectedRow == null) {
					return currentText;
				}
				final Task task = (Task) selectedRow.getValue();

				// invokeLater runs the clearing and focus moves on the event thread after this
				// method returns, so they come after whatever the completer does with the returned
				// label.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						completer.getInputField().setText("");

						LorreNix.getUIService().selectRevealAndFocusTask(task);
						if (task.isSimple()) {
							LorreNix.getUIService().requestTaskPanelFocused();
						} else {
							LorreNix.getUIService().requestProjectPanelFocused();
						}
					}
				});

				if (task != null) {
					return task.getLabel();
				} else {
					return currentText;
				}
			}

			@Override
			public boolean isAlignDropdownToCursor() {
				return false;
			}

			@Override
			public void customPaint(final Graphics2D g2, boolean hasFocus) {
				if (!hasText) {
					// The placeholder appears only while the field is empty and unfocused; its
					// baseline sits 7 pixels above the bottom, y = 15 at the panel's 22-pixel
					// height.
					if (!hasFocus) {
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
						g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
						g2.setColor(Color.GRAY.darker());
						Font font = g2.getFont();
						g2.setFont(font.deriveFont(Font.ITALIC, font.getSize()));
						g2.drawString(Tr.TASK_SEARCH, 5, SearchPanel.this.getHeight() - 7);
					}
				} else {
					drawXsymbol(g2);
				}
			}

			private void drawXsymbol(final Graphics2D g2) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.setColor(Color.GRAY);
				Font font = g2.getFont();
				g2.setFont(font.deriveFont(Font.BOLD, font.getSize()));
				// The mark starts 30 pixels from the right edge; at width 200 it is drawn at x =
				// 170.
				g2.drawString("X", SearchPanel.this.getWidth() - 30, SearchPanel.this.getHeight() - 7);
			}

			@Override
			public void textChanged(String text) {
				hasText = !((text == null) || (text.length() <= 0));
			}

			@Override
			public void handleMouseClick(int x, int y) {
				if (hasText) {
					// The clickable strip is 10 pixels wide, from width - 32 up to but not
					// including width - 22; at width 200 that is x from 168 to 177.
					if (x >= SearchPanel.this.getWidth() - 32 && x < SearchPanel.this.getWidth() - 22) {
						completer.getInputField().setText("");
						LorreNix.getUIService().requestTaskPanelFocused();
					}

				}
			}

			@Override
			public void handleKeyEvent(KeyEvent event) {
				if (hasText) {
					// Escape clears only when there is text; on an empty field the key is not
					// handled here.
					if (KeyEvent.VK_ESCAPE == event.getKeyCode()) {
						completer.getInputField().setText("");
						LorreNix.getUIService().requestTaskPanelFocused();
					}

				}

			}

			@Override
			public Cursor getCursor(int mouseX, int mouseY) {
				if (hasText) {
					// Uses the same strip as handleMouseClick, so the hand cursor shows exactly
					// where a click clears.
					if (mouseX >= SearchPanel.this.getWidth() - 32 && mouseX < SearchPanel.this.getWidth() - 22) {
						return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					}
				}
				return null;
			}


		};
		completer.setProvider(provider);

		// The provider is set before init so it is already in place when init runs.
		completer.init();

		completer.setOpaque(false);

		completer.setBackgroundIcon(ResourceRepository.MAGNIFIER_IMAGE);

		final JTextField field = completer.getInputField();
		PolishUtil.configureTextComponent(field);

		add(completer, BorderLayout.CENTER);

		setOpaque(false);
		// Size, preferred, maximum and minimum size are all 200 x 22, so layouts that honour these
		// bounds keep the box at that size.
		setSize(new Dimension(200, 22));
		setPreferredSize(getSize());
		setMaximumSize(getSize());
		setMinimumSize(getSize());

		field.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// empty implementation

			}

			@Override
			public void focusGained(FocusEvent e) {
				if (!completer.isPopupVisible()) {
					// select all only when the popup is not visible, i.e. from
					// keyboard focus
					completer.setCalculationsEnabled(false);
					// Calculations are off only around selectAll and are switched back on right
					// after, so later typing is processed again.
					field.selectAll();
					completer.setCalculationsEnabled(true);
				}
			}
		});

		// Registration is the last step, so the UI service receives a fully built panel.
		LorreNix.getUIService().setSearchPanel(this);
	}

	public static void main(String[] args) {
		SearchPanel p = new SearchPanel();
		JFrame fr = new JFrame("Search");
		fr.setSize(100, 50);
		fr.setMinimumSize(fr.getSize());
		fr.setMaximumSize(fr.getSize());
		fr.setPreferredSize(fr.getSize());
		fr.add(p);
		fr.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		fr.pack();
		fr.setVisible(true);
	}

	/**
	 * Moves keyboard focus into the input field, which triggers the select-all in focusGained when
	 * no popup is open.
	 */
	public void focus() {
		completer.getInputField().requestFocus();
	}

}
