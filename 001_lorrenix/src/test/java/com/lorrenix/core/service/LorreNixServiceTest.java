/*
 * Runs LorreNixService against a user database, logging in once before the class and out once
 * after it. The tests cover creating and renaming tasks, archiving versus deleting, purging, and
 * looking up a user. Each test creates its own tasks, so no test relies on another's data.
 */
package com.lorrenix.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.core.domain.Task;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LorreNixServiceTest {

	private final LorreNixService service = ServiceLocator.findService(LorreNixService.class);

	@BeforeClass
	public static void login() throws Exception {
		BootedApp.login("service_user");
	}

	@AfterClass
	public static void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void createsTasksInProjectsAndSavesRenames() {
		// Made with the three-argument form; the asserts below expect it among
		// getAllNonArchivedProjects.
		Task project = service.createTask("Garden", service.getRootProject(), false);
		Task task = service.createTask("Dig", project);
		task.setLabel("Dig deep");
		service.save(task);

		Task stored = service.getTask(task.getId());
		assertEquals("Dig deep", stored.getLabel());
		assertEquals(project, stored.getParent());
		assertTrue(service.getAllNonArchivedProjects().contains(project));
		assertTrue(service.getAllNonArchivedTasks().contains(task));
	}

	@Test
	public void archivesParentsDeletesLeavesAndPurgesTheArchived() {
		Task project = service.createTask("Old project", service.getRootProject(), false);
		Task child = service.createTask("Old task", project);
		Task leaf = service.createTask("Leaf", service.getRootProject());

		// A task with a child is archived together with that child, while the childless leaf is
		// deleted outright, as the asserts that follow show.
		service.archiveOrDeleteTask(service.getTask(project.getId()));
		service.archiveOrDeleteTask(service.getTask(leaf.getId()));
		assertTrue(service.getTask(project.getId()).isArchived());
		assertTrue(service.getTask(child.getId()).isArchived());
		assertNull(service.getTask(leaf.getId()));
		assertFalse(service.getAllNonArchivedProjects().contains(project));

		// Only a positive count is required, since purging removes every archived task and not
		// just this one.
		assertTrue(service.purgeArchived() > 0);
		assertNull(service.getTask(project.getId()));
		assertNull(service.getTask(child.getId()));
	}

	@Test
	public void findingAUserLeavesNoTransactionOpen() {
		assertEquals("service_user", service.getUser("service_user").getUsername());
		// After a read through the service, the non-sync session must not be left with an active
		// transaction.
		assertFalse(service.getNonSyncSession().getTransaction().isActive());
	}
}
