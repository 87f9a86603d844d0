package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.sync.SyncLocalQueue;

import java.io.Serializable;

import org.hibernate.engine.CollectionEntry;
import org.hibernate.event.PreCollectionUpdateEvent;
import org.hibernate.event.PreCollectionUpdateEventListener;
import org.hibernate.util.StringHelper;

/**
 * Queues a changed collection of an Identifiable owner as an update of that one property: the
 * stored snapshot as old value and the current elements as new value.
 */
public class SyncCollectionUpdateListener extends AbstractSyncListener implements PreCollectionUpdateEventListener {

  private static final long serialVersionUID = 1L;

  public SyncCollectionUpdateListener(SyncLocalQueue queue) {
    super(queue);
  }

  public void onPreUpdateCollection(PreCollectionUpdateEvent event) {
    Serializable ownerId = event.getAffectedOwnerIdOrNull();
    if ( !(event.getAffectedOwnerOrNull() instanceof Identifiable) || ownerId == null )
      return;
    if ( !lockMerging() )
      return;

    String type = StringHelper.unqualify(event.getAffectedOwnerEntityName());
    CollectionEntry entry = getCollectionEntry(event);
    String property = StringHelper.unqualify(entry.getRole());
    Object oldValue = unwrapSnapshot(entry.getSnapshot());
    // The persistent collection is itself a List, Set or Map, so it unwraps like a snapshot.
    Object newValue = unwrapSnapshot((Serializable) event.getCollection());
    queue.addEntity(new SyncEntity(type, ownerId.toString(), new String[] { property },
        Identifiable.Util.idifyComplexTypes(new Object[] { oldValue }),
        Identifiable.Util.idifyComplexTypes(new Object[] { newValue })));
  }
}
