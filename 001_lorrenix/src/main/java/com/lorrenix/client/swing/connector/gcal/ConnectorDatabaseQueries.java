/*
 * Runs Hibernate queries over TaskConnectionProperty rows whose key is eID, narrowed by a
 * connection's connectionInfo. Each query method gets the SessionFactory through ServiceLocator
 * and uses that factory's current session. It wraps the query in its own transaction, committed on
 * success and rolled back on failure. The methods differ in their filters and in how they report
 * failure: one throws ConnectorException and the others return null. logMappingErrors checks a
 * result list for entries that point to more than one task.
 */
package com.lorrenix.client.swing.connector.gcal;

import com.lorrenix.client.swing.connector.ConnectorException;
import com.lorrenix.core.db.SessionFactoryProvider;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.service.ServiceLocator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;

/**
 * Database helper for google calendar connector.
 * 
 */
public final class ConnectorDatabaseQueries {

	private static final Log log = LogFactory.getLog(ConnectorDatabaseQueries.class);

	/**
	 * Finds the eID properties whose value equals the given url within the connection identified
	 * by connectionInfo; more than one row can match. On failure the error is logged and the
	 * transaction is rolled back, with a rollback failure only logged. The original error is then
	 * rethrown as a ConnectorException.
	 */
	static List<TaskConnectionProperty> findTaskConnectionProperty(String url,
			String connectionInfo) throws ConnectorException {
		SessionFactoryProvider sessionFactoryProvider = ServiceLocator.findService(SessionFactoryProvider.class);
		SessionFactory sessionFactory = sessionFactoryProvider.getSessionFactory(false);
		Session session = sessionFactory.getCurrentSession();
		try {
			session.beginTransaction();
			String queryString = "from TaskConnectionProperty tcp where tcp.key = :key and tcp.value = :id and tcp.taskConnection.connectionInfo = :ident";
			List<TaskConnectionProperty> list = session.createQuery(queryString).setString("key", "eID").setString("id", url).setString("ident", connectionInfo).list();
			session.getTransaction().commit();
			return list;
		} catch (Exception e) {
			log.error(e, e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				log.error(e1, e1);
			}
			throw new ConnectorException(e);
		}
	}

	/**
	 * Returns every eID property of the connection, or null if the query fails. An empty list
	 * means the query ran and found nothing.
	 */
	static List<TaskConnectionProperty> getTaskConnectionProperties(String connectionInfo) {
		List<TaskConnectionProperty> list = null;
		SessionFactoryProvider sessionFactoryProvider = ServiceLocator.findService(SessionFactoryProvider.class);
		SessionFactory sessionFactory = sessionFactoryProvider.getSessionFactory(false);
		Session session = sessionFactory.getCurrentSession();
		try {
			session.beginTransaction();
			String query = "from TaskConnectionProperty c "
				+ "where c.key = :key "
				+ "and c.taskConnection.connectionInfo=:info"
				;
			list = session.createQuery(query)
				.setString("key", "eID")
				.setString("info", connectionInfo)
				.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error(e, e);
			session.getTransaction().rollback();
		}
		return list;
	}
	
	
	/**
	 * Returns the eID properties attached to the task with the given id within the connection.
	 * After logging and rolling back on failure it returns null, so callers must handle null as
	 * well as an empty list.
	 */
	static List<TaskConnectionProperty> findTaskConnectionPropertyByTask(String taskId, String connectionInfo){
		SessionFactoryProvider sessionFactoryProvider = ServiceLocator.findService(SessionFactoryProvider.class);
		SessionFactory sessionFactory = sessionFactoryProvider.getSessionFactory(false);
		Session session = sessionFactory.getCurrentSession();
		try {
			session.beginTransaction();
			String queryString = "from TaskConnectionProperty as tcp where tcp.key = :key and tcp.taskConnection.connectionInfo = :ident and tcp.taskConnection.task.id = :task";
			List<TaskConnectionProperty> list = session.createQuery(queryString).setString("key", "eID").setString("ident", connectionInfo).setString("task", taskId).list();
			TaskConnectionProperty result = null;
			session.getTransaction().commit();
			return list;
		} catch (Exception e) {
			log.error(e, e);
			try {
				session.getTransaction().rollback();
			} catch (HibernateException e1) {
				log.error(e1, e1);
			}
			return null;
		}
	}

	/**
	 * Warns once when the properties belong to more than one distinct task, comparing each task id
	 * with the first. For task ids [A, A] nothing is logged; for [A, B] one warning with the whole
	 * list is logged. A null list or one with fewer than two entries is skipped.
	 */
	public static void logMappingErrors(List<TaskConnectionProperty> props) {
		if(props!=null && props.size()>1){
			//one tgt can be mapped to several events - ok
			String first = props.get(0).getTaskConnection().getTask().getId();
			for(TaskConnectionProperty tcp: props)
				if(!first.equals(tcp.getTaskConnection().getTask().getId())){
					log.warn("wtf? same url is mapped to several tgt tasks: " + props);
					return;
				}
		}
	}



}
