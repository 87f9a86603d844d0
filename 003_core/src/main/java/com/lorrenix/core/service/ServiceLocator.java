package com.lorrenix.core.service;

import com.lorrenix.core.db.SessionFactoryProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple service locator that allows accessing Service from the whole
 * GUI-less part of the application. SessionFactoryProvider is also
 * accessible. All services are held by singleton instances.
 * 
 * TODO: This class is deprecated, use IoC/DI pattern instead for all
 * new services and for all UI-specific services.
 * 
 */
public class ServiceLocator {

	private final static Log log = LogFactory.getLog(ServiceLocator.class);
	
	/**
	 * Keyed by simple class name, so two service classes with the same simple name in different
	 * packages share one entry.
	 */
	private final static Map<String, Object> services = new HashMap<String, Object>();
	
	/**
	 * Find service instance by it's class. Only the class should be given, without
	 * instance. Creates new instance, unless it already exists.
	 * Service classes should not be UI-specific.
	 * 
	 * @param clazz service class, must implement Service
	 * @return the service instance, or null if it could not be created
	 */
	public static final <T> T findService(Class<T> clazz) {

		
		String clazzName = getClassName(clazz);		

		// This check runs before the cache lookup, so a class that does not implement Service
		// always throws.
		if (!Service.class.isAssignableFrom(clazz)) {
			throw new RuntimeException("ServiceLocator is deprecated for all UI-specific services! Use proper pattern for " + clazz);
		}
		
		T t = (T) services.get(clazzName);
		if (t == null) {
			// first usage
			try {
				// Needs an accessible no-argument constructor. On failure null is returned and
				// nothing is cached, so the next call tries again.
				t = clazz.newInstance();
			} catch (IllegalAccessException e) {
				log.error(e, e);
				return null;
			} catch (InstantiationException e) {
				log.error(e, e);
				return null;
			}
			services.put(clazzName, t);
		}
		return t;
		
	}
	
	private static <T> String getClassName(Class<T> clazz) {
		
		String clazzName;
		// Every SessionFactoryProvider subclass maps to one key. Whichever subclass is requested
		// first is created and then returned for all of them.
		if (SessionFactoryProvider.class.isAssignableFrom(clazz)) {
			// if it's SessionFactoryProvider or it's descendant,
			// use the same class name for it
			clazzName = SessionFactoryProvider.class.getName();
		} else {
			clazzName = clazz.getName();
		}
		// Strips the package, for example "com.lorrenix.core.service.LorreNixService" becomes
		// "LorreNixService".
		int pos = clazzName.lastIndexOf(".");
		if (pos >= 0) {
			clazzName = clazzName.substring(pos+1);
		}

		return clazzName;
		
	}
	
	/**
	 * Closes the provider and clears LorreNixService before dropping every entry, so the next
	 * findService builds fresh instances.
	 */
	public final static void clear() {
		SessionFactoryProvider sfp = (SessionFactoryProvider) services.get(getClassName(SessionFactoryProvider.class));
		if (sfp != null) {
			sfp.close();
		}
		LorreNixService tgt = (LorreNixService) services.get(getClassName(LorreNixService.class));
		if (tgt != null) {
			tgt.clear();
		}
		services.clear();
	}
	
}
