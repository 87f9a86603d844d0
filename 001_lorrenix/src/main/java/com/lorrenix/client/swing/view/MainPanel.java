/*
 * Builds the main window body from four panels, the project list, the task list, the task info and
 * the context list, and links them into a ring through setNext. After wiring the ring and the
 * focus listener, it nests three split panes. The project list sits on the left. The task list
 * sits over the task info in the middle, and the context list is on the right. Each divider's
 * first position is computed from the initial window size.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.model.ParentFocusState;
import com.lorrenix.client.swing.view.context.ContextPanelWithButtons;
import com.lorrenix.client.swing.view.project.ProjectPanelWithButtons;
import com.lorrenix.client.swing.view.taskinfo.TaskInfoPanel;
import com.lorrenix.client.swing.view.tasklist.TaskPanelWithButtons;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class MainPanel extends JPanel {

  private ProjectPanelWithButtons projectPanel;

  public MainPanel() {
    TaskPanelWithButtons taskPanel = new TaskPanelWithButtons();
    TaskInfoPanel taskInfoPanel = new TaskInfoPanel();
    projectPanel = new ProjectPanelWithButtons();
    ContextPanelWithButtons contextPanel = new ContextPanelWithButtons();

    // CHAIN "next" MESSAGES
    projectPanel.setNext(taskPanel);
    taskPanel.setNext(taskInfoPanel);
    taskInfoPanel.setNext(contextPanel);
    // Closing the ring: the context panel's next is the project panel again, so following next
    // from any panel never reaches an end.
    contextPanel.setNext(projectPanel);
    // The panel holding the keyboard focus is the one the focused-item commands act on.
    ParentFocusState.addFocusFinderListener();

    // CUSTOMIZE APPEARANCE: BACKGROUND
    setOpaque(true);
    setBackground(UIConf.APP_BACKGROUND);
    putClientProperty("substancelaf.colorizationFactor", 1.0);

    // LAYOUT
    setLayout(new GridBagLayout());

    int windowWidth = LorreNix.INITIAL_WINDOW_SIZE.width;
    int windowHeight = LorreNix.INITIAL_WINDOW_SIZE.height;

    JSplitPane mainSplit = new TSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // The project column gets a sixth of the initial width, so a width of 1200 puts the divider at
    // 200. With weight 0.2, a fifth of any later change in width goes to the left side.
    mainSplit.setDividerLocation(windowWidth / 6);
    mainSplit.setResizeWeight(0.2);

    JSplitPane taskSplit = new TSplitPane(JSplitPane.VERTICAL_SPLIT);
    // Task info starts with 300 pixels below the divider. Weight 1.0 hands all extra height to the
    // task list above it.
    taskSplit.setDividerLocation(windowHeight - 300);
    taskSplit.setResizeWeight(1.0);
    taskSplit.add(taskPanel);
    taskSplit.add(taskInfoPanel);

    JSplitPane contextSplit = new TSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // Leaves an eighth of the width for the context column. With width 1200, w = 1200 - 200 - 150
    // = 850, measured inside contextSplit, which itself starts at the main divider.
    int w = windowWidth - windowWidth / 6  - windowWidth/8;
    contextSplit.setDividerLocation(w);
    contextSplit.setResizeWeight(0.9);
    contextSplit.add(taskSplit);
    contextSplit.add(contextPanel);

    mainSplit.add(projectPanel);
    mainSplit.add(contextSplit);

    GridBagConstraints constr = new GridBagConstraints();
    constr.anchor = GridBagConstraints.FIRST_LINE_START;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.gridy = 1;
    constr.insets = new Insets(4, 0, 1, 0);
    // With fill BOTH and both weights at 1.0, the nested split panes take all the space of this
    // panel, below a 4-pixel top inset and above a 1-pixel bottom inset.
    constr.fill = GridBagConstraints.BOTH;
    constr.weightx = 1.0;
    constr.weighty = 1.0;
    add(mainSplit, constr);
  }
}
