/*
 * Supplies Hibernate session factories for an embedded H2 desktop store that has two parts. One is
 * a shared database holding the Client record. The other is a per-user database whose JDBC URL is
 * the shared URL with "_" plus the username added. Before any factory is built, plain JDBC code
 * brings the existing schema up to date: the shared database gets missing CLIENT columns, and the
 * user database is stepped one version at a time up to COMMON_DB_VERSION, with the result stored
 * in USER.DBVERSION. Each user gets two factories from the same mappings, and only the sync one
 * routes entity and collection events into the sync engine's local queue. Builds depend on two
 * pieces of shared state that are rewritten before each build: the URL property in the
 * "/tgt.properties" configuration and the hibernate.hbm2ddl.auto system property.
 */
package com.lorrenix.client.swing.db;

import com.lorrenix.client.swing.AnotherInstanceUtil;
import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.core.db.SessionFactoryProvider;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.ConnectionInfo;
import com.lorrenix.core.domain.ConnectionProperty;
import com.lorrenix.core.domain.Revision;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskConnection;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.sync.hibernate.HibernatePersister;
import com.lorrenix.core.sync.hibernate.SyncCollectionRecreateListener;
import com.lorrenix.core.sync.hibernate.SyncCollectionRemoveListener;
import com.lorrenix.core.sync.hibernate.SyncCollectionUpdateListener;
import com.lorrenix.core.sync.hibernate.SyncCommitListener;
import com.lorrenix.core.sync.hibernate.SyncDeleteListener;
import com.lorrenix.core.sync.hibernate.SyncInsertListener;
import com.lorrenix.core.sync.hibernate.SyncUpdateListener;
import com.lorrenix.core.util.ObjectUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.h2.jdbc.JdbcSQLException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.classic.Session;
import org.hibernate.event.PostCollectionRecreateEventListener;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreCollectionRemoveEventListener;
import org.hibernate.event.PreCollectionUpdateEventListener;

/**
 * Lazily built factories are guarded by double-checked locking on the class object. setUsername,
 * close and clear tear them down so that the next getter rebuilds them.
 */
public class DesktopSessionFactoryProvider implements SessionFactoryProvider {

	private static final String PROPERTY_HBM2DDL = "hibernate.hbm2ddl.auto";

	private static final Log log = LogFactory
			.getLog(DesktopSessionFactoryProvider.class);

	/**
	 * Index positions in sessionFactories: the factory with sync listeners sits at SYNC, and the
	 * plain one at NOSYNC.
	 */
	private static final int SYNC = 0, NOSYNC = 1;

	// target DB version of the migrations
	private static final int COMMON_DB_VERSION = 17;

	private SessionFactory commonSessionFactory;

	private SessionFactory[] sessionFactories;

	private String username;

	/**
	 * This URL is captured once, at construction, before tuneUserDbUrl can add a user suffix to
	 * the configuration property. It therefore stays the unsuffixed shared-database URL and is
	 * written back whenever the common factory is built or the username is cleared.
	 */
	private String commonDbUrl = Configuration.getInstance().getProperty(
			"/tgt.properties", "hibernate.connection.url");

	/**
	 * Holds the hbm2ddl setting that was in the system properties at construction. It is reapplied
	 * for any URL not yet built by this instance, while URLs already built get "update" instead.
	 */
	private String initialHbm2Ddl = null;

	/**
	 * URLs for which a factory has been built during this instance's life. Membership switches
	 * later builds of the same URL to hbm2ddl "update", and clear() empties it.
	 */
	private Set<String> createdUrls = new HashSet<String>();

	/**
	 * The initial hbm2ddl value must be read before getCommonSessionFactory overwrites the system
	 * property. The common factory is then built eagerly, so the shared database is migrated and
	 * its locale handed to Tr.setLanguage as soon as the provider exists.
	 */
	public DesktopSessionFactoryProvider() {
		initialHbm2Ddl = System.getProperty(PROPERTY_HBM2DDL);
		getCommonSessionFactory();
	}

	/**
	 * If the new name equals the current one, nothing happens. A real change drops every factory,
	 * both user and common. A non-null name rebuilds at once through getSessionFactory, which also
	 * rebuilds the common factory. A null name only points the configuration URL back at the
	 * shared database.
	 */
	public void setUsername(String username) {
		if (!ObjectUtil.equals(this.username, username)) {
			close();
			this.username = username;
			if (this.username != null) {
				getSessionFactory();
			} else {
				tuneUserDbUrl();
			}
		}
	}

	/**
	 * The sync flag adds the sync listeners only when a username is set. With sync false, the
	 * result has the same mappings and no sync listeners.
	 */
	protected SessionFactory makeSessionFactory(boolean sync) {
		AnnotationConfiguration configure = new AnnotationConfiguration()
				.addAnnotatedClass(Task.class).addAnnotatedClass(User.class)
				.addAnnotatedClass(TaskContext.class)
				.addAnnotatedClass(Revision.class)
				.addAnnotatedClass(SyncTransaction.class)
				.addAnnotatedClass(SyncEntity.class)
				.addAnnotatedClass(ConnectionInfo.class)
				.addAnnotatedClass(TaskConnection.class)
				.addAnnotatedClass(TaskConnectionProperty.class)
				.addAnnotatedClass(ConnectionProperty.class)
				.configure("hibernate.cfg.xml");
		if (sync  && username != null) {
			configureSync(configure);
		}
		return configure.buildSessionFactory();
	}

