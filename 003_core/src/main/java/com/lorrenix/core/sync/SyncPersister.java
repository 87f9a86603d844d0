package com.lorrenix.core.sync;

import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncTransaction;

import java.util.HashMap;
import java.util.List;

/**
 * Storage side of sync: client data, revision counter, sync transactions and the entities they
 * carry.
 */
public interface SyncPersister {

	/**
	 * Returns current client data.
	 */
	public Client getClient();
	
	/**
	 * Obtain current revision number for the client.
	 */
	public long getRevision();

	/**
	 * Stores the value that getRevision reports for the client.
	 */
	public void setRevision(long revision);
	
	/**
	 * Returns every sync transaction with no revision, command or state filter applied.
	 */
	public List<SyncTransaction> getAllSyncTransactions();
	
	/**
	 * Find sync transactions modified after certain revision
	 */
	public List<SyncTransaction> getSyncTransactions(long revision);

	/**
	 * Returns list of sync transactions based on filter
	 * @param connector
	 * @param commands
	 * @param states
	 * @param client
	 * @param revisionMin
	 * @param revisionMax
	 */
	public List<SyncTransaction> getSyncTransactions(String connector, SyncCommand[] commands, SyncTransactionState[] states, String client, long revisionMin, long revisionMax);

	/**
	 * Updates sync transaction state and revisions.
	 * @param transaction
	 */
	public void update(SyncTransaction transaction);

	/**
	 * Adds new transaction to sync and to list of transactions.
	 * @param transaction
	 * @param list
	 */
	public void addTransaction(SyncTransaction transaction, List<SyncTransaction> list);

	/**
	 * Delete sync transaction from DB
	 * @param transaction
	 */
	public void delete(SyncTransaction transaction);

	/**
	 * Actual data import for sync transaction
	 * @throws Exception on error
	 */
	public void importData(SyncTransaction transaction) throws Exception;

	/**
	 * Actual rollback data import for sync transaction data
	 * @throws Exception on error
	 */
	public void rollbackData(SyncTransaction transaction) throws Exception;

	/**
	 * Undo of a sync transaction
	 * @throws Exception on error
	 */
	public void undo(SyncTransaction transaction) throws Exception;
	
	/**
	 * Copy entities to new DB
	 * 
	 * @param transaction
	 * @param rootEntities
	 * @param overwrite - if true, overwrites existing
	 * @throws Exception on error
	 */
	public void storeAsNew(SyncTransaction transaction,
			HashMap<String, Identifiable> rootEntities, boolean overwrite) throws Exception;

	/**
	 * Returns all entities from the DB
	 */
	public List<Identifiable> getAllEntities();
	
}
