/*
 * Drives the task panel of the booted app as "tasks_user" and checks each action against the
 * stored tasks or the rows the table shows. project() resets the filters to their defaults (Next
 * actions, every tag, horizon ALL, deleted items hidden) and selects a new project, so every test
 * sees only its own tasks. Actions run through named menu items, Swing events sent straight to
 * components, drags, or direct calls on the event thread. The timing buttons are read by index: 0
 * Inbox, 1 Someday/Maybe, 2 Next actions and 5 Completed, as the assertions below use them. The UI
 * service and the service are shared static state, set once at login.
 */
package com.lorrenix.client.swing.view.tasklist;

import static com.lorrenix.client.swing.BootedApp.act;
import static com.lorrenix.client.swing.BootedApp.onEdt;
import static com.lorrenix.client.swing.BootedApp.settle;
import static com.lorrenix.client.swing.BootedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.Dialogs;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.view.context.ContextTable;
import com.lorrenix.client.swing.view.context.ContextTableModel;
import com.lorrenix.client.swing.view.timetracking.TimeTrackLogPanel;
import com.lorrenix.client.swing.view.timetracking.Timer;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TaskPanelTest {

	private static UIService ui;
	private static LorreNixService service;
	private static TaskTable table;
	private static TaskTimingPanel.TimingButton[] buttons;

	@BeforeClass
	public static void login() throws Exception {
		BootedApp.login("tasks_user");
		ui = LorreNix.getUIService();
		service = ServiceLocator.findService(LorreNixService.class);
		table = find(TaskTable.class);
		// The buttons array is read straight from the panel, in display order.
		buttons = find(TaskTimingPanel.class).buttons;
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void theInputFieldAddsTasksAndTheMenuOneToRenameInPlace() throws Exception {
		TaskContext home = service.createContext("home");
		Task garden = service.createTask("Garden", service.getRootProject(), false);
		Task errands = project("Errands");
		NewTaskInputField input = find(NewTaskInputField.class);
		// new_task moves the focus to the input field that plain Enter submits.
		act("new_task");
		waitFor("the input field focused", input::isFocusOwner);
		// "!!" marks the task urgent and important and "@home" tags it. The task goes into the
		// selected project Errands with the selected NEXT timing.
		enter(input, "!!call mom @home", 0);
		Task call = byName("call mom");
		assertTrue(call.isUrgent() && call.isImportant());
		assertEquals(home.getId(), call.getContexts().iterator().next().getId());
		assertEquals(errands.getId(), call.getParent().getId());
		assertEquals("NEXT", call.getTiming());
		// Ctrl+Enter adds without the selections, and only then "Project:" binds.
		enter(input, "Garden:dig", InputEvent.CTRL_DOWN_MASK);
		Task dig = byName("dig");
		assertEquals(garden.getId(), dig.getParent().getId());
		// Without the selections the task lands in Garden with the INBOX timing.
		assertEquals("INBOX", dig.getTiming());

		// insert_task adds a row with a default label and opens its label cell for editing.
		act("insert_task");
		waitFor("in-place editing", () -> table.isEditing() && table.getEditingColumn() == TaskTableModel.LABEL);
		Task named = onEdt(() -> ((TaskTableModel) table.getModel()).getTask(table.getEditingRow()));
		assertTrue(named.getLabel().startsWith(Tr.TASK_DEFAULT_LABEL));
		onEdt(() -> {
			((JTextField) table.getEditorComponent()).setText("renamed");
			return table.getCellEditor().stopCellEditing();
		});
		settle();
		assertEquals("renamed", stored(named).getLabel());
	}

	@Test
	public void theInputSyntaxBindsAProjectOnlyOnQuickAddAndStripsTheMarksOfOneEnd() throws Exception {
		service.createTask("Kitchen", service.getRootProject(), false);
		Task selected = project("Syntax");
		// Using the selections, "Kitchen:" stays part of the label and the task goes into the
		// selected project.
		Task kept = add("Kitchen:bread", true);
		assertEquals("Kitchen:bread", kept.getLabel());
		assertEquals(selected.getId(), kept.getParent().getId());
		// A quick add with an unknown project name keeps the whole label and files the task under
		// root.
		Task unknown = add("Nowhere:x", false);
		assertEquals("Nowhere:x", unknown.getLabel());
		assertEquals(service.getRootProject().getId(), unknown.getParent().getId());
		// A trailing "!" is stripped and marks the task important only.
		Task important = add("call!", true);
		assertEquals("call", important.getLabel());
		assertTrue(important.isImportant() && !important.isUrgent());
		// With marks at both ends, none are stripped.
		assertEquals("call!", add("!call!", true).getLabel());
	}

	@Test
	public void flagsSwitchByTheCompleteColumnAndTheTaskMenu() throws Exception {
		Task p = project("Flags");
		Task done = task("done", p);
		Task flagged = task("flagged", p);
		select(done);
		onEdt(() -> {
			// A single left click is sent to the centre of the task's Complete cell.
			Rectangle r = table.getCellRect(row(done), TaskTableModel.COMPLETE, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		settle();
		assertEquals("COMPL", stored(done).getTiming());
		// Completing a task also stamps its completion date.
		assertNotNull(stored(done).getCompletedDate());
		select(flagged);
		act("important");
		// important and urgent each toggle one flag on the selected task, so the second important
		// clears it.
		act("urgent");
		assertTrue(stored(flagged).isImportant() && stored(flagged).isUrgent());
		act("important");
		assertFalse(stored(flagged).isImportant());
	}

	@Test
	public void theInProgressPopupCreditsTheElapsedTime() throws Exception {
		Task t = task("tracked", project("Progress"));
		select(t);
		act("inprogress");
		// Waits for the popup whose text names the project and the task.
		JTextArea popup = Dialogs.await(JTextArea.class, a -> a.getText().contains("Progress: tracked"));
		// The once-a-second refresh rewrites the text; Swing's components belong to the event thread.
		AtomicBoolean offEdt = new AtomicBoolean();
		popup.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
			public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
			// compareAndSet from false only: once an off-thread change is seen, the flag stays
			// true.
			public void changedUpdate(DocumentEvent e) { offEdt.compareAndSet(false, !SwingUtilities.isEventDispatchThread()); }
		});
		// Just over a second, so at least one refresh falls inside the window.
		Thread.sleep(1100);
		assertFalse("the popup was refreshed off the event thread", offEdt.get());
		// The second inprogress stops the tracking, credits the elapsed time and hides the popup.
		act("inprogress");
		assertFalse(stored(t).isInprogress());
		assertTrue(stored(t).getTrackedTime() >= 1);
		assertFalse(popup.isShowing());
	}

	@Test
	public void theTimeTrackingClockCountsSecondsAndTheLogShowsTheNewTotal() throws Exception {
		// The timer is built and run on the event thread, like the UI's own.
		Timer clock = onEdt(() -> new Timer());
		onEdt(() -> { clock.start(); return null; });
		Thread.sleep(1100);
		onEdt(() -> { clock.pause(); return null; });
		// After about 1.1 s the clock must read at most 2000 ms.
		assertTrue("counted " + clock.getTimeInMillis() + " ms in about a second", clock.getTimeInMillis() <= 2000);
		Task t = new Task("tracked");
		t.setTrackedTime(0L);
		// The log panel is built while the task has 0 tracked.
		TimeTrackLogPanel log = onEdt(() -> new TimeTrackLogPanel(t));
		// 3725000 ms is 3725 s, that is 1 h 2 min 5 s.
		t.setTrackedTime(3725000L);
		// The paused event makes the panel re-read the total, shown as "01:02:05".
		onEdt(() -> { log.handleEvent(TGTEventListener.TIME_TRACKING_PAUSED, null); return null; });
		assertNotNull(onEdt(() -> BootedApp.find(log, JLabel.class, l -> "01:02:05".equals(l.getText()))));
	}

	@Test
	public void datesAYearAndADayAwayAreNotTomorrowOrYesterday() {
		// 2023-03-10 to 2024-03-10 spans 29 Feb 2024, so it is 366 days, not a year counted as
		// 365.
		Calendar now = new GregorianCalendar(2023, Calendar.MARCH, 10, 12, 0, 0);
		assertEquals(MessageFormat.format(Tr.IN_X_DAYS, 366),
				new UIDate(new GregorianCalendar(2024, Calendar.MARCH, 10, 12, 0, 0).getTime(), now).getUiValue());
		// 2022-03-09 to 2023-03-10 is 365 days plus one, so 366 again, not "yesterday".
		assertEquals(MessageFormat.format(Tr.X_DAYS_AGO, 366),
				new UIDate(new GregorianCalendar(2022, Calendar.MARCH, 9, 12, 0, 0).getTime(), now).getUiValue());
	}

	@Test
	public void theTaskListTakesTimingAndSelectionChangesWhileNobodyIsLoggedIn() throws Exception {
		// The slider is found while the frame is still logged in.
		JSlider slider = find(JSlider.class);
		BootedApp.logout();
		try {
			// Passes if these changes throw nothing with no one logged in.
			horizon(slider, HorizonFilter.SLIDER_1W);
			onEdt(() -> { ui.setSelectedTasks(new HashSet<Task>()); return null; });
		} finally {
			// Logs back in even on failure, so later tests and the logout in @AfterClass have a
			// session.
			BootedApp.login("tasks_user");
		}
	}

	@Test
	public void tasksMoveByTheMenuTheKeysAndADropOnATimingButton() throws Exception {
		Task p = project("Moves");
		Task byMenu = task("by menu", p);
		Task byKey = task("by key", p);
		Task byDrop = task("by drop", p);
		select(byMenu);
		act("move_to_WAIT");
		assertEquals("WAIT", stored(byMenu).getTiming());
		// move_to_WAIT moves the task, but the selected timing stays Next actions.
		assertEquals(set(TaskTiming.NEXT_ACTIONS), ui.getSelectedTimings());
		// Ctrl+Right only acts while the table has the focus.
		act("panel_task");
		waitFor("the table focused", table::isFocusOwner);
		select(byKey);
		onEdt(() -> {
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		settle();
		// Ctrl+Right from Next actions goes one timing to the right, to References, and the
		// selected timing follows the task.
		assertEquals("REFER", stored(byKey).getTiming());
		assertEquals(set(TaskTiming.REFERENCES), ui.getSelectedTimings());
		act("move_left");
		assertEquals("NEXT", stored(byKey).getTiming());
		assertEquals(set(TaskTiming.NEXT_ACTIONS), ui.getSelectedTimings());
		select(byDrop);
		Rectangle r = onEdt(() -> table.getCellRect(row(byDrop), TaskTableModel.LABEL, true));
		// Dropping the row on the second timing button moves the task to Someday/Maybe.
		BootedApp.drag(table, new Point(r.x + 20, r.y + r.height / 2), buttons[1], new Point(10, 10));
		assertEquals(TaskTiming.SOMEDAY_MAYBE_ID, stored(byDrop).getTiming());
	}

	@Test
	public void filtersByTimingWithCountsTagsProjectsAndShowDeleted() throws Exception {
		TaskContext work = service.createContext("work");
		Task p = project("Filters");
		Task sub = service.createTask("Sub", p, false);
		Task inProject = task("in project", p);
		task("in sub", sub);
		task("in inbox", p, TaskTiming.INBOX);
		// Archived, so it appears only when deleted items are shown.
		service.archiveTask(task("archived", p));
		// Only "in project" carries the work tag.
		service.appendTaskContexts(Arrays.asList(inProject.getId()), Arrays.asList(work.getId()));
		onEdt(() -> { ui.fireAllChanged(); return null; });
		// Next actions shows tasks of the project and its subprojects; "in inbox" has another
		// timing and "archived" is hidden.
		assertEquals(set("in project", "in sub"), rows());
		waitFor("the counts", () -> {
			// Asks again as a repaint would: a ping while the counter thread is busy is lost.
			ui.getCounter(TaskTiming.INBOX);
			// Two Next actions and one Inbox: the archived task is not counted.
			return (Tr.NEXTACTIONS + " (2)").equals(buttons[2].getText()) && (Tr.INBOX + " (1)").equals(buttons[0].getText());
		});
		// Subprojects are turned off, which drops "in sub"; the second act turns them back on.
		act("subprojects");
		assertEquals(set("in project"), rows());
		act("subprojects");
		ContextTable tags = find(ContextTable.class);
		// Filtering on work leaves only the tagged task.
		tag(tags, work.getId());
		assertEquals(set("in project"), rows());
		// The no-tag filter shows only the untagged "in sub".
		tag(tags, TaskContext.NO_CONTEXT.getId());
		assertEquals(set("in sub"), rows());
		// Any tag restores the default before deleted items are shown.
		tag(tags, TaskContext.ANY_CONTEXT.getId());
		act("show_deleted");
		assertEquals(set("in project", "in sub", "archived"), rows());
		act("show_deleted");
		// With counters off, each button shows its bare name; the second act turns them back on.
		act("show_counters");
		waitFor("no counts", () -> Tr.NEXTACTIONS.equals(buttons[2].getText()));
		act("show_counters");
		// Clicking the Inbox button switches the list to that timing.
		onEdt(() -> { buttons[0].doClick(); return null; });
		settle();
		assertEquals(set("in inbox"), rows());
	}

	@Test
	public void theHorizonHidesTasksStartingOrDueBeyondItAndCompletedBeforeIt() throws Exception {
		Task p = project("Horizon");
		Task[] dated = { task("due in 2 days", p), task("due in 10 days", p), task("starts in 40 days", p),
				task("done 2 days ago", p, TaskTiming.COMPLETED), task("done 20 days ago", p, TaskTiming.COMPLETED) };
		// Due, start and completion dates are set relative to now and saved below.
		dated[0].setDueDate(days(2));
		dated[1].setDueDate(days(10));
		dated[2].setStartDate(days(40));
		dated[3].setCompletedDate(days(-2));
		dated[4].setCompletedDate(days(-20));
		for (Task t : dated) {
			service.save(t);
		}
		task("undated", p);
		JSlider slider = find(JSlider.class);
		// One week: "due in 10 days" and "starts in 40 days" lie beyond it and are hidden; the
		// undated task stays.
		horizon(slider, HorizonFilter.SLIDER_1W);
		assertEquals(set("due in 2 days", "undated"), rows());
		// One month adds "due in 10 days"; the start 40 days ahead is still beyond it.
		horizon(slider, HorizonFilter.SLIDER_1M);
		assertEquals(set("due in 2 days", "due in 10 days", "undated"), rows());
		// Button 5 switches to Completed, where the horizon hides tasks completed before it.
		onEdt(() -> { buttons[5].doClick(); return null; });
		horizon(slider, HorizonFilter.SLIDER_1W);
		// A week back keeps the task done 2 days ago and hides the one done 20 days ago.
		assertEquals(set("done 2 days ago"), rows());
		horizon(slider, HorizonFilter.SLIDER_ALL);
		assertEquals(set("done 2 days ago", "done 20 days ago"), rows());
	}

	@Test
	public void deleteArchivesFirstDeletesTheSecondTimeUndeletesAndPurges() throws Exception {
		Task p = project("Deletes");
		Task twice = task("twice", p);
		Task back = task("back", p);
		Task purged = task("purged", p);
		// delete acts on the table's selection only while the table has the focus.
		act("panel_task");
		waitFor("the table focused", table::isFocusOwner);
		select(twice);
		act("delete");
		assertTrue(stored(twice).isArchived());
		assertFalse(rows().contains("twice"));
		act("show_deleted");
		// Deleted items are now shown, so the archived task can be selected again.
		select(twice);
		act("delete");
		// The second delete of an archived task removes it.
		assertNull(stored(twice));
		select(back);
		act("delete");
		assertTrue(stored(back).isArchived());
		// Deleted items are still shown, so the archived task stays listed and selected.
		assertEquals(back.getId(), ui.getSelectedTasks().iterator().next().getId());
		act("undelete");
		assertFalse(stored(back).isArchived());
		select(purged);
		act("delete");
		// Deleted items are hidden again before the purge.
		act("show_deleted");
		// invokeLater because the confirmation is modal and would block this thread; the two
		// answers below close it and the result message.
		SwingUtilities.invokeLater(() -> BootedApp.menuItem("purge_archived").doClick());
		Dialogs.answer(Tr.PURGE_ARCHIVED_TEXT, JOptionPane.YES_OPTION);
		Dialogs.answer(Tr.PURGE_RESULT, JOptionPane.OK_OPTION);
		// Brings the main frame back to the front after the dialogs.
		BootedApp.front();
		assertNull(stored(purged));
	}

	@Test
	public void undoTakesBackAnInPlaceRename() throws Exception {
		Task t = task("before", project("Undo"));
		onEdt(() -> {
			// Sets the label through the model as an in-place edit would.
			table.getModel().setValueAt("after", row(t), TaskTableModel.LABEL);
			return null;
		});
		settle();
		assertEquals("after", stored(t).getLabel());
		waitFor("something to undo", () -> {
			// validateActions refreshes the menu's enabled states, so the check is polled until
			// undo turns on.
			LorreNix.getMenuCreator().validateActions();
			return BootedApp.menuItem("undo").isEnabled();
		});
		act("undo");
		assertEquals("before", stored(t).getLabel());
	}

	// A new project, shown alone in Next actions with every tag and horizon ALL.
	private static Task project(String label) throws Exception {
		// Created with false, like every project; task() passes true.
		Task p = service.createTask(label, service.getRootProject(), false);
		onEdt(() -> {
			ui.setShowDeleted(false);
			ui.setHorizon(Horizon.ALL);
			ui.setSelectedContexts(set(TaskContext.ANY_CONTEXT));
			ui.setSelectedTimings(set(TaskTiming.NEXT_ACTIONS));
			ui.fireAllChanged();
			// Selects the UI's project with that id rather than the task object p.
			ui.setSelectedProjects(set(ui.getProject(p.getId())));
			return null;
		});
		settle();
		return p;
	}

	private static Task task(String label, Task parent) throws Exception {
		return task(label, parent, TaskTiming.NEXT_ACTIONS);
	}

	/**
	 * Makes a simple task with the given timing, saves it and reloads the views.
	 */
	private static Task task(String label, Task parent, TaskTiming timing) throws Exception {
		Task t = service.createTask(label, parent, true);
		t.setTiming(timing.getId());
		service.save(t);
		onEdt(() -> { ui.fireAllChanged(); return null; });
		return t;
	}

	private static Date days(int n) {
		// The long factor keeps n days in milliseconds from overflowing int.
		return new Date(System.currentTimeMillis() + n * 86400000L);
	}

	private static Task add(String label, boolean useSelections) throws Exception {
		// With useSelections false the task skips the selected project and timing, as Ctrl+Enter
		// does.
		Task t = onEdt(() -> ui.addTask(label, useSelections));
		settle();
		return t;
	}

	private static void enter(JTextField input, String text, int modifiers) throws Exception {
		onEdt(() -> {
			input.setText(text);
			// The key event goes straight to the field; modifiers 0 is plain Enter and
			// CTRL_DOWN_MASK is the quick add.
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers,
					KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		settle();
	}

	private static void horizon(JSlider slider, int value) throws Exception {
		onEdt(() -> { slider.setValue(value); return null; });
		settle();
	}

	/**
	 * Selects the tag row with the given id, replacing any earlier selection; an unknown id leaves
	 * the selection unchanged.
	 */
	private static void tag(ContextTable tags, String id) throws Exception {
		onEdt(() -> {
			for (int i = 0; i < tags.getRowCount(); i++) {
				if (id.equals(((ContextTableModel) tags.getModel()).getContext(i).getId())) {
					tags.setRowSelectionInterval(i, i);
				}
			}
			return null;
		});
		settle();
	}

	private static void select(Task t) throws Exception {
		onEdt(() -> {
			table.setRowSelectionInterval(row(t), row(t));
			return null;
		});
		settle();
	}

	/**
	 * Scans from the last row up for the task's id; the task must be listed.
	 */
	private static int row(Task t) {
		int i = table.getRowCount() - 1;
		while (!((TaskTableModel) table.getModel()).getTask(i).getId().equals(t.getId())) {
			i--;
		}
		return i;
	}

	/**
	 * A set, so the checks ignore row order and duplicate labels.
	 */
	private static Set<String> rows() throws Exception {
		return onEdt(() -> {
			Set<String> labels = new HashSet<String>();
			for (int i = 0; i < table.getRowCount(); i++) {
				labels.add((String) table.getValueAt(i, TaskTableModel.LABEL));
			}
			return labels;
		});
	}

	private static Task stored(Task t) {
		return service.getTask(t.getId());
	}

	private static Task byName(String label) {
		return service.getTasksByName(label).get(0);
	}

	/**
	 * Finds a component of the type anywhere under the main frame, on the event thread.
	 */
	private static <T> T find(Class<T> type) throws Exception {
		return onEdt(() -> BootedApp.find(LorreNix.getFrame(), type, c -> true));
	}

	@SafeVarargs
	private static <T> Set<T> set(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}
}
