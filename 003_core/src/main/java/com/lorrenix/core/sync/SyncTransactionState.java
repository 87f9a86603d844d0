package com.lorrenix.core.sync;

/**
 * Sync transaction status flag.
 */
public enum SyncTransactionState {

	/**
	 * These values are passed as filters to SyncPersister.getSyncTransactions.
	 */
	CREATED,
	SENT,
	CONFIRMED,
	INCOMING,
	DROPPED
	
}
