package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.sync.SyncLocalQueue;

import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;

/**
 * Ends the queue's open transaction together with the Hibernate transaction and gives back the
 * merge lock that the listeners took for it.
 */
public class SyncCommitListener extends EmptyInterceptor {

  private static final long serialVersionUID = 1L;

  private SyncLocalQueue queue;

  public SyncCommitListener(SyncLocalQueue queue) {
    this.queue = queue;
  }

  /**
   * A committed transaction is queued; any other outcome, including a failed commit, drops the
   * collected entities, since their changes never reached the database. The lock is released
   * only after that, so a merge cannot start before the transaction is in the queue.
   */
  @Override
  public void afterTransactionCompletion(Transaction tx) {
    ReentrantLock merging = queue.getMerging();
    try {
      if ( tx.wasCommitted() )
        queue.closeTransaction();
      else
        queue.clearCurrentTransaction();
    } finally {
      if ( merging.isHeldByCurrentThread() )
        merging.unlock();
    }
  }
}
