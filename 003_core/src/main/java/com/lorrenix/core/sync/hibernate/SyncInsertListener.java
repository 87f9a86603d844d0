/*
 * A Hibernate post-insert listener that queues each new Identifiable entity on the shared
 * SyncLocalQueue. It first takes the merge lock through lockMerging, and an insert is queued only
 * when that call succeeds. Entities that are not Identifiable pass through without being queued.
 */
package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.sync.SyncLocalQueue;

import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.util.StringHelper;

/**
 * Queues every inserted Identifiable entity as a creation: all mapped properties with no old
 * state.
 */
public class SyncInsertListener extends AbstractSyncListener implements PostInsertEventListener {

  private static final long serialVersionUID = 1L;

  public SyncInsertListener(SyncLocalQueue queue) {
    super(queue);
  }

  public void onPostInsert(PostInsertEvent event) {
    if ( !(event.getEntity() instanceof Identifiable) )
      return;
    // When the lock is refused, the insert is not queued. A lock that was taken is given back by
    // SyncCommitListener once the transaction completes.
    if ( !lockMerging() )
      return;

    String type = StringHelper.unqualify(event.getPersister().getEntityName());
    // The entity name is cut to its simple name. idifyComplexTypes turns the inserted state into
    // Serializable values that line up, index by index, with getPropertyNames.
    queue.addEntity(new SyncEntity(type, event.getId().toString(),
        event.getPersister().getPropertyNames(), null,
        Identifiable.Util.idifyComplexTypes(event.getState())));
  }
}