	/**
	 * Maps only Client. Inside one transaction it makes sure at least one Client row exists,
	 * creating one via makeNewClient on an empty table. Any failure is logged, the transaction is
	 * rolled back if a session was opened, and the error is rethrown unchecked.
	 */
	protected SessionFactory makeCommonSessionFactory() {
		SessionFactory ret = null;
		Session s = null;
		try {
			AnnotationConfiguration configure = new AnnotationConfiguration()
					.addAnnotatedClass(Client.class).configure(
							"hibernate.cfg.xml");
			ret = configure.buildSessionFactory();
			s = ret.getCurrentSession();
			s.beginTransaction();
			List<Client> clients = s.createQuery("from Client order by id")
					.list();
			// The query result itself is not used. Only emptiness matters, so a database that
			// already holds clients is left untouched.
			if (clients.isEmpty()) {
				Client client = LorreNixService.makeNewClient();
				s.saveOrUpdate(client);
			}
			s.getTransaction().commit();
			return ret;
		} catch (Exception e) {
			log.error("Initial common SessionFactory creation failed: " + e, e);
			// Rollback failures are logged and swallowed, so that the original cause is the one
			// wrapped and rethrown.
			try {
				if (s != null) {
					s.getTransaction().rollback();
				}
			} catch (Exception e1) {
				log.error(e1, e1);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the user URL from the current configuration property and stores it back. Example:
	 * "jdbc:h2:base;X=1" with username "u1" becomes "jdbc:h2:base_u1;X=1", and "jdbc:h2:base"
	 * becomes "jdbc:h2:base_u1". With a null username, the property is reset to commonDbUrl, but
	 * the returned value is the property as it was read.
	 */
	private String tuneUserDbUrl() {
		String dbUrl = Configuration.getInstance().getProperty(
				"/tgt.properties", "hibernate.connection.url");
		if (username != null) {
			int end = dbUrl.indexOf(";");
			if (end < 0) {
				end = dbUrl.length();
			}
			// The property may already hold this user's URL from an earlier call. The endsWith
			// check keeps the suffix from being added a second time, so "base_u1" stays "base_u1"
			// and does not become "base_u1_u1".
			if (!dbUrl.substring(0, end).endsWith("_" + username)) {
				dbUrl = dbUrl.substring(0, end)
						+ "_"
						+ username
						+ (end < dbUrl.length() ? dbUrl.substring(end) : "");
			}
			log.debug("Modified DB URL to: " + dbUrl);
			Configuration.getInstance().setProperty("/tgt.properties",
					"hibernate.connection.url", dbUrl);
		} else {
			Configuration.getInstance().setProperty("/tgt.properties",
					"hibernate.connection.url", commonDbUrl);
		}
		return dbUrl;
	}

	/**
	 * The persister and every listener share one local queue from the located SyncEngine, and the
	 * persister and queue are linked in both directions. The setters replace Hibernate's listener
	 * arrays for these six event types rather than adding to them.
	 */
	private void configureSync(AnnotationConfiguration configure) {
		SyncEngine syncEngine = ServiceLocator
				.findService(SyncEngine.class);
		HibernatePersister persister = new HibernatePersister();
		syncEngine.getLocalQueue().setPersister(persister);
		persister.setQueue(syncEngine.getLocalQueue());
		configure.getEventListeners().setPostUpdateEventListeners(
				new PostUpdateEventListener[] { new SyncUpdateListener(
						syncEngine.getLocalQueue()) });
		configure.getEventListeners().setPostInsertEventListeners(
				new PostInsertEventListener[] { new SyncInsertListener(
						syncEngine.getLocalQueue()) });
		configure.getEventListeners().setPostDeleteEventListeners(
				new PostDeleteEventListener[] { new SyncDeleteListener(
						syncEngine.getLocalQueue()) });
		configure.getEventListeners()
				.setPostCollectionRecreateEventListeners(
						new PostCollectionRecreateEventListener[] { new SyncCollectionRecreateListener(
								syncEngine.getLocalQueue()) });
		configure.getEventListeners().setPreCollectionRemoveEventListeners(
				new PreCollectionRemoveEventListener[] { new SyncCollectionRemoveListener(
						syncEngine.getLocalQueue()) });
		configure.getEventListeners().setPreCollectionUpdateEventListeners(
				new PreCollectionUpdateEventListener[] { new SyncCollectionUpdateListener(
						syncEngine.getLocalQueue()) });

		// The commit interceptor uses the same queue, so commit handling sees what the listeners
		// queued during the transaction.
		configure.setInterceptor(new SyncCommitListener(syncEngine
				.getLocalQueue()));
	}

	/**
	 * Callers with no argument get the factory whose writes feed the sync queue.
	 */
	public SessionFactory getSessionFactory() {
		return getSessionFactory(true);
	}

	/**
	 * Builds both user factories together on first use after setUsername or close. The order
	 * matters: getCommonSessionFactory sets the configuration URL to the shared database, then
	 * migrateDB's tuneUserDbUrl rewrites it to the user URL, which is what userSpecificUrl reads
	 * back.
	 */
	public SessionFactory getSessionFactory(boolean sync) {
		if (commonSessionFactory == null) {
			getCommonSessionFactory();
		}
		// Requires a username. Without one there is no user URL, so the call fails instead of
		// opening the shared database by mistake.
		if (username == null) {
			String mess = "Tries to access user DB when no username yet";
			log.error(mess);
			throw new RuntimeException(mess);
		}
		if (sessionFactories == null) {
			synchronized (DesktopSessionFactoryProvider.class) {
				if (sessionFactories == null) {
					try {
						migrateDB();
						String userSpecificUrl = Configuration.getInstance()
								.getProperty("/tgt.properties",
										"hibernate.connection.url");
						if (createdUrls.contains(userSpecificUrl)) {
							// The same URL was built before in this instance, so hbm2ddl switches
							// to "update" instead of the starting value.
							System.setProperty(PROPERTY_HBM2DDL, "update");
						} else {
							System
									.setProperty(PROPERTY_HBM2DDL,
											initialHbm2Ddl);
						}
						log.info("Using user DB URL: " + userSpecificUrl
								+ " - "
								+ System.getProperty(PROPERTY_HBM2DDL));
						// Create the SessionFactory from hibernate.cfg.xml
						SessionFactory[] built = new SessionFactory[2];
						built[SYNC] = makeSessionFactory(true);
						built[NOSYNC] = makeSessionFactory(false);
						// The field is assigned only after both factories exist, so a thread that
						// skips the lock never sees a half-filled array.
						sessionFactories = built;
						// The URL is recorded only after a successful build, so a failed attempt
						// keeps the initial hbm2ddl setting on retry.
						createdUrls.add(userSpecificUrl);
					} catch (Throwable ex) {
						// Make sure you log the exception, as it might be swallowed
						log
								.error(
										"Initial SessionFactory creation failed: "
												+ ex, ex);
						// Every failure, including errors, is logged and then rethrown as
						// ExceptionInInitializerError.
						throw new ExceptionInInitializerError(ex);
					}
				}
			}
		}
		// Both factories come from the same build, so sync only chooses which array slot is
		// returned.
		return sessionFactories[sync ? SYNC : NOSYNC];
	}

	/**
	 * The configuration URL and hbm2ddl are set first, and migrateCommonDB runs before the factory
	 * is built, so the shared schema is adjusted before Hibernate opens it.
	 */
	public SessionFactory getCommonSessionFactory() {
		if (commonSessionFactory == null) {
			synchronized (DesktopSessionFactoryProvider.class) {
				if (commonSessionFactory == null) {
					Configuration.getInstance().setProperty(
							"/tgt.properties", "hibernate.connection.url",
							commonDbUrl);
					if (createdUrls.contains(commonDbUrl)) {
						System.setProperty(PROPERTY_HBM2DDL, "update");
					} else {
						System.setProperty(PROPERTY_HBM2DDL, initialHbm2Ddl);
					}
					log.info("Using DB URL: " + commonDbUrl + " - "
							+ System.getProperty(PROPERTY_HBM2DDL));
					migrateCommonDB();
					commonSessionFactory = makeCommonSessionFactory();
					// The URL is marked as built only after makeCommonSessionFactory returns,
					// since that method throws on failure.
					createdUrls.add(commonDbUrl);
				}
			}
		}
		return commonSessionFactory;

	}

	/**
	 * Works directly over JDBC, before Hibernate touches the shared database. If the CLIENT table
	 * is missing, nothing is migrated. Otherwise LOCALE and DBVERSION columns are added when
	 * absent, and the first client's locale is passed to Tr.setLanguage.
	 */
	private void migrateCommonDB() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int version = COMMON_DB_VERSION;
		try {
			Class.forName("org.h2.Driver");
			conn = DriverManager.getConnection(commonDbUrl, "timegtadmin",
					"desktop");
		} catch (Exception e) {
			// An open failure goes through focusAnotherRunningAppOrCrash, which separates a second
			// running instance from a real error.
			focusAnotherRunningAppOrCrash(e, Tr.ERROR_LAUNCH_MESSAGE,
					Tr.ERROR_LAUNCH);
		}
		try {
			boolean clientTableExists = false;
			stmt = conn
					.prepareStatement("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'CLIENT'");
			rs = stmt.executeQuery();
			clientTableExists = rs.first();
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			// With no CLIENT table there is no schema to change, but the finally block still runs
			// Tr.initTranslations and closes the connection.
			if (!clientTableExists) {
				return;
			} else {
				stmt = conn
						.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'CLIENT' AND COLUMN_NAME = 'LOCALE'");
				rs = stmt.executeQuery();
				boolean columnExists = rs.first();
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
				// Each column is checked in INFORMATION_SCHEMA before the ALTER, so rerunning this
				// on an already migrated database adds nothing.
				if (!columnExists) {
					
					stmt = conn
					.prepareStatement("ALTER TABLE CLIENT ADD LOCALE VARCHAR(255)");
					stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
				stmt = conn
				.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'CLIENT' AND COLUMN_NAME = 'DBVERSION'");
				rs = stmt.executeQuery();
				columnExists = rs.first();
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
				if (!columnExists) {
					stmt = conn
					.prepareStatement("ALTER TABLE CLIENT ADD DBVERSION INTEGER(10)");
					stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
				
			}
			// Only the lowest-id client row is read. Its locale goes to Tr.setLanguage, and an
			// empty table leaves the language unset here.
			stmt = conn
					.prepareStatement("select locale, dbVersion from Client order by id asc");
			rs = stmt.executeQuery();
			boolean clientExists = rs.first();
			if (clientExists) {
				Tr.setLanguage(rs.getString(1));
				version = rs.getInt(2);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (JdbcSQLException e) {
			// Driver-level SQL errors are reported without the rollback that the generic branch
			// below attempts.
			focusAnotherRunningAppOrCrash(e, Tr.ERROR_MIGRATE_FAILED_MESSAGE,
					Tr.ERROR_MIGRATE_FAILED_TITLE);
			return;

		} catch (Exception e) {
			// Rollback errors are ignored so that the report shown to the user is about the
			// original failure.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception e1) {
			}
			focusAnotherRunningAppOrCrash(e, Tr.ERROR_MIGRATE_FAILED_MESSAGE,
					Tr.ERROR_MIGRATE_FAILED_TITLE);
			return;
		} finally {
			// Runs on every exit path, including the early returns, so Tr.initTranslations is
			// called whether or not a migration happened.
			Tr.initTranslations();
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Logs the stored and target versions and hands the user-facing message to crashBadly for
	 * versions that have no upgrade path.
	 */
	private void crashDbTooOld(int currentVersion) {
		log.error("can't migrate too old DB, existing: " + currentVersion
				+ ", target: " + COMMON_DB_VERSION);
		LorreNix.crashBadly(Tr.ERROR_MIGRATE_IMPOSSIBLE_MESSAGE,
				Tr.ERROR_MIGRATE_IMPOSSIBLE_TITLE);
	}

	/**
	 * The connection uses the URL returned by tuneUserDbUrl, which also leaves that user URL in
	 * the configuration. A missing USER table, or no USER row with a username, means a fresh
	 * database and returns early. Otherwise the stored DBVERSION selects the first migration step.
	 */
	private void migrateDB() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int version = COMMON_DB_VERSION;
		try {
			Class.forName("org.h2.Driver");
			// tuneUserDbUrl is called here for its side effect as well: getSessionFactory reads
			// the rewritten property right after this method returns.
			conn = DriverManager.getConnection(tuneUserDbUrl(), "timegtadmin",
					"desktop");
		} catch (Exception e) {
			focusAnotherRunningAppOrCrash(e, Tr.ERROR_LAUNCH_MESSAGE,
					Tr.ERROR_LAUNCH);
		}
		try {
			stmt = conn
					.prepareStatement("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'USER'");
			rs = stmt.executeQuery();
			boolean userTableExists = rs.first();
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			// An absent USER table means there is nothing to migrate. The closeAll in finally
			// still rolls back and closes the connection.
			if (!userTableExists) {
				return;
			} else {
				stmt = conn
						.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'USER' AND COLUMN_NAME = 'DBVERSION'");
				rs = stmt.executeQuery();
				boolean columnExists = rs.first();
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
				if (!columnExists) {
					stmt = conn
					.prepareStatement("ALTER TABLE USER ADD DBVERSION INTEGER(10)");
					stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
			}
			stmt = conn
					.prepareStatement("select DBVERSION from User where username is not null order by id asc");
			rs = stmt.executeQuery();
			// Only the lowest-id user that has a username supplies the version. A row with a null
			// DBVERSION, such as one whose column was just added, reads as 0 via getInt.
			boolean userExists = rs.first();
			if (userExists) {
				version = rs.getInt(1);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			// A table with no named user is treated like a new database, so no steps run and no
			// version is written.
			if (!userExists) {
				return;
			}

			// The starting value is kept so DBVERSION is written only when at least one step ran.
			int storedDbVersion = version;

			// Steps run in order from the stored version, and each step commits its own changes.
			// Example: stored version 4 runs migrateDB4, skips 5, runs 6, skips 7, runs 8, skips
			// 9, and runs 10 through 16. That leaves version at 17, which is then written.
			// Versions 0 and 1 end in crashDbTooOld.
			for (; version < COMMON_DB_VERSION; version++) {
				switch (version) {
				case 0:
					migrateDB0(conn);
					break;
				case 1:
					migrateDB1(conn);
					break;
				case 2:
					migrateDB2(conn);
					break;
				case 3:
					migrateDB3(conn);
					break;
				case 4:
					migrateDB4(conn);
					break;
				// there was no 5
				case 6:
					migrateDB6(conn);
					break;
				// there was no 7
				case 8:
					migrateDB8(conn);
					break;
				// there was no 9
				case 10:
					migrateDB10(conn);
					break;
				case 11:
					migrateDB11(conn);
					break;
				case 12:
					migrateDB12(conn);
					break;
				case 13:
					migrateDB13(conn);
					break;
				case 14:
					migrateDB14(conn);
					break;
				case 15:
					migrateDB15(conn);
					break;
				case 16:
					migrateDB16(conn);
					break;
				// write the part for migration to the next version here
				}
			}
			// Runs after every migration pass, even when no step ran. The statements use "if not
			// exists", so indexes that are already present cause no error.
			createIndexes(conn);
			// Every USER row gets the same version, not just the row that was read.
			if (version != storedDbVersion) {
				log.debug("setting DBVERSION=" + version);
				stmt = conn
						.prepareStatement("update User set DBVERSION=?");
				stmt.setInt(1, version);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
			// Commits the index creation and the DBVERSION update together. The finally block's
			// rollback after this finds no pending work.
			conn.commit();
		} catch (Exception e) {
			try {
				// Steps that already committed stay in place. Only uncommitted work is undone
				// before the failure is reported.
				conn.rollback();
			} catch (Exception e1) {
			}
			focusAnotherRunningAppOrCrash(e, Tr.ERROR_MIGRATE_FAILED_MESSAGE,
					Tr.ERROR_MIGRATE_FAILED_TITLE);
			return;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * An exception message containing "already in use" is taken to mean another instance holds the
	 * database, and focus is requested from it instead of crashing. Any other failure, including a
	 * message-less exception, is logged and passed to crashBadly with the given message and title.
	 */
	private void focusAnotherRunningAppOrCrash(Exception e, String message,
			String title) {
		if (e.getMessage() != null
				&& e.getMessage().indexOf("already in use") >= 0) {
			log
					.info(
							"Another instance already running (trying to request focus): "
									+ e, e);
			AnotherInstanceUtil.requestAnotherInstanceFocus();
		} else {
			log.error(
					"failed to open DB to check for migration to version "
							+ COMMON_DB_VERSION, e);
			LorreNix.crashBadly(message, title);
		}
	}

	/**
	 * Any argument may be null. Each close is wrapped on its own so one failure does not skip the
	 * rest. Migration steps pass a null connection so the shared connection stays open for the
	 * steps that follow.
	 */
	private void closeAll(Connection conn, PreparedStatement stmt,
			ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
		if (conn != null) {
			try {
				// Rolls back before closing, so anything not committed by the caller is discarded
				// instead of being left to the driver's close behaviour.
				conn.rollback();
			} catch (Exception e) {
			}
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stored version 0 has no upgrade code and goes straight to crashDbTooOld.
	 */
	private void migrateDB0(Connection conn) throws Exception {
		log.info("migrating DB version " + 0 + ", target version: "
				+ COMMON_DB_VERSION);
		crashDbTooOld(0);
	}

	private void migrateDB1(Connection conn) {
		log.info("migrating DB version " + 1 + ", target version: "
				+ COMMON_DB_VERSION);
		crashDbTooOld(1);
	}

	/**
	 * Converts the task description and both SyncEntity state columns to clob/blob and commits.
	 * The columns are changed again by migrateDB3.
	 */
	private void migrateDB2(Connection conn) throws Exception {
		log.info("migrating DB version " + 2 + ", target version: "
				+ COMMON_DB_VERSION);
		// change columns to something usable
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement("ALTER TABLE Task ALTER COLUMN DESCRIPTION clob");
			stmt.executeUpdate();
			stmt.close();

			stmt = conn
					.prepareStatement("ALTER TABLE SyncEntity ALTER COLUMN OLDSTATE blob");
			stmt.executeUpdate();
			stmt.close();

			stmt = conn
					.prepareStatement("ALTER TABLE SyncEntity ALTER COLUMN NEWSTATE blob");
			stmt.executeUpdate();
			stmt.close();

			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 3);
	}

	/**
	 * Re-types the same three columns as VARCHAR and VARBINARY with Integer.MAX_VALUE as their
	 * length, then commits.
	 */
	private void migrateDB3(Connection conn) throws Exception {
		log.info("migrating DB version " + 3 + ", target version: "
				+ COMMON_DB_VERSION);
		// change columns to something usable
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement("ALTER TABLE Task ALTER COLUMN DESCRIPTION VARCHAR(" + Integer.MAX_VALUE + ")");
			stmt.executeUpdate();
			stmt.close();

			stmt = conn
					.prepareStatement("ALTER TABLE SyncEntity ALTER COLUMN OLDSTATE VARBINARY(" + Integer.MAX_VALUE + ")");
			stmt.executeUpdate();
			stmt.close();

			stmt = conn
					.prepareStatement("ALTER TABLE SyncEntity ALTER COLUMN NEWSTATE VARBINARY(" + Integer.MAX_VALUE + ")");
			stmt.executeUpdate();
			stmt.close();

			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 4);
	}

	/**
	 * Drops two TASKCONTEXT columns, each only if INFORMATION_SCHEMA still lists it, so partly
	 * migrated databases pass through. The next loop value, 5, has no case and does nothing.
	 */
	private void migrateDB4(Connection conn) throws Exception {
		log.info("migrating DB version " + 4 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			boolean columnExists = false;
			stmt = conn
					.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'TASKCONTEXT' AND COLUMN_NAME = 'CHANGEDMANUALLY'");
			rs = stmt.executeQuery();
			columnExists = rs.first();
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			if (columnExists) {
				stmt = conn
						.prepareStatement("ALTER TABLE TaskContext DROP COLUMN changedManually");
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}

			stmt = conn
					.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'TASKCONTEXT' AND COLUMN_NAME = 'HASACTIVECONSTRAINT'");
			rs = stmt.executeQuery();
			columnExists = rs.first();
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			if (columnExists) {
				stmt = conn
						.prepareStatement("ALTER TABLE TaskContext DROP COLUMN hasActiveConstraint");
				stmt.executeUpdate();
				stmt.close();
			}
			conn.commit();
		} finally {
			closeAll(null, stmt, rs);
		}
		log.info("successfully migrated to DB version " + 5);
	}

	/**
	 * Adds the CONNECTOR column when missing. Existing transactions with no connector are then set
	 * to 'SYNC', so rows from before this column all carry a value.
	 */
	private void migrateDB6(Connection conn) throws Exception {
		log.info("migrating DB version " + 6 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			boolean columnExists = false;
			stmt = conn
					.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'SYNCTRANSACTION' AND COLUMN_NAME = 'CONNECTOR'");
			rs = stmt.executeQuery();
			columnExists = rs.first();
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			if (!columnExists) {
				stmt = conn
						.prepareStatement("ALTER TABLE SYNCTRANSACTION ADD COLUMN CONNECTOR VARCHAR(255)");
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
			stmt = conn.prepareStatement("update SYNCTRANSACTION set CONNECTOR = 'SYNC' where CONNECTOR is null");
			stmt.executeUpdate();
			conn.commit();
		} finally {
			closeAll(null, stmt, rs);
		}
		log.info("successfully migrated to DB version " + 7);
	}

	/**
	 * Widens TaskConnectionProperty.VALUE to VARCHAR(10000).
	 */
	private void migrateDB8(Connection conn) throws Exception {
		log.info("migrating DB version " + 8 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement("ALTER TABLE TaskConnectionProperty ALTER COLUMN VALUE VARCHAR(10000)");
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 9);
	}

	/**
	 * Version 10 only creates the indexes. createIndexes also runs after every later migration
	 * pass.
	 */
	private void migrateDB10(Connection conn) throws Exception {
		log.info("migrating DB version " + 10 + ", target version: "
				+ COMMON_DB_VERSION);
		createIndexes(conn);
		log.info("successfully migrated to DB version " + 11);
	}

	/**
	 * attempts to create various indexes, ignoring failures of the single
	 * statements
	 * 
	 * @param conn DB connection
	 * @throws SQLException in case the commit fails
	 */
	private void createIndexes(Connection conn) throws SQLException {
		long start = System.currentTimeMillis();
		PreparedStatement stmt = null;
		try {
			// Each index statement has its own try, so one failing CREATE INDEX does not stop the
			// others. Only the commit below can throw out of this method.
			try {
				stmt = conn
						.prepareStatement("CREATE INDEX if not exists TASK_TIMING_ARCHIVED ON TASK(TIMING,ARCHIVED)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}
			try {
				stmt = conn
						.prepareStatement("CREATE INDEX if not exists TASK_TIMING ON TASK(TIMING)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}
			try {
				stmt = conn
						.prepareStatement("CREATE INDEX if not exists TASK_ARCHIVED ON TASK(ARCHIVED)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}
			try {
				stmt = conn
						.prepareStatement("CREATE INDEX if not exists TASK_SIMPLE ON TASK(SIMPLE)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}
			try {
				stmt = conn
						.prepareStatement("CREATE INDEX if not exists TASK_SIMPLE_ARCHIVED ON TASK(SIMPLE,ARCHIVED)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}
			try {
				stmt = conn
				.prepareStatement("CREATE INDEX if not exists TASKCONTEXT_ARCHIVED ON TASKCONTEXT(ARCHIVED)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}
			try {
				stmt = conn
				.prepareStatement("CREATE INDEX if not exists TRNS_ARCHIVED ON SYNCTRANSACTION(ARCHIVED)");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception e) {
			}

			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.debug("Created indexes in " + (System.currentTimeMillis() - start)
				+ "ms");
	}

	/**
	 * Turns key and timing columns into VARCHAR(32) with the listed nullability. The constraints
	 * are dropped around the change and then recreated from their stored SQL. Stored integer
	 * timing codes are then replaced by TaskTiming ids.
	 */
	private void migrateDB11(Connection conn) throws Exception {
		log.info("migrating DB version " + 11 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			// change columns to something usable
			final String[][] changes = new String[][] {{"TASK_TASKCONTEXT", "TASK_ID", "NOT NULL"},
				{"TASK_TASKCONTEXT", "CONTEXTS_ID", "NOT NULL"},
				{"TASKCONNECTIONPROPERTY", "ID", "NOT NULL"},
				{"TASKCONNECTIONPROPERTY", "TASKCONNECTION_ID", "NULL"},
				{"SYNCTRANSACTION", "ID", "NOT NULL"},
				{"TASK", "ID", "NOT NULL"},
				{"TASK", "PARENT_ID", "NULL", "NOT NULL"},
				{"SYNCENTITY", "ID", "NOT NULL"},
				{"SYNCENTITY", "ENTITYID", "NOT NULL"},
				{"SYNCTRANSACTION_SYNCENTITY", "SYNCTRANSACTION_ID", "NOT NULL"},
				{"SYNCTRANSACTION_SYNCENTITY", "ENTITIES_ID", "NOT NULL"},
				{"REVISION", "ID", "NOT NULL"},
				{"CONNECTIONINFO", "ID", "NOT NULL"},
				{"CONNECTIONPROPERTY", "ID", "NOT NULL"},
				{"CONNECTIONPROPERTY", "CONNECTIONINFO_ID", "NULL"},
				{"TASKCONTEXT", "ID", "NOT NULL"},
				{"TASKCONNECTION", "ID", "NOT NULL"},
				{"TASKCONNECTION", "TASK_ID", "NULL"}, 
				{"USER", "ID", "NOT NULL"},
				{"TASK", "TIMING", "NOT NULL"}};

			// A local holder for one INFORMATION_SCHEMA.CONSTRAINTS row. The sql field keeps the
			// DDL needed to recreate the constraint later.
			class Constraint {
				String table;
				String name;
				String type;
				String sql;
			}
			List<Constraint> constrs = new ArrayList<Constraint>();
			stmt = conn
				.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, CONSTRAINT_TYPE, SQL FROM INFORMATION_SCHEMA.CONSTRAINTS ORDER BY CONSTRAINT_TYPE");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Constraint cnstr = new Constraint();
				cnstr.table = rs.getString(1);
				cnstr.name = rs.getString(2);
				cnstr.type = rs.getString(3);
				cnstr.sql = rs.getString(4);
				constrs.add(cnstr);
			}
			rs.close();
			stmt.close();
			// Rows were ordered by type name, which puts PRIMARY KEY before REFERENTIAL. Walking
			// backwards therefore drops foreign keys before the primary keys they reference.
			// Primary keys are dropped by table, not by name.
			for (int i = constrs.size() - 1; i >= 0; i--) {
				Constraint cnstr = constrs.get(i);
				if ("PRIMARY KEY".equals(cnstr.type)) {
					stmt = conn.prepareStatement("ALTER TABLE " + cnstr.table
							+ " DROP PRIMARY KEY");
				} else {
					stmt = conn.prepareStatement("ALTER TABLE " + cnstr.table
							+ " DROP CONSTRAINT " + cnstr.name);
				}
				stmt.executeUpdate();
				stmt.close();
			}
			
			// Each entry is table, column and nullability, producing for example "ALTER TABLE TASK
			// ALTER COLUMN TIMING VARCHAR(32) DEFAULT NULL NOT NULL".
			for (String[] change : changes) {
				stmt = conn.prepareStatement("ALTER TABLE " + change[0]
				                             + " ALTER COLUMN " + change[1]
				                                                         + " VARCHAR(32) DEFAULT NULL " + change[2]);
				stmt.executeUpdate();
				stmt.close();

			}
			// Constraints are recreated in forward order, so primary keys come back before the
			// foreign keys that need them. Any failure here aborts the step.
			for (Constraint cnstr : constrs) {
				stmt = conn.prepareStatement(cnstr.sql);
				stmt.executeUpdate();
				stmt.close();
			}
			// A category's list position was the old stored code. Example: the row with TIMING '0'
			// gets CATEGORIES[0].id, and the row with '1' gets CATEGORIES[1].id.
			int tally = 0;
			for (TaskTiming timing : TaskTiming.CATEGORIES) {
				stmt = conn.prepareStatement("UPDATE TASK SET TIMING='"
						+ timing.id + "' where TIMING='" + (tally++) + "'");
				stmt.executeUpdate();
				stmt.close();
			}
			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 12);
	}

	/**
	 * Drops the TIME columns, adds MINREVISION, and fills it from each row's own REVISION, then
	 * commits.
	 */
	private void migrateDB12(Connection conn) throws Exception {
		log.info("migrating DB version " + 12 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			// change columns to something usable
			try {
				// A missing TIME column makes the drop fail, and that failure is ignored so the
				// rest of the step still runs.
				stmt = conn.prepareStatement("ALTER TABLE SYNCTRANSACTION DROP COLUMN TIME");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception ee) {
			}
			try {
				stmt = conn.prepareStatement("ALTER TABLE SYNCENTITY DROP COLUMN TIME");
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception ee) {
			}
			// "IF NOT EXISTS" plus the default of 0 lets the NOT NULL column be added to a table
			// that already has rows.
			stmt = conn.prepareStatement("ALTER TABLE SYNCTRANSACTION ADD COLUMN IF NOT EXISTS MINREVISION BIGINT(19) NOT NULL DEFAULT 0");
			stmt.executeUpdate();
			stmt.close();
			// The correlated subquery matches each row to itself by ID, so MINREVISION ends up
			// equal to that row's REVISION.
			stmt = conn.prepareStatement("UPDATE SYNCTRANSACTION ST SET MINREVISION=(SELECT ST2.REVISION FROM SYNCTRANSACTION ST2 WHERE ST.ID=ST2.ID)");
			stmt.executeUpdate();
			stmt.close();

			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 13);
	}

	/**
	 * Moves the sync and revision key columns from VARCHAR to BIGINT(19), with IDENTITY on the
	 * three primary ids. Constraints are dropped first and restored afterwards.
	 */
	private void migrateDB13(Connection conn) throws Exception {
		log.info("migrating DB version " + 13 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			// change columns to something usable
			final String[][] changes = new String[][] {
			{"SYNCTRANSACTION", "ID", "NOT NULL IDENTITY"},
			{"SYNCENTITY", "ID", "NOT NULL IDENTITY"},
			{"SYNCTRANSACTION_SYNCENTITY", "SYNCTRANSACTION_ID", "NOT NULL"},
			{"SYNCTRANSACTION_SYNCENTITY", "ENTITIES_ID", "NOT NULL"},
			{"REVISION", "ID", "NOT NULL IDENTITY"}};

			class Constraint {
				String table;
				String name;
				String type;
				String sql;
			}
			List<Constraint> constrs = new ArrayList<Constraint>();
			stmt = conn
				.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, CONSTRAINT_TYPE, SQL FROM INFORMATION_SCHEMA.CONSTRAINTS ORDER BY CONSTRAINT_TYPE");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Constraint cnstr = new Constraint();
				cnstr.table = rs.getString(1);
				cnstr.name = rs.getString(2);
				cnstr.type = rs.getString(3);
				cnstr.sql = rs.getString(4);
				constrs.add(cnstr);
			}
			rs.close();
			stmt.close();
			for (int i = constrs.size() - 1; i >= 0; i--) {
				Constraint cnstr = constrs.get(i);
				if ("PRIMARY KEY".equals(cnstr.type)) {
					stmt = conn.prepareStatement("ALTER TABLE " + cnstr.table
							+ " DROP PRIMARY KEY");
				} else {
					stmt = conn.prepareStatement("ALTER TABLE " + cnstr.table
							+ " DROP CONSTRAINT " + cnstr.name);
				}
				stmt.executeUpdate();
				stmt.close();
			}
			// Rows whose key text is longer than 10 characters are deleted before any column type
			// changes. Example: a 32-character id row is removed, while "12345" is kept.
			for (String[] change : changes) {
				stmt = conn.prepareStatement("DELETE FROM " + change[0]
						+ " WHERE length(" + change[1] + ") > 10");
				stmt.executeUpdate();
				stmt.close();
			}
			// Every delete has already finished, so only the short values that remain go through
			// the BIGINT conversion.
			for (String[] change : changes) {
				stmt = conn.prepareStatement("ALTER TABLE " + change[0]
						+ " ALTER COLUMN " + change[1] + " BIGINT(19) "
						+ change[2]);
				stmt.executeUpdate();
				stmt.close();
			}
			// Unlike migrateDB11, each constraint is restored on its own try and failures are
			// skipped, so one constraint that cannot be recreated does not abort the migration.
			for (Constraint cnstr : constrs) {
				try {
					stmt = conn.prepareStatement(cnstr.sql);
					stmt.executeUpdate();
					stmt.close();
				} catch (Exception ee) {
				}
			}
			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 14);

	}

	/**
	 * Adds CLIENTVERSION, defaulting to 0 so existing rows satisfy NOT NULL, and then stamps every
	 * existing transaction with 14.
	 */
	private void migrateDB14(Connection conn) throws Exception {
		log.info("migrating DB version " + 14 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("ALTER TABLE SYNCTRANSACTION ADD COLUMN IF NOT EXISTS CLIENTVERSION INTEGER(10) NOT NULL DEFAULT 0");
			stmt.executeUpdate();
			stmt.close();
			stmt = conn.prepareStatement("UPDATE SYNCTRANSACTION SET CLIENTVERSION=14");
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 15);

	}

	/**
	 * Widens USER.LOCALPROPERTIES to VARCHAR(100000).
	 */
	private void migrateDB15(Connection conn) throws Exception {
		log.info("migrating DB version " + 15 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("ALTER TABLE USER ALTER COLUMN LOCALPROPERTIES VARCHAR(100000)");
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 16);

	}

	/**
	 * Repeats the position-to-id rewrite from migrateDB11. Only rows still holding a numeric
	 * position string such as '0' or '1' match, so rows that already hold an id are untouched.
	 */
	private void migrateDB16(Connection conn) throws Exception {
		log.info("migrating DB version " + 16 + ", target version: "
				+ COMMON_DB_VERSION);
		PreparedStatement stmt = null;
		try {
			int tally = 0;
			for (TaskTiming timing : TaskTiming.CATEGORIES) {
				stmt = conn.prepareStatement("UPDATE TASK SET TIMING='"
						+ timing.id + "' where TIMING='"
						+ (tally++) + "'");
				stmt.executeUpdate();
				stmt.close();
			}

			conn.commit();
		} finally {
			closeAll(null, stmt, null);
		}
		log.info("successfully migrated to DB version " + 17);

	}

	/**
	 * Closes the user factories first and then the common one. Nulling the fields lets the next
	 * getter rebuild them, and createdUrls is kept, so the rebuild uses hbm2ddl "update".
	 */
	public void close() {

		if (sessionFactories != null) {
			for (SessionFactory sf : sessionFactories) {
				close(sf);
			}
			sessionFactories = null;
		}
		if (commonSessionFactory != null) {
			close(commonSessionFactory);
			commonSessionFactory = null;
		}
	}

	/**
	 * Close failures are logged and swallowed, so close() always reaches the common factory.
	 */
	private void close(SessionFactory sf) {
		if (sf != null) {
			try {
				sf.close();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Clearing the username closes every factory and resets the configuration URL. Emptying
	 * createdUrls afterwards makes the next build of any URL use the initial hbm2ddl value again.
	 */
	public void clear() {
		// forget which DB URLs have already been set up
		setUsername(null);
		createdUrls.clear();
	}

}
