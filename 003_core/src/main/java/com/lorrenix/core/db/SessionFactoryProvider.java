package com.lorrenix.core.db;

import com.lorrenix.core.service.Service;

import org.hibernate.SessionFactory;

/**
 * Service that supplies Hibernate session factories and closes them on close().
 */
public interface SessionFactoryProvider
extends Service
{
	public SessionFactory getSessionFactory();

	/**
	 * @param system
	 *            whether data belongs to system or to user.
	 */
	public SessionFactory getSessionFactory(boolean system);

	public SessionFactory getCommonSessionFactory();

	public void close();
}
