/*
 * Tests per-user databases. A login opens a database named after the user beside the common one,
 * and a logout leaves only the common database open. An older user database is migrated to version
 * 17 the next time it is opened. Between logout and login, tests edit a user database directly
 * over JDBC to fake an older state.
 */
package com.lorrenix.client.swing.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DesktopSessionFactoryProviderTest {

	private final DesktopSessionFactoryProvider provider = ServiceLocator.findService(DesktopSessionFactoryProvider.class);
	private final LorreNixService service = ServiceLocator.findService(LorreNixService.class);

	@BeforeClass
	public static void boot() {
		BootedApp.boot();
	}

	@After
	public void logout() throws Exception {
		BootedApp.logout();
	}

	@Test
	public void eachUserGetsADatabaseOfItsOwn() throws Exception {
		BootedApp.login("alice");
		// The file name is the common name with an underscore and the username added.
		assertTrue(new File(BootedApp.store(), "lorrenix_alice.h2.db").isFile());
		BootedApp.logout();
		BootedApp.login("bob");
		assertNotNull(service.getUser("bob"));
		// Each user's database holds only that user, so alice is not found while bob is logged in.
		assertNull(service.getUser("alice"));
	}

	@Test
	public void afterLogoutOnlyTheCommonDatabaseOpens() throws Exception {
		String commonUrl = System.getProperty("hibernate.connection.url");
		BootedApp.login("carol");
		BootedApp.logout();
		// User databases are reached at the common URL with an underscore and the username added,
		// so the system property itself must still name the common database.
		assertEquals(commonUrl, System.getProperty("hibernate.connection.url"));
		assertNotNull(service.getClient());
		// With nobody logged in there is no user session factory, and asking for one throws.
		assertThrows(RuntimeException.class, () -> provider.getSessionFactory());
	}

	@Test
	public void anOlderUserDatabaseIsMigratedWhenOpened() throws Exception {
		BootedApp.login("olddb");
		Task task = service.createTask("Old", service.getRootProject());
		BootedApp.logout();
		// Version 16 stored timings by their position in TaskTiming.CATEGORIES.
		String url = System.getProperty("hibernate.connection.url") + "_olddb";
		// The edit comes between logout and login, so the next login finds the old version and
		// runs the migration.
		try (Connection c = DriverManager.getConnection(url, "timegtadmin", "desktop")) {
			// At version 16, timing '2' meant the third entry of TaskTiming.CATEGORIES; the
			// migration must turn it into that category's id, as asserted below.
			PreparedStatement st = c.prepareStatement("update TASK set TIMING='2' where ID=?");
			st.setString(1, task.getId());
			st.executeUpdate();
			c.prepareStatement("update USER set DBVERSION=16").executeUpdate();
		}
		BootedApp.login("olddb");
		assertEquals(TaskTiming.CATEGORIES.get(2).getId(), service.getTask(task.getId()).getTiming());
		// 17 is also the version BootedApp.login gives a new user, so a migrated database matches
		// a new one.
		assertEquals(17, service.getUser("olddb").getDbVersion());
	}

	@Test
	public void aDatabaseWhoseMigrationStoppedAfterVersion12IsMigratedWhenOpenedAgain() throws Exception {
		BootedApp.login("halfdb");
		BootedApp.logout();
		// Steps 12 and 14 added their columns, a later step failed, and DBVERSION stayed at 12.
		String url = System.getProperty("hibernate.connection.url") + "_halfdb";
		try (Connection c = DriverManager.getConnection(url, "timegtadmin", "desktop")) {
			// Only the version number is lowered; the columns of steps 12 and 14 stay, so
			// migrating again must cope with columns that already exist.
			c.prepareStatement("update USER set DBVERSION=12").executeUpdate();
		}
		BootedApp.login("halfdb");
		assertEquals(17, service.getUser("halfdb").getDbVersion());
	}
}
