package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.sync.SyncLocalQueue;

import java.io.Serializable;

import org.hibernate.event.PostCollectionRecreateEvent;
import org.hibernate.event.PostCollectionRecreateEventListener;
import org.hibernate.util.StringHelper;

/**
 * Queues a newly written collection of an Identifiable owner as an update of that one property
 * from null to the current elements.
 */
public class SyncCollectionRecreateListener extends AbstractSyncListener implements PostCollectionRecreateEventListener {

  private static final long serialVersionUID = 1L;

  public SyncCollectionRecreateListener(SyncLocalQueue queue) {
    super(queue);
  }

  public void onPostRecreateCollection(PostCollectionRecreateEvent event) {
    Serializable ownerId = event.getAffectedOwnerIdOrNull();
    if ( !(event.getAffectedOwnerOrNull() instanceof Identifiable) || ownerId == null )
      return;
    if ( !lockMerging() )
      return;

    String type = StringHelper.unqualify(event.getAffectedOwnerEntityName());
    // A new collection gets its role only after the flush, so it is read from the persister that
    // is writing it.
    String property = StringHelper.unqualify(getCollectionEntry(event).getCurrentPersister().getRole());
    // The persistent collection is itself a List, Set or Map, so it unwraps like a snapshot.
    Object newValue = unwrapSnapshot((Serializable) event.getCollection());
    queue.addEntity(new SyncEntity(type, ownerId.toString(), new String[] { property },
        new Serializable[] { null },
        Identifiable.Util.idifyComplexTypes(new Object[] { newValue })));
  }
}
