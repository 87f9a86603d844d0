/*
 * Drives the booted desktop app as "projects_user" and checks the project tree against what the
 * service stores. One login fills the static fields: the service, the UI service, the first
 * ProjectTree and TaskTable in the main frame, and the root project. Each test makes its own
 * projects under that root and works the UI through named actions (act), direct Swing calls on the
 * event thread (onEdt) or drags. It then re-reads the tasks through stored() or parses the counts
 * drawn in the tree. Helpers that change selection or expansion call settle() before returning.
 */
package com.lorrenix.client.swing.view.project;

import static com.lorrenix.client.swing.BootedApp.act;
import static com.lorrenix.client.swing.BootedApp.onEdt;
import static com.lorrenix.client.swing.BootedApp.settle;
import static com.lorrenix.client.swing.BootedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.UIService;
import com.lorrenix.client.swing.view.tasklist.TaskTable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.util.CopyUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProjectPanelTest {

	private static UIService ui;
	private static LorreNixService service;
	private static ProjectTree tree;
	private static TaskTable table;
	private static Task root;

	@BeforeClass
	public static void login() throws Exception {
		BootedApp.login("projects_user");
		ui = LorreNix.getUIService();
		service = ServiceLocator.findService(LorreNixService.class);
		// Swing components are looked up on the event thread; the predicate accepts any component
		// of the class.
		tree = onEdt(() -> BootedApp.find(LorreNix.getFrame(), ProjectTree.class, c -> true));
		table = onEdt(() -> BootedApp.find(LorreNix.getFrame(), TaskTable.class, c -> true));
		root = service.getRootProject();
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void aNewProjectIsRenamedInPlaceThenArchivedAndDeleted() throws Exception {
		// From another panel: the focus moves to the tree first, so its stop-editing leaves the editor open.
		act("panel_task");
		waitFor("the table focused", table::isFocusOwner);
		act("new_project");
		waitFor("in-place editing", tree::isEditing);
		settle();
		assertTrue(tree.isEditing());
		// While the editor is open, the new project is the selected project.
		Task p = ui.getSelectedProjects().iterator().next();
		// Text is typed into the editor field inside the tree and committed by stopEditing, both
		// on the event thread.
		onEdt(() -> {
			BootedApp.find(tree, JTextField.class, f -> true).setText("Garden");
			return tree.stopEditing();
		});
		settle();
		assertEquals("Garden", stored(p).getLabel());
		// The first delete only archives the project, which is then left out of the tree.
		act("delete_project");
		assertTrue(stored(p).isArchived());
		// Deleted items are shown so the archived project can be selected again; the second delete
		// then removes it and stored() returns null.
		act("show_deleted");
		select(p);
		act("delete_project");
		assertNull(stored(p));
		// Toggles deleted items off again so later tests see the default tree.
		act("show_deleted");
	}

	@Test
	public void theCountsFollowATaskAddedAndMovedInAndOutOfCompleted() throws Exception {
		// Projects are made with false as the last argument, while task() passes true for plain
		// tasks.
		Task family = service.createTask("Family", root, false);
		TaskContext shop = service.createContext("@shop");
		task("zoo", family);
		select(family);
		waitFor("one task counted", () -> count(family) == 1);
		// The "@shop" mark tags the new task with the shop context; it joins the selected project,
		// which brings Family's count from 1 to 2.
		Task cat = onEdt(() -> ui.addTask("feed the cat @shop"));
		settle();
		waitFor("two tasks counted", () -> count(family) == 2);
		// Move To, Move and Display, Ctrl+Right from Waiting For and Ctrl+Left back, and a bare timing
		// id saved as the task editor saves it.
		String[][] moves = { { "move_to_COMPL", "move_to_NEXT" }, { "display_COMPL", "display_NEXT" },
				{ "move_right", "move_left" }, { "COMPL", "NEXT" } };
		// Each pair moves the cat task into Completed (back = 0) and then back to Next actions
		// (back = 1).
		for (String[] move : moves) {
			for (int back = 0; back < 2; back++) {
				// counted is the number of cat tasks the counts should show after the move. After
				// "move_to_COMPL" Family shows 1 (zoo only) and @shop shows 0; after
				// "move_to_NEXT" they show 2 and 1.
				int counted = back;
				String timing = move[back];
				// Bare timing ids such as "COMPL" are upper case already, while action names like
				// "move_to_COMPL" are not; that tells the two paths apart.
				boolean byEditor = timing.equals(timing.toUpperCase());
				onEdt(() -> {
					// Waiting For is selected before each move, so move_right and move_left start
					// from that timing.
					ui.setSelectedTimings(new HashSet<>(Collections.singleton(TaskTiming.WAITING_FOR)));
					ui.setSelectedTasks(Collections.singleton(cat));
					if (byEditor) {
						Task edited = service.getTask(cat.getId());
						edited.setTiming(timing);
						ui.save(edited);
					}
					return null;
				});
				if (!byEditor) {
					act(timing);
				}
				// The root's count must match stillToDo(), which the database computes, so a count
				// held only in the tree cannot pass.
				waitFor(timing + " counts the task " + counted, () -> count(family) == 1 + counted
						&& count(root) == stillToDo()
						&& ui.getCounter(ui.getContexts().get(ui.getContexts().indexOf(shop))) == counted);
			}
		}
	}

	@Test
	public void tasksAndProjectsDropOntoAProjectButNeverIntoTheirOwnSubtree() throws Exception {
		Task a = service.createTask("Drop A", root, false);
		Task b = service.createTask("Drop B", root, false);
		Task child = service.createTask("Drop child", a, false);
		// The task lives in root, so the table shows it once root is selected.
		Task t = task("dropped", root);
		select(root);
		pick(t);
		// Column 4 is the label column that row() matches against; the drag starts 20 px inside
		// that cell.
		Rectangle r = onEdt(() -> table.getCellRect(row(t), 4, true));
		BootedApp.drag(table, new Point(r.x + 20, r.y + r.height / 2), tree, at(b));
		assertEquals(b.getId(), stored(t).getParent().getId());
		select(a);
		// Dragging project A onto B moves A, and its child with it, under B.
		BootedApp.drag(tree, at(a), tree, at(b));
		assertEquals(b.getId(), stored(a).getParent().getId());
		select(b);
		// The child now sits inside B's own subtree (B > A > child), so this drop is refused and B
		// stays under root.
		BootedApp.drag(tree, at(b), tree, at(child));
		assertEquals(root.getId(), stored(b).getParent().getId());
	}

	@Test
	public void aTaskIsPromotedAndAnEmptyProjectDemoted() throws Exception {
		Task empty = service.createTask("Empty", root, false);
		Task t = task("promoted", root);
		select(root);
		act("panel_task");
		waitFor("the table focused", table::isFocusOwner);
		pick(t);
		// With the table focused, promote acts on the picked task and turns it into a project.
		act("promote");
		assertFalse(stored(t).isSimple());
		act("panel_project");
		waitFor("the tree focused", tree::isFocusOwner);
		select(empty);
		// With the tree focused, demote acts on the selected project; it works here because Empty
		// has no tasks.
		act("demote");
		assertTrue(stored(empty).isSimple());
	}

	@Test
	public void copyGivesATabIndentedOutlineAndPasteAddsATaskALine() throws Exception {
		Task outline = service.createTask("Outline", root, false);
		Task inner = service.createTask("Inner", outline, false);
		task("first", outline);
		task("second", inner);
		act("panel_project");
		waitFor("the tree focused", tree::isFocusOwner);
		select(outline);
		// The copy holds one line per item, indented by one tab for each level below the selected
		// project.
		act("copy");
		String text = CopyUtil.getClipboardContents();
		assertTrue(text, text.startsWith("Outline\n") && text.contains("\n\tfirst\n")
				&& text.contains("\n\tInner\n\t\tsecond\n"));
		// The clipboard is set to two lines, the second indented one level.
		CopyUtil.setClipboardContents(new StringSelection("pasted one\n\tpasted two\n"));
		act("panel_task");
		waitFor("the table focused", table::isFocusOwner);
		// Pasting into the table adds one task per line. Both land in the selected project
		// Outline, with the NEXT timing that task() left selected.
		act("paste");
		for (String label : new String[] { "pasted one", "pasted two" }) {
			// The first task found by that name is taken.
			Task pasted = service.getTasksByName(label).get(0);
			assertEquals(outline.getId(), pasted.getParent().getId());
			assertEquals("NEXT", pasted.getTiming());
		}
	}

	@Test
	public void revealOpensTheProjectOfTheSelectedTask() throws Exception {
		Task outer = service.createTask("Reveal", root, false);
		Task deeper = service.createTask("Deeper", outer, false);
		Task t = task("revealed", deeper);
		select(root);
		onEdt(() -> {
			// Outer is collapsed so the deeper project is hidden before the reveal.
			tree.collapsePath(new TreePath(tree.findNodeByUserObject(null, outer).getPath()));
			return null;
		});
		assertFalse(visible(deeper));
		// Turns reveal on. Picking the task then opens the tree down to its project; the second
		// act turns it off again.
		act("reveal_project");
		pick(t);
		assertTrue(visible(deeper));
		act("reveal_project");
	}

	@Test
	public void revealingADeletedProjectLeftOutOfTheTreeReturns() throws Exception {
		Task gone = service.createTask("Gone", root, false);
		// Archived while deleted items are hidden, so the project has no node in the tree.
		service.archiveTask(gone);
		onEdt(() -> {
			ui.fireAllChanged();
			return null;
		});
		settle();
		// Runs on its own daemon thread so that a reveal which never returns fails the join below
		// instead of blocking the test or the JVM.
		Thread reveal = new Thread(() -> ui.selectRevealAndFocusTask(service.getTask(gone.getId())));
		reveal.setDaemon(true);
		reveal.start();
		// Waits up to 5 s for the reveal to return.
		reveal.join(5000);
		assertFalse("the reveal never ends", reveal.isAlive());
	}

	/**
	 * Makes a simple task with the Next actions timing and saves it. It selects the Next actions
	 * timing and reloads the views so the table lists the task before it is returned.
	 */
	private static Task task(String label, Task parent) throws Exception {
		Task t = service.createTask(label, parent, true);
		t.setTiming(TaskTiming.NEXT_ACTIONS_ID);
		service.save(t);
		onEdt(() -> {
			ui.setSelectedTimings(Collections.singleton(TaskTiming.NEXT_ACTIONS));
			ui.fireAllChanged();
			return null;
		});
		settle();
		return t;
	}

	/**
	 * Expanding a row inserts its children below it; the loop re-reads getRowCount on each pass,
	 * so every level ends up open before the project is selected.
	 */
	private static void select(Task project) throws Exception {
		onEdt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
			tree.setSelectionPath(new TreePath(tree.findNodeByUserObject(null, project).getPath()));
			return null;
		});
		settle();
	}

	/**
	 * Renders the project's node as an unselected, unfocused leaf and returns the label text,
	 * where the count appears.
	 */
	private static String rendered(Task project) {
		return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
				tree.findNodeByUserObject(null, project), false, false, true, 0, false)).getText();
	}

	/** As the database holds it: the simple tasks neither completed nor deleted. */
	private static long stillToDo() {
		return service.getAllNonArchivedTasks().stream().filter(t -> !TaskTiming.COMPLETED_ID.equals(t.getTiming()))
				.count();
	}

	/**
	 * Takes the first "(digits)" in the rendered label: "Family (2)" gives 2, and a label with no
	 * count gives 0.
	 */
	private static int count(Task project) {
		Matcher m = Pattern.compile("\\((\\d+)\\)").matcher(rendered(project));
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/**
	 * A path is visible only when every ancestor above it is expanded.
	 */
	private static boolean visible(Task project) throws Exception {
		return onEdt(() -> tree.isVisible(new TreePath(tree.findNodeByUserObject(null, project).getPath())));
	}

	/**
	 * Drop or drag point 10 px right of the node's left edge, at half its height.
	 */
	private static Point at(Task project) throws Exception {
		return onEdt(() -> {
			Rectangle r = tree.getPathBounds(new TreePath(tree.findNodeByUserObject(null, project).getPath()));
			return new Point(r.x + 10, r.y + r.height / 2);
		});
	}

	private static void pick(Task t) throws Exception {
		onEdt(() -> {
			// The selection is cleared first so only this task's row stays selected.
			table.clearSelection();
			table.setRowSelectionInterval(row(t), row(t));
			return null;
		});
		settle();
	}

	/**
	 * Scans from the last row up and returns the lowest row whose label matches; the label must be
	 * in the table.
	 */
	private static int row(Task t) {
		int i = table.getRowCount() - 1;
		while (!t.getLabel().equals(table.getValueAt(i, 4))) {
			i--;
		}
		return i;
	}

	/**
	 * Re-reads the task from the service, so results of UI actions are seen; it is null once the
	 * task is deleted.
	 */
	private static Task stored(Task t) {
		return service.getTask(t.getId());
	}
}
