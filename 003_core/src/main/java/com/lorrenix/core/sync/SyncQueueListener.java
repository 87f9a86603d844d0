package com.lorrenix.core.sync;

/**
 * Neither callback carries data, so a listener reads the current queue or status itself.
 */
public interface SyncQueueListener {

	/**
	 * Called on queue data change.
	 */
	public void queueUpdated();

	/**
	 * Called on queue status change
	 */
	public void statusChanged();
	
}
