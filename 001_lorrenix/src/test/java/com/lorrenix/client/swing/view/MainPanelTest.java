/*
 * Drives the logged-in main window: moving keyboard focus between panels, revealing a searched
 * task, editing a task in the details panel, parsing tags and refreshing from another thread. All
 * cases share one login made before the class and logged out after it, and the same service, so
 * tasks and tags created in one case remain for the next. The helpers run Swing work through
 * onEdt, then use settle or waitFor before checking state.
 */
package com.lorrenix.client.swing.view;

import static com.lorrenix.client.swing.BootedApp.act;
import static com.lorrenix.client.swing.BootedApp.onEdt;
import static com.lorrenix.client.swing.BootedApp.settle;
import static com.lorrenix.client.swing.BootedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.view.context.ContextPanelWithButtons;
import com.lorrenix.client.swing.view.project.ProjectPanelWithButtons;
import com.lorrenix.client.swing.view.search.SearchPanel;
import com.lorrenix.client.swing.view.taskinfo.TaskContextAutoCompletionPanel;
import com.lorrenix.client.swing.view.taskinfo.TaskInfoPanel;
import com.lorrenix.client.swing.view.tasklist.DateTimePicker;
import com.lorrenix.client.swing.view.tasklist.TaskDatePicker;
import com.lorrenix.client.swing.view.tasklist.TaskPanelWithButtons;
import com.lorrenix.client.swing.view.tasklist.TaskTable;
import com.lorrenix.client.swing.view.tasklist.TaskTableModel;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainPanelTest {

	private static UIService ui;
	private static LorreNixService service;

	@BeforeClass
	public static void login() throws Exception {
		BootedApp.login("screens_user");
		ui = LorreNix.getUIService();
		service = ServiceLocator.findService(LorreNixService.class);
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void theNavigateItemsMoveTheKeyboardFocusAroundThePanels() throws Exception {
		// panel_next and panel_previous step through tasks, details, tags and projects in that
		// order, as the sequence shows.
		act("panel_task");
		focused(TaskPanelWithButtons.class);
		act("panel_next");
		focused(TaskInfoPanel.class);
		act("panel_next");
		focused(ContextPanelWithButtons.class);
		act("panel_next");
		focused(ProjectPanelWithButtons.class);
		act("panel_previous");
		focused(ContextPanelWithButtons.class);
	}

	@Test
	public void searchRevealsTheChosenTask() throws Exception {
		// The needle lives under Hidden with a waiting-for timing while the view shows Shown, so
		// revealing it needs both the project and the timing changed.
		Task hidden = service.createTask("Hidden", service.getRootProject(), false);
		Task shown = service.createTask("Shown", service.getRootProject(), false);
		Task needle = task("needle in a haystack", hidden, TaskTiming.WAITING_FOR);
		onEdt(() -> {
			ui.fireAllChanged();
			ui.setSelectedProjects(Collections.singleton(ui.getProject(shown.getId())));
			return null;
		});
		JTextField field = find(find(LorreNix.getFrame(), SearchPanel.class), AutoCompletionPanel.class).getInputField();
		act("find");
		waitFor("the search field focused", field::isFocusOwner);
		onEdt(() -> { field.setText("needle"); return null; });
		enter(field);
		// Enter picks the match; the search must select the task, switch the timing and project to
		// its own and focus the task panel.
		waitFor("the task revealed", () -> ui.getSelectedTasks().size() == 1
				&& needle.getId().equals(ui.getSelectedTasks().iterator().next().getId()));
		assertEquals(Collections.singleton(TaskTiming.WAITING_FOR), ui.getSelectedTimings());
		assertEquals(hidden.getId(), ui.getSelectedProjects().iterator().next().getId());
		focused(TaskPanelWithButtons.class);
	}

	@Test
	public void theDetailsPanelEditsNameNotesTagsAndDates() throws Exception {
		String tag = service.createContext("phone").getId();
		Task t = task("detail", service.getRootProject(), TaskTiming.NEXT_ACTIONS);
		TaskTable table = find(LorreNix.getFrame(), TaskTable.class);
		onEdt(() -> {
			ui.setSelectedTimings(Collections.singleton(TaskTiming.NEXT_ACTIONS));
			ui.fireAllChanged();
			ui.setSelectedProjects(Collections.singleton(ui.getProject(null)));
			table.clearSelection();
			// The selection is cleared and set again so the details panel loads row 0, which this
			// case expects to be the new task.
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		settle();
		TaskInfoPanel info = find(LorreNix.getFrame(), TaskInfoPanel.class);
		// The name field is found by its current text, the notes by being the editable text area.
		JTextField name = onEdt(() -> BootedApp.find(info, JTextField.class, f -> "detail".equals(f.getText())));
		JTextArea notes = onEdt(() -> BootedApp.find(info, JTextArea.class, a -> a.isEditable()));
		AutoCompletionPanel assist = find(info, TaskContextAutoCompletionPanel.class);
		JTextField tags = assist.getInputField();
		// Each type call moves the focus, which saves the field typed before.
		type(name, "detailed");
		type(notes, "call back first");
		type(tags, "pho");
		waitFor("the tag offered", () -> assist.isPopupVisible());
		// Enter accepts the offered tag, which then ends with a separator.
		enter(tags);
		assertEquals("phone, ", tags.getText());
		// Moving the focus to the task panel saves the tag field.
		act("panel_task");
		// Start is a day ahead and due a day later, so the stored start must come before the due
		// date.
		Date start = new Date(System.currentTimeMillis() + 86400000L);
		Date due = new Date(start.getTime() + 86400000L);
		onEdt(() -> {
			TaskDatePicker first = BootedApp.find(info, TaskDatePicker.class, p -> true);
			// The first picker found takes the start date and the other the due date; commitEdit
			// pushes each value through.
			for (TaskDatePicker p : new TaskDatePicker[] { first, BootedApp.find(info, TaskDatePicker.class, p -> p != first) }) {
				((DateTimePicker) p.getDatePicker()).setDate(p == first ? start : due);
				((DateTimePicker) p.getDatePicker()).commitEdit();
			}
			return null;
		});
		settle();
		Task stored = service.getTask(t.getId());
		assertEquals("detailed", stored.getLabel());
		assertEquals("call back first", stored.getDescription());
		assertEquals(tag, stored.getContexts().iterator().next().getId());
		assertTrue(stored.getStartDate() != null && stored.getStartDate().before(stored.getDueDate()));
	}

	@Test
	public void aDoubledSeparatorInTheTagsAddsNoBlankTag() throws Exception {
		String tag = service.createContext("errand").getId();
		Task t = task("shopping", service.getRootProject(), TaskTiming.NEXT_ACTIONS);
		TaskTable table = find(LorreNix.getFrame(), TaskTable.class);
		onEdt(() -> {
			ui.setSelectedTimings(Collections.singleton(TaskTiming.NEXT_ACTIONS));
			ui.fireAllChanged();
			ui.setSelectedProjects(Collections.singleton(ui.getProject(null)));
			// Searches the rows for this task, since earlier cases leave other tasks in the same
			// view.
			for (int i = 0; i < table.getRowCount(); i++) {
				if (t.getId().equals(((TaskTableModel) table.getModel()).getTask(i).getId())) {
					table.setRowSelectionInterval(i, i);
				}
			}
			return null;
		});
		settle();
		TaskInfoPanel info = find(LorreNix.getFrame(), TaskInfoPanel.class);
		// Blank entries between separators must be dropped, leaving only the one tag.
		type(find(info, TaskContextAutoCompletionPanel.class).getInputField(), "errand, ,");
		act("panel_task");
		Set<TaskContext> tags = service.getTask(t.getId()).getContexts();
		assertEquals(1, tags.size());
		assertEquals(tag, tags.iterator().next().getId());
	}

	@Test
	public void aRefreshFromAnotherThreadLetsTheDetailsPanelSaveOnFocusLoss() throws Exception {
		TaskInfoPanel info = find(LorreNix.getFrame(), TaskInfoPanel.class);
		JTextArea notes = onEdt(() -> BootedApp.find(info, JTextArea.class, a -> a.isEditable()));
		Thread refresher = new Thread(info::refreshContent, "refresher");
		// The event thread leaves a field while the refresher waits for it to run the refresh.
		SwingUtilities.invokeLater(() -> {
			refresher.start();
			// Spins until the refresher blocks waiting on the event thread, which this runnable is
			// holding, or ends.
			while (refresher.getState() != Thread.State.WAITING && refresher.isAlive()) {
				Thread.yield();
			}
			for (FocusListener l : notes.getFocusListeners()) {
				// The focus-lost handlers are called directly, so they run while the refresher
				// still waits.
				l.focusLost(new FocusEvent(notes, FocusEvent.FOCUS_LOST));
			}
		});
		refresher.join(5000);
		// If the two wait on each other, the refresher does not end within the five seconds.
		assertFalse("the refresh and the focus handler wait for each other", refresher.isAlive());
	}

	private static Task task(String label, Task parent, TaskTiming timing) throws Exception {
		// Created as a simple task, then given the timing and saved again.
		Task t = service.createTask(label, parent, true);
		t.setTiming(timing.getId());
		service.save(t);
		return t;
	}

	// Focuses the field, which saves the one that had the focus, and sets its text.
	private static void type(javax.swing.text.JTextComponent field, String text) throws Exception {
		onEdt(() -> field.requestFocusInWindow());
		waitFor("the field focused", field::isFocusOwner);
		onEdt(() -> { field.setText(text); return null; });
		settle();
	}

	private static void enter(JTextField field) throws Exception {
		onEdt(() -> {
			// Sends only a key press, with no released or typed event.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		settle();
	}

	private static void focused(Class<? extends FocusablePanel> panel) throws Exception {
		// Waits on the panel's own focused flag as the UI service reports it.
		waitFor(panel.getSimpleName() + " focused", () -> ui.getMainPanel(panel).isFocused());
	}

	private static <T> T find(Component root, Class<T> type) throws Exception {
		// Looks up a component of the type under root on the event thread, with no further filter.
		return onEdt(() -> BootedApp.find(root, type, c -> true));
	}
}
