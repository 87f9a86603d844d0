package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.sync.SyncLocalQueue;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.util.StringHelper;

/**
 * Queues every deleted Identifiable entity as a deletion: the state it had before the delete as
 * old state and no new state, so a rollback can recreate it.
 */
public class SyncDeleteListener extends AbstractSyncListener implements PostDeleteEventListener {

  private static final long serialVersionUID = 1L;

  public SyncDeleteListener(SyncLocalQueue queue) {
    super(queue);
  }

  public void onPostDelete(PostDeleteEvent event) {
    if ( !(event.getEntity() instanceof Identifiable) )
      return;
    if ( !lockMerging() )
      return;

    String type = StringHelper.unqualify(event.getPersister().getEntityName());
    queue.addEntity(new SyncEntity(type, event.getId().toString(),
        event.getPersister().getPropertyNames(),
        Identifiable.Util.idifyComplexTypes(event.getDeletedState()), null));
  }
}
