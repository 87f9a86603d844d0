/*
 * Makes one receive pass over every connector of the local queue and returns the earliest time any
 * connector should be polled again, at most 30 s ahead. A ready connector is skipped and rechecked
 * in 5 s in three cases: an incoming transaction with negative revision still waits to be merged,
 * a quiet-only connector finds work pending, or another handler holds its interacting flag. A
 * received transaction is tagged with the connector identifier and added to the queue under the
 * queue's monitor. The interacting flag is claimed by compare-and-set, so this receive and the
 * outgoing handler's send never use one connector at the same time.
 */
package com.lorrenix.client.swing.sync;

import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.connector.IConnector;
import com.lorrenix.core.sync.message.SyncException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncomingQueueHandler extends AbstractQueueHandler {

    private static final Log log = LogFactory.getLog(IncomingQueueHandler.class);

    public IncomingQueueHandler(SyncLocalQueue localQueue) {
        super("IncomingQueue", localQueue);
    }
    

    /**
     *
     * @return timestamp of the earliest possible check of receive channels
     */
    @Override
    protected long processQueue() throws SyncException {
        // Upper bound of 30 s. Every branch below can only lower it through Math.min.
        long nextReceive = System.currentTimeMillis() + 30000;
        for (IConnector con : localQueue.getConnectors()) {
            long conReceiveTime = con.whenReadyToReceive();
            // The connector names a future ready time, so the handler waits for it rather than
            // receiving now.
            if (System.currentTimeMillis() < conReceiveTime) {
                nextReceive = Math.min(conReceiveTime, nextReceive);
            } else {
                String identifier = con.getIdentifier();
                List<SyncTransaction> alreadyIncoming = localQueue.getIncomingToMerge(identifier);
                // don't receive another transaction while one with negative revision waits to be merged
                if (alreadyIncoming != null && !alreadyIncoming.isEmpty() 
                        && alreadyIncoming.iterator().next().getRevision() < 0) {
                    nextReceive = Math.min(System.currentTimeMillis() + 5000, nextReceive);
                } else {
                    // a connector set to "send only when quiet" receives only when nothing is pending with the main server
                    if (con.isSendOnlyWhenQuiet()) {
                        boolean quiet = isNothingToSyncWithMainServer(localQueue.getSubscriptionStatus());
                        if (!quiet) {
                            nextReceive = Math.min(System.currentTimeMillis() + 5000, nextReceive);
                            continue;
                        } else {
                            List<SyncTransaction> outgoingSameCon = localQueue.getOutgoingTransactions(identifier);
                            if (outgoingSameCon != null && !outgoingSameCon.isEmpty()) {
                                nextReceive = Math.min(System.currentTimeMillis() + 5000, nextReceive);
                                continue;
                            }
                        }
                    }
                    AtomicBoolean interacting = con.getInteracting();
                    // A null flag means the connector needs no exclusion. Otherwise
                    // compareAndSet(false, true) claims it atomically and fails if the outgoing
                    // handler already holds it.
                    if (interacting == null || interacting.compareAndSet(false, true)) {
                        try {
                            long start = System.currentTimeMillis();
                            SyncTransaction tr = con.receive();
                            // A SYNC transaction with no entities is discarded. Other commands are
                            // queued even when empty.
                            if (tr != null && (tr.getCommand() != SyncCommand.SYNC || !tr.getEntities().isEmpty())) {
                                // This is the same monitor the outgoing handler holds while
                                // updating sent transactions.
                                synchronized (localQueue) {
                                    tr.setConnector(identifier);
                                    if (log.isDebugEnabled()) {
                                        log.debug("Adding incoming: " + tr);
                                    }
                                    localQueue.addIncomingTransaction(tr);
                                }
                            }
                            // nothing received and the receive took over 100 ms: create a snapshot
                            // if nothing is pending with the main server
                            if (tr == null && localQueue.getSendSnapshot(con.getIdentifier())) {
                                if (System.currentTimeMillis() - start > 100L) {
                                    if (isNothingToSyncWithMainServer(localQueue.getSubscriptionStatus())) {
                                        localQueue.createSnapshot(con.getIdentifier());
                                    }
                                }
                            }
                            // Next poll is the connector's own ready time, but never sooner than
                            // 100 ms. Example: a ready time already past gives now + 100.
                            nextReceive = Math.min(Math.max(con.whenReadyToReceive(), System.currentTimeMillis() + 100L), nextReceive);
                        } finally {
                            // The flag is released even when receive throws; that exception then
                            // reaches run's backoff. A failed reset means the flag was already
                            // cleared elsewhere, and it is only logged.
                            if (interacting != null) {
                                if (!interacting.compareAndSet(true, false)) {
                                    log.warn("wtf? Incoming tried to unset interacting, but somebody was faster!");
                                }
                            }
                        }
                    } else {
                        // somebody is using this connector already (like outgoing sending messages)
                        nextReceive = Math.min(System.currentTimeMillis() + 5000, nextReceive);
                    }
                }
            }
        }
        // A returned time already passed is raised by run to now + 100 ms.
        return nextReceive;
    }
}
