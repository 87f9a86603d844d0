/*
 * Drives the tag list of a signed-in main frame through its UI actions and checks the results in
 * the core service. The first test creates a tag, renames it in place, drags a task onto it and
 * deletes it, settling or waiting after each step before the next one starts. The second test
 * swaps in a recording RepaintManager to check that a counters event dirties the tag table. Both
 * tests share one login, made before the class and undone after it.
 */
package com.lorrenix.client.swing.view.context;

import static com.lorrenix.client.swing.BootedApp.act;
import static com.lorrenix.client.swing.BootedApp.onEdt;
import static com.lorrenix.client.swing.BootedApp.settle;
import static org.junit.Assert.assertEquals;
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

import java.awt.Point;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.RepaintManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContextPanelTest {

	@BeforeClass
	public static void login() throws Exception {
		BootedApp.login("tags_user");
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void aNewTagIsRenamedInPlaceTakesADroppedTaskAndIsDeleted() throws Exception {
		UIService ui = LorreNix.getUIService();
		LorreNixService service = ServiceLocator.findService(LorreNixService.class);
		// Lookups run on the event thread, and the always-true predicate takes whichever table
		// find returns first.
		ContextTable tags = onEdt(() -> BootedApp.find(LorreNix.getFrame(), ContextTable.class, c -> true));
		TaskTable table = onEdt(() -> BootedApp.find(LorreNix.getFrame(), TaskTable.class, c -> true));
		act("panel_task");
		BootedApp.waitFor("the tasks focused", table::isFocusOwner);
		act("new_tag");
		// Creating a tag opens its cell editor, and waiting for isEditing keeps the text from
		// being set before that editor exists.
		BootedApp.waitFor("in-place editing", tags::isEditing);
		settle();
		assertTrue(tags.isEditing());
		// Takes the first selected context as the newly created tag.
		TaskContext tag = ui.getSelectedContexts().iterator().next();
		// The text is set and the edit committed in one event-thread task. The editing row is read
		// before stopCellEditing because once editing stops the table reports no editing row.
		int row = onEdt(() -> {
			((JTextField) tags.getEditorComponent()).setText("errand");
			int editing = tags.getEditingRow();
			tags.getCellEditor().stopCellEditing();
			return editing;
		});
		settle();
		assertEquals("errand", service.getContext(tag.getId()).getLabel());

		Task t = service.createTask("tagged", service.getRootProject(), true);
		t.setTiming(TaskTiming.NEXT_ACTIONS_ID);
		service.save(t);
		// Refreshes the views so the task saved directly through the service shows up, then
		// selects the first tag row.
		onEdt(() -> {
			ui.fireAllChanged();
			tags.setRowSelectionInterval(0, 0);
			return null;
		});
		settle();
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		settle();
		Rectangle from = onEdt(() -> table.getCellRect(0, 4, true));
		Rectangle to = onEdt(() -> tags.getCellRect(row, 0, true));
		// Drags from a point inside a cell of the first task row to a point inside the renamed
		// tag's row. Afterwards the task's first context must be that tag.
		BootedApp.drag(table, new Point(from.x + 20, from.y + 5), tags, new Point(to.x + 20, to.y + 5));
		assertEquals(tag.getId(), service.getTask(t.getId()).getContexts().iterator().next().getId());

		onEdt(() -> {
			tags.setRowSelectionInterval(row, row);
			return null;
		});
		// Deleting archives the context rather than removing it, so the service still returns it.
		act("delete_tag");
		assertTrue(service.getContext(tag.getId()).isArchived());
	}

	@Test
	public void theTagsRepaintWhenTheCountsAreReady() throws Exception {
		ContextTable tags = onEdt(() -> BootedApp.find(LorreNix.getFrame(), ContextTable.class, c -> true));
		AtomicBoolean repainted = new AtomicBoolean();
		RepaintManager manager = RepaintManager.currentManager(tags);
		// Every repaint request passes through addDirtyRegion. compareAndSet(false, c == tags)
		// latches true once the tag table asks, and later calls for other components cannot reset
		// it.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				repainted.compareAndSet(false, c == tags);
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		try {
			// The check right after the call holds only if the repaint is requested before
			// fireCountersCalculated returns.
			LorreNix.getUIService().fireCountersCalculated();
			assertTrue(repainted.get());
		} finally {
			// The original manager is restored even on failure, because setCurrentManager replaces
			// it for the whole application.
			RepaintManager.setCurrentManager(manager);
		}
	}
}
