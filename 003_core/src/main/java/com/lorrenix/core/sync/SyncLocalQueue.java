/*
 * Keeps the local queue of sync transactions for the current user: a cached list loaded lazily
 * from the SyncPersister, always re-sorted with TrByRevisionAndId, and moved through the CREATED,
 * SENT, INCOMING and CONFIRMED states. Local changes gather in an open transaction through
 * addEntity, and closeTransaction stamps it with the next revision and queues it. Incoming
 * transactions either confirm a matching outgoing one, which is then copied to the other
 * connectors, or are stored until getIncomingToMerge finds that they continue the confirmed
 * revision chain. Most reads go through getActiveTransactions, which loads and repairs the list on
 * first use and archives old confirmed entries. Changes of the queue and of the counts kept in
 * SubscriptionStatus are reported to the registered listeners.
 */
package com.lorrenix.core.sync;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.sync.connector.IConnector;
import com.lorrenix.core.util.AbstractConfiguration;
import com.lorrenix.core.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncLocalQueue {

	private static final Log log = LogFactory.getLog(SyncLocalQueue.class);

	private SyncPersister persister;

	private User user;

	/**
	 * Cached, sorted copy of the user's transactions; null until first loaded by
	 * getActiveTransactions, and set back to null by setUser or whenever getActiveTransactions
	 * finds no user.
	 */
	private List<SyncTransaction> transactions;
	/**
	 * Created on demand by getOpenTransaction; collects entities until closeTransaction queues it
	 * or clearCurrentTransaction drops it.
	 */
	private SyncTransaction openTransaction;

	private List<SyncQueueListener> listeners = new ArrayList<SyncQueueListener>();

	private SubscriptionStatus subscriptionStatus = new SubscriptionStatus();

	private List<IConnector> connectors = new ArrayList<IConnector>();

	/**
	 * Per connector identifier; a connector with no entry reads as false in getSendSnapshot.
	 */
	private Map<String, Boolean> sendSnapshot = new HashMap<String, Boolean>();

	/**
	 * Reset to false on every outgoing status update and set again by the background check started
	 * there, about one second later.
	 */
	private boolean anythingToUndo = false;

	/**
	 * Fair lock handed out through getMerging; the overrides only delegate. cleanupQueue skips
	 * archiving while it is held.
	 */
	private ReentrantLock merging = new ReentrantLock(true) {
		private static final long serialVersionUID = 3642077127007911032L;

		@Override
		public boolean isLocked() {
			return super.isLocked();
		}
		@Override
		public void lock() {
			super.lock();
		}
		@Override
		public void unlock() {
			super.unlock();
		}
	};

	private AtomicBoolean trackHibernate = new AtomicBoolean(true);

	/**
	 * Two minutes in milliseconds (120000). It is both the age after which a SENT transaction or
	 * status request is resent and the minimum interval between two cleanupQueue passes.
	 */
	private static final long resendTransactionTimeout = 2 * 60 * 1000;

	/**
	 * Keeps updateOutgoingStatus_ from starting a second undo-check thread while one is still
	 * pending.
	 */
	private boolean undoUpdateScheduled = false;

	static class TrByRevisionAndId implements Comparator<SyncTransaction> {

		/**
		 * Shared instance used for every sort in this class.
		 */
		static TrByRevisionAndId instance = new TrByRevisionAndId();

		/**
		 * Non-negative revisions sort before negative ones; within the same sign, ascending
		 * revision, then ascending id. For example, revisions {5, -1, 0, 3} sort as 0, 3, 5, -1.
		 * Every list sort in this class uses this order, and the "last element" and "first
		 * non-confirmed" logic elsewhere depends on it.
		 */
		public int compare(SyncTransaction o1, SyncTransaction o2) {

			long r1 = o1.getRevision();
			long r2 = o2.getRevision();
			if (r1 >= 0 && r2 < 0) return -1;
			if (r1 < 0 && r2 >= 0) return 1;

			// Same sign: the revision difference decides, and equal revisions fall back to the id
			// difference, e.g. revision 3 with ids 7 and 4 gives res 3 and returns 1.
			long res = r1 - r2;
			if (res == 0) {
				res = o1.getId() - o2.getId();
			}
			if (res < 0) return -1;
			if (res > 0) return 1;
			return 0;
		}

	}

	/**
	 * Pending transactions whose connector is no longer in the new list are dropped at once, but
	 * only if the list is already loaded.
	 */
	public void setConnectors(List<IConnector> connectors) {
		this.connectors = connectors;

		cleanPendingTrsOfNonexistingConnectors();
	}

	public List<IConnector> getConnectors() {
		return connectors;
	}

	public void setPersister(SyncPersister persister) {
		this.persister = persister;
	}

	public SyncPersister getPersister() {
		return persister;
	}

	/**
	 * Dropping the cache makes the next getActiveTransactions call reload the list from the
	 * persister for the new user.
	 */
	public void setUser(User user) {
		synchronized (this) {
			this.user = user;
			transactions = null;
		}
	}

	public User getUser() {
		return user;
	}

	public ReentrantLock getMerging() {
		return merging;
	}

	public AtomicBoolean getTrackHibernate() {
		return trackHibernate;
	}

	public void addListener(SyncQueueListener listener) {
		listeners.add(listener);
	}

	public void fireUpdated() {
		for (SyncQueueListener ls : listeners) {
			ls.queueUpdated();
		}
	}

	public void fireStatusChanged() {
		for (SyncQueueListener ls : listeners) {
			ls.statusChanged();
		}
	}

	public void setSendSnapshot(String connector, boolean send) {
		log.debug("setSendSnapshot: " + connector + " - " + send);
		sendSnapshot.put(connector, send);
	}

	public boolean getSendSnapshot(String connector) {
		Boolean send = sendSnapshot.get(connector);
		return send != null ? send : false;
	}

	/**
	 * Not synchronized by itself; addEntity calls it under the queue lock.
	 */
	public SyncTransaction getOpenTransaction() {
		if (openTransaction == null) {
			openTransaction = new SyncTransaction();
			openTransaction.setCommand(SyncCommand.SYNC);
			openTransaction.setClientVersion(17);
		}
		return openTransaction;
	}

	public void addEntity(SyncEntity entity) {
		synchronized (this) {
			getOpenTransaction().getEntities().add(entity);
			if (log.isDebugEnabled()) {
				log.debug("Adding entity: " + entity);
			}
		}
	}

	public void addIncomingTransaction(SyncTransaction transaction) {

		synchronized (this) {		

			// Copied so that the confirmation and forwarding below, which add to and re-sort the
			// cached list, cannot disturb this loop.
			List<SyncTransaction> trs = getActiveTransactions(null);
			trs = new ArrayList<SyncTransaction>(trs);// ensure no localQueue manipulation during loop

			// Entity order is made canonical before the comparison and before the transaction is
			// stored.
			normalizeEntities(transaction);
			{
				for (SyncTransaction tr : trs) {
					// A queued transaction equal to the incoming one means the incoming copy is
					// never stored; the state of the queued one decides what happens.
					if (tr.equals(transaction)) {
						if (tr.getState() == SyncTransactionState.SENT || tr.getState() == SyncTransactionState.CREATED) {
							if (tr.getState() == SyncTransactionState.CREATED) {
								log.warn("Wasn't marked as SENT, but already confirmed: " + tr + " with " + transaction);
							}
							log.debug("Confirmed outgoing " + tr);

							tr.setState(SyncTransactionState.CONFIRMED);
							updateTransaction(tr);

							// Confirming one outgoing transaction also confirms every earlier
							// non-negative revision of its connector still CREATED or SENT. Only
							// these own confirmations are forwarded to the other connectors.
							List<SyncTransaction> toConfirm = getActiveTransactions(tr.getConnector());
							toConfirm = new ArrayList<SyncTransaction>(toConfirm);
							for (SyncTransaction conf : toConfirm) {
								if (conf.getRevision() < tr.getRevision() && conf.getRevision() >= 0) {
									if (conf.getState() == SyncTransactionState.SENT || conf.getState() == SyncTransactionState.CREATED) {
										conf.setState(SyncTransactionState.CONFIRMED);
										updateTransaction(conf);
									} 
								}									
							}

							forwardToOtherConnectors(tr);

						} else if (tr.getState() == SyncTransactionState.INCOMING) {
							log.debug("Ignoring duplicate incoming: " + transaction);
						} else if (tr.getState() == SyncTransactionState.CONFIRMED) {
							log.debug("Already confirmed " + tr);
						} else {
							log.error("wtf? "+tr+" vs. "+transaction);
						}
						// Counts are refreshed, and the method returns without adding the incoming
						// transaction.
						updateInOutStatus();
						return;
					} 
				}
			}

			// No match: the persister is given the cached list, and the list is re-sorted so the
			// ordering rule still holds.
			getPersister().addTransaction(transaction, transactions);
			Collections.sort(transactions, TrByRevisionAndId.instance);

			log.debug("Added incoming: " + transaction);

			updateInOutStatus();
		}
	}

	/**
	 * Used for locally created transactions, so only the outgoing count is recomputed.
	 */
	public void addInternalTransaction(SyncTransaction transaction) {
		synchronized (this) {

			getPersister().addTransaction(transaction, transactions);
			Collections.sort(transactions, TrByRevisionAndId.instance);

			log.debug("Added internal: " + transaction);

			updateOutgoingStatus();
		}
	}

	/**
	 * Moves an entity with no old state to the position where the same type+id key first appeared,
	 * swapping the earlier entry to its place. For example, entities [A, B, A', B'], where A' and
	 * B' repeat the keys of A and B and have no old state, become [A', B', A, B]. Returns true
	 * only when something was swapped, which tells the loader to persist the new order.
	 */
	public static boolean normalizeEntities(SyncTransaction transaction) {
		if (transaction == null || transaction.getEntities() == null || transaction.getEntities().isEmpty()) return false;

		// Capacity equals the entity count with load factor 1.0, so the map never has to grow.
		HashMap<String, Integer> firstOccurence = new HashMap<String, Integer>(transaction.getEntities().size(), 1.0f);
		List<int[]> relocate = new ArrayList<int[]>();
		{
			int tally = 0;
			for (SyncEntity ent : transaction.getEntities()) {
				String key = ent.getEntityType() + ent.getEntityId();
				Integer pos = firstOccurence.get(key);
				if (pos == null) {
					firstOccurence.put(key, tally);
				} else {
					// A repeated key that still has an old state stays where it is.
					if (ent.getOldState() == null) {
						relocate.add(new int[] { pos, tally });
					}
				}
				tally++;
			}
		}
		if (!relocate.isEmpty()) {
			log.debug("Normalizing: " + transaction);
		}
		for (int[] poss : relocate) {
			Collections.swap(transaction.getEntities(), poss[0], poss[1]);
		}
		if (!relocate.isEmpty()) {
			log.debug("New order: " + transaction);
		}

		return relocate.size() > 0;
	}

	/**
	 * Runs normalizeEntities on four entities where the two later ones repeat the first two keys
	 * without an old state, and prints the reordered transaction.
	 */
	public static void main(String[] args) {
		SyncEntity[] ents = new SyncEntity[] {
				new SyncEntity("bla", "1", new String[0], new String[0], new String[0])
				,
				new SyncEntity("tra", "1", new String[0], new String[0], new String[0])
				,
				new SyncEntity("bla", "1", new String[0], null, new String[0])
				,
				new SyncEntity("tra", "1", new String[0], null, new String[0])
		}
		;
		SyncTransaction tr = new SyncTransaction();
		tr.setEntities(new ArrayList(Arrays.asList(ents)));
		normalizeEntities(tr);
		System.out.print("Tr: " + tr);
	}

	/**
	 * Each connector except the transaction's own gets a clone with id 0, its own connector
	 * identifier and state CREATED. Clones go straight into the cached list and are persisted
	 * through updateTransaction; the list is sorted once after the loop.
	 */
	public void forwardToOtherConnectors(SyncTransaction tr) {

		synchronized (this) {

			for (IConnector conn : getConnectors()) {
				if (conn.getIdentifier().equals(tr.getConnector())) {
					continue;
				}
				SyncTransaction copy = (SyncTransaction)tr.clone();
				copy.setId(0);
				copy.setConnector(conn.getIdentifier());
				copy.setState(SyncTransactionState.CREATED);

				transactions.add(copy);
				updateTransaction(copy);

				log.debug("Forwarded: " + copy);
			}
			Collections.sort(transactions, TrByRevisionAndId.instance);
		}
	}

	/**
	 * Update incoming and outgoing status
	 */
	public void updateInOutStatus() {

		// Both counts are computed under the lock, but listeners are called after it is released,
		// and only if either count changed.
		boolean fire = false;
		synchronized (this) {
			fire |= updateOutgoingStatus_();
			fire |= updateIncomingStatus_();
		}
		if (fire) {
			fireStatusChanged();
		}
	}

	public void updateIncomingStatus() {

		if (updateIncomingStatus_()) {
			fireStatusChanged();
		}

	}

	/**
	 * Counts what getIncomingToMerge would return, so this can also delete INCOMING transactions
	 * that break the revision chain.
	 */
	private boolean updateIncomingStatus_() {

		int incomingTally = 0;
		if (user != null) {
			List<SyncTransaction> incoming = getIncomingToMerge(null);
			if (incoming != null) {
				incomingTally = incoming.size();
			}
		}
		boolean fire = subscriptionStatus.getIncomingCount() != incomingTally;
		subscriptionStatus.setIncomingCount(incomingTally);
		return fire;
	}

	public void updateOutgoingStatus() {

		if (updateOutgoingStatus_()) {
			fireStatusChanged();
		}
	}

	private boolean updateOutgoingStatus_() {
		int outgoingTally = 0;
		anythingToUndo = false;
		if (user != null) {			
			List<SyncTransaction> outgoing = getActiveTransactions(null, SyncTransactionState.CREATED, SyncTransactionState.SENT);
			if (outgoing != null) {
				outgoingTally = outgoing.size();
				boolean logAll = true;
				// The full list is logged only for one to three outgoing transactions with at most
				// 30 entities each; otherwise just the count is logged.
				if (outgoingTally > 3 || outgoingTally == 0) {
					logAll = false;
				} else {
					for (SyncTransaction tr : outgoing) {
						if (tr.getEntities().size() > 30) {
							logAll = false;
							break;
						}
					}
				}
				log.debug("Outgoing: " + (logAll ? CollectionUtil.toStringLn(outgoing) : outgoingTally));
			}

			// The undo check runs on a low-priority thread after a one-second sleep. The flag is
			// cleared in finally, so a failing check still lets the next update start a new one.
			if (!undoUpdateScheduled) {
				undoUpdateScheduled = true;
				Thread undoUpdate = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						try {
							anythingToUndo = getTransactionToUndo() != null;
						} finally {
							undoUpdateScheduled = false;
						}
					};
				});
				undoUpdate.setPriority(Thread.MIN_PRIORITY);
				undoUpdate.start();
			}
		}
		boolean fire = subscriptionStatus.getOutgoingCount() != outgoingTally;
		subscriptionStatus.setOutgoingCount(outgoingTally);
		return fire;
	}

	public void confirmStatusRequest(Properties props) {
		synchronized (this) {

			// Any pending status request for the sync connector is answered by these properties,
			// so each one is deleted.
			List<SyncTransaction> trs = getActiveTransactions(IConnector.IDENTIFIER_SYNC, SyncCommand.STATUSREQUEST);
			if (trs != null && !trs.isEmpty()) {
				trs = new ArrayList<SyncTransaction>(trs);// ensure no localQueue manipulation during loop
				for (SyncTransaction tr : trs) {
					deleteTransaction(tr);
					log.debug("Confirmed statusrequest: " + tr);
				}
			}

			String active = props.getProperty("tgtsyncactive");
			subscriptionStatus.setSyncActive(Boolean.parseBoolean(active));
			String serverVersion = props.getProperty(SyncConstants.PROPERTY_SERVER_VERSION);
			// Integer.parseInt and Long.parseLong throw NumberFormatException if the property is
			// missing or not a number, before any transaction is reset.
			subscriptionStatus.setServerVersion(Integer.parseInt(serverVersion));

			long serverRevision = Long.parseLong(props.getProperty(SyncConstants.PROPERTY_REVISION_MAX));

			List<SyncTransaction> activeTransactions = getActiveTransactions(null);
			log.debug("All trs: " + (AbstractConfiguration.DEVEL && activeTransactions.size() < 10 ? 
					"\n"+CollectionUtil.toStringLn(activeTransactions) : activeTransactions.size()));

			// Every active transaction above the server's highest revision goes back to CREATED so
			// it is sent again, whatever its connector or state. With a server maximum of 10,
			// local revisions 11 and 12 are reset.
			for (SyncTransaction tr : activeTransactions) {

				if (tr.getRevision() > serverRevision) {
					tr.setState(SyncTransactionState.CREATED);
					persister.update(tr);
				}
			}

			updateInOutStatus();
		}
	}

	public void closeTransaction() {
		synchronized (this) {
			// An open transaction without entities is kept as it is and not queued.
			if (openTransaction != null && openTransaction.getEntities() != null && openTransaction.getEntities().size() > 0) {

				SyncTransaction transaction = openTransaction;
				openTransaction = null;

				// The new revision follows the persister's: a persister revision of 41 gives 42,
				// and the last active sync transaction is then expected to have revision 41.
				long revision = persister.getRevision() + 1;
				transaction.setMinRevision(revision);
				transaction.setRevision(revision);
				String clientId = persister.getClient().getUuid();
				transaction.setClient(clientId);
				transaction.setClientVersion(17);
				transaction.setConnector(IConnector.IDENTIFIER_SYNC);

				SyncTransaction lastActive = getLastTransactionAlreadyInLocalDB();
				if (lastActive != null) {
					// A broken chain is only logged with the transactions involved; the new
					// transaction is still queued with the computed revision.
					if (transaction.getMinRevision() != lastActive.getRevision() + 1) {
						log.error("wtf? found wrong last active transaction: " + lastActive + " vs " + transaction);

						List<SyncTransaction> activeTransactions = getActiveTransactions(IConnector.IDENTIFIER_SYNC, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE },
								SyncTransactionState.CREATED,
								SyncTransactionState.SENT,
								SyncTransactionState.CONFIRMED);
						if (activeTransactions == null || activeTransactions.isEmpty()) {
							log.error("all trs: " + CollectionUtil.toStringLn(getActiveTransactions(null)));
						} else {
							log.error("analyzed trs: " + CollectionUtil.toStringLn(activeTransactions));
						}
					}
					// The previous field records the client of the transaction this one follows.
					transaction.setPrevious(lastActive.getClient());
				} else if (revision > 1) {
					log.error("wtf? not found last active transaction, current: " + transaction + ", new revision: " + revision);
					List<SyncTransaction> activeTransactions = getActiveTransactions(IConnector.IDENTIFIER_SYNC, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE },
							SyncTransactionState.CREATED,
							SyncTransactionState.SENT,
							SyncTransactionState.CONFIRMED);
					if (activeTransactions == null || activeTransactions.isEmpty()) {
						log.error("all trs: " + CollectionUtil.toStringLn(getActiveTransactions(null)));
					} else {
						log.error("analyzed trs: " + CollectionUtil.toStringLn(activeTransactions));
					}
				}

				addInternalTransaction(transaction);
			}
		}
	}

	/**
	 * Highest revision among the sync connector's SYNC and SHARE transactions that are CREATED,
	 * SENT or CONFIRMED. Because the comparison is strict, the first of equal revisions wins.
	 * Returns null when there are none.
	 */
	public SyncTransaction getLastTransactionAlreadyInLocalDB() {
		List<SyncTransaction> transactions = getActiveTransactions(IConnector.IDENTIFIER_SYNC, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE },
				SyncTransactionState.CREATED,
				SyncTransactionState.SENT,
				SyncTransactionState.CONFIRMED);
		SyncTransaction lastActive = null;
		if (transactions != null && !transactions.isEmpty()) {
			for (SyncTransaction tr : transactions) {
				long trRevision = tr.getRevision();
				if (lastActive == null || trRevision > lastActive.getRevision()) {
					lastActive = tr;
				}
			}
		}
		return lastActive;
	}

	/**
	 * Walks the sorted list and stops at the first CREATED, SENT or INCOMING entry, returning the
	 * highest confirmed revision seen before it. Confirmed 1, 2, 3, then SENT 4, then confirmed 5
	 * gives 3; an empty queue gives 0.
	 */
	public long getLastConfirmedGaplessRevision() {
		List<SyncTransaction> transactions = getActiveTransactions(IConnector.IDENTIFIER_SYNC, SyncCommand.SYNC, SyncCommand.SHARE);
		long lastSyncedRevision = 0;
		if (transactions != null && !transactions.isEmpty()) {
			for (SyncTransaction tr : transactions) {
				if (tr.getState() == SyncTransactionState.CREATED || 
						tr.getState() == SyncTransactionState.SENT || 
						tr.getState() == SyncTransactionState.INCOMING) {
					return lastSyncedRevision;
				}
				if (tr.getState() == SyncTransactionState.CONFIRMED) {
					long trRevision = tr.getRevision();
					if (trRevision > lastSyncedRevision) {
						lastSyncedRevision = trRevision;
					}
				}
			}
		} 
		return lastSyncedRevision;
	}

	public long getLastConfirmedRevision() {
		List<SyncTransaction> transactions = getActiveTransactions(IConnector.IDENTIFIER_SYNC, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE },
				SyncTransactionState.CONFIRMED);
		if (transactions != null && !transactions.isEmpty()) {
			// Takes the last element of the sorted result. Since negative revisions sort last, a
			// confirmed negative revision would be returned ahead of the positive ones.
			return transactions.get(transactions.size() - 1).getRevision();
		}
		return 0;
	}

	/**
	 * Returns a copy of the cached list, or only the entries of the given connector, and null when
	 * there is no user. The first call after a reset loads the list inside a double-checked block,
	 * then sorts it, drops pending entries of unknown connectors, fills revision gaps, persists
	 * normalized entity orders and recomputes the counts. Those steps call back into this method;
	 * the list is already set by then, so they do not reload it.
	 */
	public List<SyncTransaction> getActiveTransactions(String connector) {

		if (user == null) {
			transactions = null;
		}

		if (transactions == null && user != null) {
			synchronized (this) {
				if (transactions == null && user != null) {
					log.debug("Loading transactions for: " + user);
					transactions = new ArrayList<SyncTransaction>(persister.getAllSyncTransactions());
					if (transactions != null) {
						Collections.sort(transactions, TrByRevisionAndId.instance);
					}
					log.debug("Loaded: " + CollectionUtil.toStringLn(transactions));
					if (transactions != null) {
						cleanPendingTrsOfNonexistingConnectors();
						fillGaps();

						for (SyncTransaction tr : transactions) {
							if (normalizeEntities(tr)) {
								persister.update(tr);
							}
						}

						updateInOutStatus();
					}
				}
			}
		}
		
		List<SyncTransaction> result;
		synchronized (this) {
			// Runs on every call, but cleanupQueue does its work at most once per two minutes.
			cleanupQueue();
			// Callers may change the returned list freely, but its elements are the same objects
			// that the cache holds.
			if (connector == null || transactions == null || transactions.isEmpty()) {
				result = transactions == null ? null : new ArrayList<SyncTransaction>(transactions);
			} else {
				result = new ArrayList<SyncTransaction>(transactions.size());
				for (SyncTransaction tr : transactions) {
					// A transaction without a connector never matches a filter and is only logged.
					if (tr.getConnector() == null) {
						log.error("Transaction without connectionInfo: " + tr);
					} else if (connector.equals(tr.getConnector())) {
						result.add(tr);
					}
				}
			}
		}

		return result;
	}
	
	private long lastCheckedForClean = 0;
	
	/**
	 * Archives the leading run of CONFIRMED transactions up to, but not including, the last
	 * sync-connector entry in that run, which stays as the reference for the confirmed revision.
	 * For example, with C(sync), C(other), C(sync), SENT in the list, the last sync entry is at
	 * position 3, so the first two are archived, persisted and removed. The timestamp is updated
	 * before the lock check, so a pass skipped because of the merging lock waits the full
	 * interval.
	 */
	public void cleanupQueue() {
		long current = System.currentTimeMillis();
		if (lastCheckedForClean + resendTransactionTimeout > current) {
			return;
		}
		lastCheckedForClean = current;
		
		synchronized (this) {
			if (transactions == null || getMerging().isLocked()) {
				return;
			}
			int tally = 0;
			int lastSyncTally = 0;
			for (Iterator<SyncTransaction> trs = transactions.iterator(); trs.hasNext();) {
				SyncTransaction tr = trs.next();
				if (tr.getState() != SyncTransactionState.CONFIRMED) {
					break;
				}
				tally++;
				if (IConnector.IDENTIFIER_SYNC.equals(tr.getConnector())) {
					lastSyncTally = tally;
				}
			}
			// The decrement keeps the last confirmed sync entry; a value of 1 or less means
			// nothing is archived.
			if (--lastSyncTally <= 0) {
				return;
			}
			int cleanTally = 0;
			for (Iterator<SyncTransaction> trs = transactions.iterator(); trs.hasNext();) {
				SyncTransaction tr = trs.next();
				if (cleanTally >= lastSyncTally) {
					break;
				}
				if (tr.getState() != SyncTransactionState.CONFIRMED) {
					break;
				}
				tr.setArchived(true);
				log.debug("Archived: " + tr);
				persister.update(tr);
				trs.remove();
				
				cleanTally++;
			}
			log.info("Cleaned "+cleanTally+" confirmed transactions from the queue");
		}
	}

	public List<SyncTransaction> getActiveTransactions(String connector, SyncTransactionState... states) {
		return getActiveTransactions(connector, null, states);
	}

	public List<SyncTransaction> getActiveTransactions(String connector, SyncCommand[] commands, SyncTransactionState... states) {
		return getActiveTransactions(connector, -1, commands, states);
	}

	/**
	 * Keeps entries in any of the given states whose revision is at least startRevision; the
	 * default of -1 excludes revisions below -1. Finding no match returns null rather than an
	 * empty list, while an input that is already empty or null is returned as it is.
	 */
	public List<SyncTransaction> getActiveTransactions(String connector, long startRevision, SyncCommand[] commands, SyncTransactionState... states) {

		List<SyncTransaction> transactions = commands == null ? getActiveTransactions(connector) : getActiveTransactions(connector, commands);
		if (transactions != null && !transactions.isEmpty()) {
			List<SyncTransaction> result = null;
			for (SyncTransaction tr : transactions) {
				for (SyncTransactionState state : states) {
					if (tr.getState() == state && tr.getRevision() >= startRevision) {
						if (result == null) {
							result = new ArrayList<SyncTransaction>();
						}
						result.add(tr);
						break;
					}
				}
			}
			return result;
		}

		return transactions;
	}

	/**
	 * Keeps entries with any of the given commands, in the sorted order; like the state filter, it
	 * returns null when nothing matches.
	 */
	public List<SyncTransaction> getActiveTransactions(String connector, SyncCommand... commands) {

		List<SyncTransaction> transactions = getActiveTransactions(connector);
		if (transactions != null && !transactions.isEmpty()) {
			List<SyncTransaction> result = null;
			for (SyncTransaction tr : transactions) {
				for (SyncCommand command : commands) {
					if (tr.getCommand() == command) {
						if (result == null) {
							result = new ArrayList<SyncTransaction>();
						}
						result.add(tr);						
					}
				}
			}
			return result;
		}

		return transactions;
	}

	/**
	 * Removes CREATED, INCOMING and SENT transactions whose connector is not configured, keeping
	 * CONFIRMED ones. Removal is only from the cached list; nothing is deleted through the
	 * persister here. With no connectors configured or no list loaded it does nothing.
	 */
	private void cleanPendingTrsOfNonexistingConnectors() {
		synchronized (this) {
			if (connectors == null || connectors.isEmpty() || 
					transactions == null || transactions.isEmpty()) return;

			HashSet<String> validConnectorIds = new HashSet<String>();
			for (IConnector conn : connectors) {
				validConnectorIds.add(conn.getIdentifier());
			}

			HashSet<SyncTransactionState> invalidStates = new HashSet<SyncTransactionState>();
			invalidStates.add(SyncTransactionState.CREATED);
			invalidStates.add(SyncTransactionState.INCOMING);
			invalidStates.add(SyncTransactionState.SENT);

			for (Iterator<SyncTransaction> trs = transactions.iterator(); trs.hasNext();) {
				SyncTransaction tr = trs.next();
				if (!validConnectorIds.contains(tr.getConnector()) &&
						invalidStates.contains(tr.getState())) {
					trs.remove();
				}					
			}
		}
	}

	/**
	 * For neighbouring sync-connector SYNC and SHARE transactions whose revisions differ by more
	 * than one, each missing revision gets a clone of the earlier transaction as CREATED. For
	 * example, 4 followed by 7 adds 5 and 6. Each filler links back to the earlier client and
	 * takes the later one's previous client, or this device's id, as its own client. Any fill also
	 * marks a snapshot to be sent on the sync connector.
	 */
	private void fillGaps() {
		synchronized (this) {
			List<SyncTransaction> transactions = getActiveTransactions(IConnector.IDENTIFIER_SYNC, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE },
					SyncTransactionState.CREATED, SyncTransactionState.SENT, SyncTransactionState.CONFIRMED);

			boolean filled = false;
			for (int i = 0; transactions != null && i < transactions.size() - 1; i++) {
				SyncTransaction cur = transactions.get(i);
				SyncTransaction next = transactions.get(i + 1);
				if (next.getRevision() - cur.getRevision() > 1) {
					log.warn("Detected gap between: " + cur + " - " + next);
					String clientId = persister.getClient().getUuid();
					for (long k = cur.getRevision() + 1; k < next.getRevision(); k++) {
						SyncTransaction transaction = (SyncTransaction) cur.clone();
						transaction.setMinRevision(k);
						transaction.setRevision(k);
						transaction.setPrevious(cur.getClient());
						transaction.setClient(next.getPrevious() != null ? next.getPrevious() : clientId);
						transaction.setState(SyncTransactionState.CREATED);
						log.info("Filling gap with: " + transaction);
						getPersister().addTransaction(transaction, this.transactions);

						filled = true;
					}
				}
			}

			if (filled) {
				Collections.sort(this.transactions, TrByRevisionAndId.instance);
				updateOutgoingStatus();
				setSendSnapshot(IConnector.IDENTIFIER_SYNC, true);
			}
		}
	}

	/**
	 * Returns the INCOMING SYNC and SHARE transactions that extend the confirmed chain in order,
	 * or null when none do. With last confirmed 10 and incoming (min 11, rev 11), (min 12, rev
	 * 14), (min 16, rev 16), the first two are returned and the third waits for revision 15.
	 * Negative revisions are accepted only when nothing local is pending past the last confirmed
	 * revision, and they do not move the chain end.
	 */
	public List<SyncTransaction> getIncomingToMerge(String connector) {

		List<SyncTransaction> incoming = getActiveTransactions(connector, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE }, SyncTransactionState.INCOMING);
		if (incoming != null && !incoming.isEmpty()) {
			List<SyncTransaction> applicable = null;

			boolean somethingBroken = false;
			long lastSynced = getLastConfirmedRevision();
			SyncTransaction lastActive = getLastTransactionAlreadyInLocalDB();
			boolean acceptNonSync = lastActive != null && lastActive.getRevision() == lastSynced;
			long lastConsequentIncoming = lastSynced;

			for (SyncTransaction tr : incoming) {
				// A non-negative minimum revision at or below the chain end overlaps revisions
				// already taken, so the whole batch is treated as broken.
				if (tr.getMinRevision() >= 0 && tr.getMinRevision() <= lastConsequentIncoming) {
					somethingBroken = true;
					applicable = null;
					break;
				}
				if (tr.getMinRevision() == lastConsequentIncoming+1 ||
						acceptNonSync && tr.getRevision() < 0) {
					if (applicable == null) {
						applicable = new ArrayList<SyncTransaction>(incoming.size());
					}
					applicable.add(tr);
					if (tr.getRevision() >= 0) {
						lastConsequentIncoming = tr.getRevision();
					}
				}
			} 
			// In the broken case every INCOMING transaction of the connector is deleted and null
			// is returned. A failed deletion is only logged, since the entry may already be gone.
			if (somethingBroken) {
				applicable = null;
				synchronized (this) {					
					incoming = getActiveTransactions(connector, new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE }, SyncTransactionState.INCOMING);
					if (incoming != null) {
						for (SyncTransaction tr : incoming) {
							if (log.isDebugEnabled()) 
								log.debug("Killing suspicious incoming: "+tr);
							try {
								deleteTransaction(tr);
							} catch (Exception e) {
								log.debug(e,e); // already deleted
							}
						}
					}
				}
			}
			return applicable;
		}
		return incoming;
	}

	public List<SyncTransaction> getOutgoingTransactions(String connector) {
		return getOutgoingTransactions(connector, null);
	}

	/**
	 * Keeps every CREATED transaction and each SENT one whose sending is more than two minutes
	 * old, so it is resent. A transaction sent three minutes ago is kept, and one sent a minute
	 * ago is left out.
	 */
	public List<SyncTransaction> getOutgoingTransactions(String connector, SyncCommand command) {
		List<SyncTransaction> transactions =
				command == null ?
						getActiveTransactions(connector, SyncTransactionState.CREATED, SyncTransactionState.SENT) :
							getActiveTransactions(connector, new SyncCommand[] { command }, SyncTransactionState.CREATED, SyncTransactionState.SENT);
				if (transactions != null && !transactions.isEmpty()) {
					transactions = new ArrayList<SyncTransaction>(transactions);
					long currentTime = System.currentTimeMillis();
					for (Iterator<SyncTransaction> trs = transactions.iterator(); trs.hasNext();) {
						SyncTransaction tr = trs.next();
						if ((tr.getState() != SyncTransactionState.SENT || currentTime - tr.getSentTime() <= resendTransactionTimeout) &&
								tr.getState() != SyncTransactionState.CREATED) {
							trs.remove();
						}
					}
					return transactions;
				}

				return transactions;
	}

	/**
	 * The entry is removed from the persister first and then from the cached list, and listeners
	 * are told.
	 */
	public void deleteTransaction(SyncTransaction transaction) {
		synchronized (this) {
			persister.delete(transaction);
			transactions.remove(transaction);
			fireUpdated();
		}
	}

	/**
	 * Reads from the persister directly and does not go through the cached list.
	 */
	public List<SyncTransaction> findTransactions(long revision) {
		return persister.getSyncTransactions(revision);
	}

	public void updateTransaction(SyncTransaction transaction) {
		synchronized (this) {
			log.debug("Update: " + transaction);
			persister.update(transaction);
			fireUpdated();
		}
	}

	/**
	 * The collected entities are dropped without being queued.
	 */
	public void clearCurrentTransaction() {
		synchronized (this) {
			openTransaction = null;
		}
	}

	public SubscriptionStatus getSubscriptionStatus() {
		return subscriptionStatus;
	}

	/**
	 * Returns true when a new status request was queued or the pending one is older than the
	 * resend timeout; returns false without a persister or while a recent request is pending. The
	 * pending request gets the service's current revision on the object only; nothing here
	 * persists that change.
	 */
	public boolean addStatusRequest() {
		if (persister == null) {
			return false;
		}
		synchronized (this) {
			List<SyncTransaction> alreadyRequested =
					getActiveTransactions(IConnector.IDENTIFIER_SYNC, new SyncCommand[] { SyncCommand.STATUSREQUEST }, SyncTransactionState.CREATED, SyncTransactionState.SENT);
			if (alreadyRequested == null || alreadyRequested.isEmpty()) {
				log.debug("Adding status request");

				SyncTransaction transaction = new SyncTransaction();
				transaction.setCommand(SyncCommand.STATUSREQUEST);
				transaction.setRevision(ServiceLocator.findService(LorreNixService.class).getRevision());
				transaction.setConnector(IConnector.IDENTIFIER_SYNC);
				String clientId = persister.getClient().getUuid();
				transaction.setClient(clientId);
				transaction.setClientVersion(17);

				addInternalTransaction(transaction);
			} else {
				SyncTransaction req = alreadyRequested.iterator().next();
				req.setRevision(ServiceLocator.findService(LorreNixService.class).getRevision());
				if (System.currentTimeMillis() - req.getSentTime() < resendTransactionTimeout) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Stamps the caller's transaction as SYNC with the service's current revision as both its
	 * minimum and its revision, then queues it. The connector is left as the caller set it, and
	 * without a persister nothing happens.
	 */
	public void addTransactionWithInit(SyncTransaction transaction) {
		if (persister == null) {
			return;
		}
		log.debug("Adding transaction: " + transaction);

		transaction.setCommand(SyncCommand.SYNC);
		long revision = ServiceLocator.findService(LorreNixService.class).getRevision();
		transaction.setMinRevision(revision);
		transaction.setRevision(revision);
		String clientId = persister.getClient().getUuid();
		transaction.setClient(clientId);
		addInternalTransaction(transaction);
	}

	/**
	 * Asks the persister for this client's sync-connector SYNC and SHARE transactions that are
	 * CONFIRMED, CREATED or SENT, with bounds max(revision − 20, 2) and Long.MAX_VALUE. A
	 * persister revision of 30 gives 10, and 15 gives 2. It then scans from the end for the first
	 * one not yet undone that meets the condition below, and returns null if the client id cannot
	 * be read.
	 */
	private SyncTransaction getTransactionToUndo() {
		if (persister == null) {
			return null;
		}

		String clientId;
		try {
			clientId = persister.getClient().getUuid();
		} catch (Exception e) {
			return null;
		}
		List<SyncTransaction> trs = persister.getSyncTransactions(IConnector.IDENTIFIER_SYNC,
				new SyncCommand[] { SyncCommand.SYNC, SyncCommand.SHARE },
				new SyncTransactionState[] { SyncTransactionState.CONFIRMED, SyncTransactionState.CREATED, SyncTransactionState.SENT },
				// undo not possible if just subscribed
				clientId, Math.max(persister.getRevision() - 20, 2), Long.MAX_VALUE);
		for (int i = trs == null ? -1 : trs.size() - 1; i >= 0; i--) {
			SyncTransaction tr = trs.get(i);
			if (!tr.isUndone() && (tr.getMinRevision() > 1 || tr.getRevision() <= 1)) { // conditions for non-first subscribed device where first transaction wasn't confirmed yet
				return tr;
			}
		}
		return null;
	}

	public boolean isAnythingToUndo() {
		return anythingToUndo;
	}

	/**
	 * The candidate is looked up again rather than taken from the background check. It is marked
	 * undone and persisted only after persister.undo succeeds; an exception is logged and gives
	 * false.
	 */
	public boolean undoLastTransaction() {
		SyncTransaction tr = getTransactionToUndo();
		if (tr == null) return false;

		try {
			persister.undo(tr);
			tr.setUndone(true);
			updateTransaction(tr);
			return true;
		} catch (Exception e) {
			log.error(e, e);
		}
		return false;
	}

	/**
	 * Builds a transaction from the current state of every stored entity, using property names and
	 * id-converted values with no old state; entities whose state cannot be read are logged and
	 * skipped. The minimum revision 1 and the service's current revision make it cover the full
	 * range. Once the snapshot is queued, the snapshot flag of that connector is cleared.
	 */
	public void createSnapshot(String connector) {
		if (persister == null) {
			return;
		}
		log.debug("createSnapshot: " + connector);
		List<Identifiable> entities = persister.getAllEntities();
		long revision = ServiceLocator.findService(LorreNixService.class).getRevision();
		List<SyncEntity> syncEntities = new ArrayList<SyncEntity>(entities.size());
		for (Identifiable entity : entities) {
			try {
				Object[] state = Identifiable.Util.getState((Serializable) entity);
				String[] props = (String[]) state[0];
				Serializable[] newState = Identifiable.Util.idifyComplexTypes(((Object[]) state[1]));
				SyncEntity syncEntity = new SyncEntity(entity.getClass().getSimpleName(), entity.getId(), props, null, newState);

				syncEntities.add(syncEntity);
			} catch (Exception e) {
				log.warn(e, e);
			}
		}
		SyncTransaction transaction = new SyncTransaction();
		transaction.setConnector(connector);
		transaction.setEntities(syncEntities);
		transaction.setCommand(SyncCommand.SYNC);
		transaction.setMinRevision(1);
		transaction.setRevision(revision);
		String clientId = persister.getClient().getUuid();
		transaction.setClient(clientId);
		transaction.setClientVersion(17);

		SyncTransaction lastActive = getLastTransactionAlreadyInLocalDB();
		if (lastActive != null) {
			transaction.setPrevious(lastActive.getClient());
		}

		addInternalTransaction(transaction);
		setSendSnapshot(connector, false);
	}

}
