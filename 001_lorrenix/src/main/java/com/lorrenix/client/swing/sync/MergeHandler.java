/*
 * Periodically merges received transactions into the local database. A thread waits
 * refreshTimeout, then calls process and sleeps again until stopped. process holds the queue's
 * merging lock, which makes the queue handlers skip their passes. It disables hibernate tracking,
 * rolls back unconfirmed local SYNC/SHARE transactions newest first, and applies incoming ones
 * with non-negative revisions in order. In its finally block it unlocks, re-stores the rolled-back
 * local changes and negative-revision incoming transactions as new data, updates the queue status,
 * and asks the Swing thread to rebind orphan entities and refresh views.
 */
package com.lorrenix.client.swing.sync;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.SyncTransactionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MergeHandler implements Runnable {

    private static final Log log = LogFactory.getLog(MergeHandler.class);
    /**
     * Used for both the initial delay and the gap between passes. It is read at each sleep, so the
     * setter takes effect from the next sleep.
     */
    private long refreshTimeout = 10000;
    private Thread thread;
    private boolean running = false;
    private SyncLocalQueue localQueue;
    /**
     * Per instance: the dropped-data dialog is shown at most once, however many transactions are
     * dropped later.
     */
    private boolean transactionWasDropped = false;

    public MergeHandler(SyncLocalQueue localQueue) {
        super();

        this.localQueue = localQueue;

    }

    public void setRefreshTimeout(long refreshTimeout) {
        this.refreshTimeout = refreshTimeout;
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * No new thread is created while the previous one is still alive; a thread still sleeping
     * after stop goes on merging.
     */
    public void start() {
        running = true;
        if (!isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        // The loop ends only when it rechecks the flag after its current sleep. A process call
        // already underway completes first.
        running = false;
    }

    public void run() {
        // The thread sets the flag itself, so a stop issued before the thread begins running is
        // overridden.
        running = true;
        try {
            Thread.sleep(refreshTimeout);
        } catch (Exception ee) {
            // ignore
        }
        while (running) {
            try {
                // process catches most failures itself. Anything else is logged here, and the loop
                // continues after the sleep.
                process();
            } catch (Exception e) {
                log.error(e, e);
            } finally {
                try {
                    Thread.sleep(refreshTimeout);
                } catch (Exception ee) {
                    // ignore
                }
            }
        }
    }

    public void process() {
        log.debug("Merging: " + Thread.currentThread());
        boolean changedDb = false;
        List<SyncTransaction> outgoing = null;
        List<SyncTransaction> incoming = null;
        boolean mergedAnything = false;
        try {
            // The lock is released in finally. An early return or an exception therefore never
            // leaves the queue handlers blocked.
            localQueue.getMerging().lock();
            // Tracking stays off while the persister rolls back and imports. finally sets it back
            // to true.
            localQueue.getTrackHibernate().set(false);
            log.debug("Locked: " + Thread.currentThread());

            incoming = localQueue.getIncomingToMerge(null);
            // An empty incoming list still runs finally. The lock is released, tracking is
            // restored and the in/out status is updated, with nothing to restore and no UI
            // refresh.
            if (incoming == null || incoming.isEmpty()) {
                return;
            }

            // Only local SYNC/SHARE transactions in CREATED or SENT state, selected against this
            // last confirmed revision, are rolled back and later re-stored.
            long lastConfirmed = localQueue.getLastConfirmedRevision();
            // we will roll back our not yet confirmed transactins first
            // then we can apply incoming ones

            outgoing = localQueue.getActiveTransactions(
                    "SYNC",
                    lastConfirmed,
                    new SyncCommand[]{SyncCommand.SYNC, SyncCommand.SHARE},
                    new SyncTransactionState[]{SyncTransactionState.CREATED, SyncTransactionState.SENT});
            // incoming is never empty here, because of the return above. changedDb is therefore
            // true whenever a merge actually starts.
            if ((incoming != null && !incoming.isEmpty())
                    || (outgoing != null && !outgoing.isEmpty())) {
                changedDb = true;
            }
            log.debug("Merging incomings - db: " + localQueue.getPersister().getRevision()
                    + ", lastConfirmed: " + lastConfirmed
                    + ", in: " + incoming.size()
                    + ", out: " + (outgoing != null ? outgoing.size() : 0));
            // first eliminate all our changes that where not cofirmed
            if (outgoing != null && !outgoing.isEmpty()) {
                // A copy is taken because the loop trims the list. The copy is what finally
                // re-stores.
                outgoing = new ArrayList(outgoing);
                for (int i = outgoing.size() - 1; i >= 0; i--) {
                    SyncTransaction localToRollback = outgoing.get(i);
                    log.debug("Rollback: " + localToRollback);
                    long dbRevision = localQueue.getPersister().getRevision();
                    // Rollback must go newest first, matching the database revision each time.
                    // Example: outgoing revisions 41, 42, 43 with database revision 44 fail at
                    // once, and clearing entries 0..2 leaves nothing to restore.
                    if (dbRevision != localToRollback.getRevision()) {
                        // This entry and all older ones are dropped. Newer entries were already
                        // rolled back and deleted, so they stay and are re-stored in finally.
                        outgoing.subList(0, i + 1).clear();
                        throw new IllegalStateException("can't rollback local tr out of order: " + localToRollback + ", db revision: " + dbRevision);
                    }
                    try {
                        localQueue.getPersister().rollbackData(localToRollback);
                    } catch (Exception e) {
                        log.error("Failed to rollback: " + localToRollback, e);
                        System.err.flush();
                        System.out.flush();

                        //remove failed: 0 to i from outgoing
                        for (int k = i; k >= 0; k--) {
                            SyncTransaction removed = outgoing.remove(k);
                            log.debug("Removed from restoring: " + removed);
                        }
                        throw new IllegalStateException("failed to rollback all the local changes, so can't continue with merge");
                    }
                    // The stored record is deleted after its rollback. finally recreates it from
                    // the in-memory object with storeAsNew.
                    localQueue.deleteTransaction(localToRollback);
                }
            }

            for (SyncTransaction tr : incoming) {
                SyncCommand command = tr.getCommand();
                if (command == SyncCommand.SYNC || command == SyncCommand.SHARE) {
                    // Negative-revision transactions are left for the finally block, which stores
                    // them as new data after unlocking.
                    if (tr.getRevision() >= 0) {
                        log.debug("Saving: " + tr);
                        long dbRevision = localQueue.getPersister().getRevision();
                        // Example: database revision 50 and incoming revision 48. The transaction
                        // is marked CONFIRMED, and it is deleted if another transaction already
                        // carries revision 48.
                        if (dbRevision >= tr.getRevision()) {
                            log.info("eliminated incoming which is already merged: " + tr);
                            try {
                                tr.setState(SyncTransactionState.CONFIRMED);
                                localQueue.updateTransaction(tr);
                            } catch (Exception e) {
                                log.warn(e, e);
                            }
                            // if more than one transaction has this revision, delete this one
                            List<SyncTransaction> existingTrs = localQueue.findTransactions(tr.getRevision());
                            if (existingTrs.size() > 1) {
                                try {
                                    localQueue.deleteTransaction(tr);
                                } catch (Exception e) {
                                    log.warn(e, e);
                                }
                            }
                        } else if (dbRevision + 1 < tr.getMinRevision()) {
                            throw new IllegalStateException("can't commit incoming tr out of order: " + tr + ", current db revision: " + dbRevision);
                        } else {
                            // Import, then forward to the other connectors, then confirm.
                            // mergedAnything later changes the last argument passed to storeAsNew.
                            localQueue.getPersister().importData(tr);
                            localQueue.forwardToOtherConnectors(tr);
                            tr.setState(SyncTransactionState.CONFIRMED);
                            localQueue.updateTransaction(tr);
                            mergedAnything = true;
                        }
                    }
                } else {
                    // Any other command aborts the remaining merge through the catch below.
                    // Transactions already imported in this pass stay imported.
                    throw new UnsupportedOperationException("came unsupported yet transaction: " + tr);
                }
            }

        } catch (Exception e) {
            // After logging, the return still runs finally, so local changes are restored and the
            // UI is refreshed.
            logCrashedTr(null, e, "Failed to merge: ");
            return;
        } finally {
            try {
                // Each cleanup step has its own try, so a failure in one does not skip the unlock
                // or the restore.
                localQueue.getTrackHibernate().set(true);
            } catch (Exception e) {
                log.warn(e, e);
            }
            try {
                // Unlocking happens before restoring. Restores and negative-revision stores
                // therefore run while the queue handlers may resume.
                localQueue.getMerging().unlock();
            } catch (Exception e) {
                log.warn(e, e);
            }
            // finally we should restore our changes that were not YET confirmed
            if (outgoing != null && !outgoing.isEmpty()) {
                // restore the rolled back local transactions as new ones
                HashMap<String, Identifiable> objs = new HashMap();
                // One object map is shared by all restored transactions in this pass. The third
                // argument is true only when no incoming transaction was imported.
                for (SyncTransaction tr : outgoing) {
                    log.debug("Restoring: " + tr);
                    try {
                        localQueue.getPersister().storeAsNew(tr, objs, !mergedAnything);
                    } catch (Exception e) {
                        // A failed restore is logged, and the remaining transactions are still
                        // restored.
                        logCrashedTr(tr, e, "Failed to restore: ");
                    }
                }
            }
            //store incoming transactions with negative revision as new ones
            if (incoming != null && !incoming.isEmpty()) {
                // Each negative-revision transaction gets a fresh object map. One that fails to
                // store is marked DROPPED instead of CONFIRMED.
                for (SyncTransaction tr : incoming) {
                    SyncCommand command = tr.getCommand();
                    if (command == SyncCommand.SYNC || command == SyncCommand.SHARE) {
                        if (tr.getRevision() < 0) {
                            log.debug("Saving: " + tr);
                            try {
                                localQueue.getPersister().storeAsNew(tr, new HashMap<String, Identifiable>(), false);
                                tr.setState(SyncTransactionState.CONFIRMED);
                                localQueue.updateTransaction(tr);
                            } catch (Exception e) {
                                logCrashedTr(tr, e, "Failed to import, dropping: ");
                                // drop it as faulty
                                try {
                                    tr.setState(SyncTransactionState.DROPPED);
                                    localQueue.updateTransaction(tr);
                                    // The dialog is queued on the Swing thread, and the flag keeps
                                    // it to the first drop.
                                    if (!transactionWasDropped) {
                                        // show warning about unsynchronized data on frontend
                                        SwingUtilities.invokeLater(new Runnable() {

                                            public void run() {
                                                JOptionPane.showMessageDialog(LorreNix.getFrame(),
                                                        "One or more of the incoming transactions were dropped because of inconsistency. \nPlease, check the logs at ~/.lorrenix and contact the development team. \nSorry for the inconvenience!",
                                                        "Faulty Incoming Sync Data",
                                                        JOptionPane.ERROR_MESSAGE);
                                            }
                                        });
                                        transactionWasDropped = true;
                                    }

                                } catch (Exception e2) {
                                    log.error(e2, e2);
                                }
                            }
                        }
                    } else {
                        // Thrown from finally, this leaves process for run's catch and skips the
                        // status update and UI refresh below.
                        throw new UnsupportedOperationException("came unsupported yet transaction: " + tr);
                    }
                }
            }

            log.debug("Ended merge: " + Thread.currentThread());
            // Runs on every pass that reaches here, including the early return for an empty
            // incoming list.
            localQueue.updateInOutStatus();

            // The rebind and refresh are queued on the Swing event thread, never run on the merge
            // thread.
            if (changedDb) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        LorreNix.getUIService().rebindOrphanEntities();
                        LorreNix.getUIService().fireAllChanged();
                    }
                });
            }
        }
    }

    /**
     * tr is null when the whole merge failed. Output streams are flushed around the dump of active
     * transactions. Failures here are logged as fatal and swallowed, so the caller's cleanup
     * continues.
     */
    private void logCrashedTr(SyncTransaction tr, Exception e, String prefix) {
        try {
            log.error(prefix + (tr != null ? tr.toString(true) : ""), e);
            System.err.flush();
            System.out.flush();

            logPendingPartOfQueue();

            System.err.flush();
            System.out.flush();
        } catch (Exception ex) {
            log.fatal(ex);
        }
    }

    private void logPendingPartOfQueue() {
        // Every transaction returned by getActiveTransactions(null) is written at debug level.
        List<SyncTransaction> allTrs = localQueue.getActiveTransactions(null);
        for (SyncTransaction tr : allTrs) {
            log.debug("pending: " + tr.toString(true));
        }
    }
}
