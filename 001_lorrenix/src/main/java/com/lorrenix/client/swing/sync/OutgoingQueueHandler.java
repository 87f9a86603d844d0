/*
 * Makes one send pass over the queue's connectors and returns the earliest time another pass is
 * wanted, at most 30 s ahead. It returns early when the sync subscription is inactive,
 * disconnecting senders and retrying in 10 s, or when nothing is outgoing, retrying in 1 s. For
 * each ready connector it claims the shared interacting flag and sends up to batchSize pending
 * transactions. After a successful send it marks them SENT or CONFIRMED under the queue's monitor,
 * and it refreshes the in/out status only if any state changed.
 */
package com.lorrenix.client.swing.sync;

import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.SyncTransactionState;
import com.lorrenix.core.sync.connector.IConnector;
import com.lorrenix.core.sync.message.SyncException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OutgoingQueueHandler  extends AbstractQueueHandler {

	private static final Log log = LogFactory.getLog(OutgoingQueueHandler.class);

	public OutgoingQueueHandler(SyncLocalQueue localQueue) {
		super("OutgoingQueue", localQueue);
	}
	
	/**
	 * 
	 * @return timestamp of the earliest possible check of transmit channels
	 */
	protected long processQueue() throws SyncException {
		
        SubscriptionStatus status = localQueue.getSubscriptionStatus();
        // no active sync subscription
        if (!status.isSyncActive()) {
            disconnectSender();
            // we're not allowed to send to main server
            return System.currentTimeMillis() + 10000;
        } else if (status.getOutgoingCount() <= 0) {
            // there is nothing to send to main server
            return System.currentTimeMillis() + 1000;
        }
        
        // While any incoming transaction is pending, only STATUSREQUEST transactions are fetched.
        // Other local changes wait until the incoming ones are merged.
        boolean onlyPingAllowed = status.getIncomingCount() > 0;
        
        boolean anythingChanged = false;
        
        long nextSend = System.currentTimeMillis() + 30000;
		for (IConnector con: localQueue.getConnectors()) {
			long conSendTime = con.whenReadyToSend();
			if (System.currentTimeMillis() < conSendTime) {
				nextSend = Math.min(conSendTime, nextSend);
			} else {
                    // a connector set to "send only when quiet" sends only when nothing is pending with the main server
				if (con.isSendOnlyWhenQuiet()) {
                    boolean quiet = isNothingToSyncWithMainServer(status);
					if (!quiet) {
						nextSend = Math.min(System.currentTimeMillis() + 5000, nextSend);
						continue;
					}
				}
                    List<SyncTransaction> transactions = localQueue.getOutgoingTransactions(con.getIdentifier(),
                            (onlyPingAllowed ? SyncCommand.STATUSREQUEST : null));
				// Nothing to send on this connector; it is rechecked in 5 s.
				if (transactions == null || transactions.isEmpty()) {
					nextSend = Math.min(System.currentTimeMillis() + 5000, nextSend);
				} else {
					AtomicBoolean interacting = con.getInteracting();
                        if (interacting == null || interacting.compareAndSet(false, true)) {
						try {
							int batchSize = con.getBatchSize();
							// Zero or a negative value means no limit. Example: 25 pending with
							// batch size 10 sends the first 10, and the rest go on a later pass no
							// sooner than 100 ms.
							if (batchSize > 0) {
								transactions = transactions.subList(0, Math.min(transactions.size(), batchSize));
							}
							log.info("Preparing messages to send to " + con.getIdentifier() + ", found: " + transactions.size());
							// When send returns false, states are left unchanged and the same
							// transactions are offered again on the next pass.
							boolean ok = con.send(transactions);
							if (ok) {
								synchronized (localQueue) {
									for (SyncTransaction tr : transactions) {
											// A connector that delivers confirmation as a new
											// message keeps the transaction SENT until that
											// message arrives. Any other connector confirms it
											// immediately.
											tr.setState(con.isNewMessageComesToConfirm() ? 
														SyncTransactionState.SENT : SyncTransactionState.CONFIRMED);
										tr.setSentTime(System.currentTimeMillis());
										localQueue.updateTransaction(tr);
										anythingChanged = true;
									}
								}
							}
							// Same clamp as receiving: the connector's ready time, but no sooner
							// than 100 ms from now.
							nextSend = Math.min(Math.max(con.whenReadyToSend(), System.currentTimeMillis() + 100L), nextSend);
						} finally {
							// The flag is released even if send throws, which lets the incoming
							// handler use the connector again.
							if (interacting != null) {
                                    if (!interacting.compareAndSet(true, false)) {
                                        log.warn("wtf? Outgoing tried to unset interacting, but somebody was faster!");
                                    }
                                }
                            }
                        }
                        // somebody is using this connector already (like incoming receiving messages)
                        else {
							nextSend = Math.min(System.currentTimeMillis() + 5000, nextSend);
						}
					}
				}
		}
        
        if (anythingChanged)
            localQueue.updateInOutStatus();
		
		return nextSend;
	}
}
