package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.FocusablePanel;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.domain.Task;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The task view: timing buttons on top, then the new task field, the task list and the horizon
 * slider. The contained panels register with the UI service on their own.
 */
@SuppressWarnings("serial")
public class TaskPanelWithButtons extends FocusablePanel implements TGTEventListener {
	public static final String NAME = "taskpanel";

	/**
	 * Set in createContent, which FocusablePanel's constructor calls before this class's field
	 * initialisers would run; so these fields have none.
	 */
	private TaskPanel taskPanel;
	private TaskTimingPanel timingPanel;
	private HorizonFilter horizonFilter;
	private NewTaskInputField inputField;

	public TaskPanelWithButtons() {
		super();
		LorreNix.getUIService().addListener(this);

		this.setMinimumSize(new Dimension(300, 100));
	}

	@Override
	public String getComponentName() {
		return NAME;
	}

	@Override
	protected String getDefaultTitle() {
		return Tr.TASKS_TITLE;
	}

	// =======================================================================

	@Override
	public void requestKeyboardFocus() {
		// Valid only after createContent; before that taskPanel is null.
		taskPanel.requestKeyboardFocus();
	}

	/**
	 * Moves the keyboard focus into the new task field.
	 */
	public void requestInputFocus() {
		inputField.requestFocusInWindow();
	}

	/**
	 * True when the task is in the shown list and now selected; see TaskPanel.
	 */
	public boolean selectRevealAndFocusTask(Task task) {
		return taskPanel.selectRevealAndFocusTask(task);
	}

	@Override
	protected JComponent createContent() {
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());

		// Each of these registers itself with the UI service in its constructor.
		this.timingPanel = new TaskTimingPanel();
		this.taskPanel = new TaskPanel();
		this.horizonFilter = new HorizonFilter();

		this.inputField = new NewTaskInputField() {
			@Override
			protected void fireAddCanceled() {
				// Escape leaves the field and goes back to the task list.
				setText("");
				TaskPanelWithButtons.this.requestKeyboardFocus();
			}
		};

		JButton addTask = new JButton(ResourceRepository.ADD);
		addTask.setToolTipText(Tr.TASK_ADD);
		addTask.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LorreNix.getUIService().requestInputFocus();
			}
		});

		JButton deleteTask = new JButton(ResourceRepository.DELETE);
		deleteTask.setToolTipText(Tr.TASK_DELETE);
		deleteTask.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LorreNix.getUIService().deleteTask();
			}
		});

		addTopButton(addTask);
		addTopButton(deleteTask);

		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.setBorder(new EmptyBorder(UIConf.APP_MARGIN_SIZE, UIConf.APP_MARGIN_SIZE, 0, UIConf.APP_MARGIN_SIZE));
		north.add(timingPanel, BorderLayout.NORTH);
		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.setOpaque(false);
		inputPanel.setBorder(new EmptyBorder(UIConf.APP_MARGIN_SIZE, 0, UIConf.APP_MARGIN_SIZE, 0));
		inputPanel.add(inputField, BorderLayout.CENTER);
		north.add(inputPanel, BorderLayout.SOUTH);

		horizonFilter.setBorder(new EmptyBorder(UIConf.APP_MARGIN_SIZE, 0, UIConf.APP_MARGIN_SIZE, 0));

		content.add(north, BorderLayout.NORTH);
		content.add(taskPanel, BorderLayout.CENTER);
		content.add(horizonFilter, BorderLayout.SOUTH);
		return content;
	}

	@Override
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}

	// ============================================================================================

	protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays.asList(new Integer[] {
			TIMING_SELECTED
	}));

	@Override
	public void handleEvent(int eventCode, Object eventPayload) {
		switch (eventCode) {
		case TIMING_SELECTED:
			// UIService.setHorizon sends TIMING_SELECTED but not BUTTON_STATE_CHANGED, the only event
			// the slider follows by itself; so a horizon set by the service (e.g. ALL while revealing
			// a task) is shown here.
			horizonFilter.refreshSlider();
			break;
		}
	}
}
