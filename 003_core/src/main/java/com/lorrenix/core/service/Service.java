package com.lorrenix.core.service;

/**
 * Marker interface for all services that can be accessed using
 * ServiceLocator.findService method.
 * Services are held as singleton instances.
 */
public interface Service {
	
}
