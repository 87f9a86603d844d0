package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.sync.SyncLocalQueue;

import java.io.Serializable;

import org.hibernate.engine.CollectionEntry;
import org.hibernate.event.PreCollectionRemoveEvent;
import org.hibernate.event.PreCollectionRemoveEventListener;
import org.hibernate.util.StringHelper;

/**
 * Queues a removed collection of an Identifiable owner as an update of that one property from the
 * stored snapshot to null.
 */
public class SyncCollectionRemoveListener extends AbstractSyncListener implements PreCollectionRemoveEventListener {

  private static final long serialVersionUID = 1L;

  public SyncCollectionRemoveListener(SyncLocalQueue queue) {
    super(queue);
  }

  /**
   * Hibernate gives no collection when it removes the rows of a null collection property while
   * reattaching an owner; without the collection its role is unknown, so nothing is queued.
   */
  public void onPreRemoveCollection(PreCollectionRemoveEvent event) {
    Serializable ownerId = event.getAffectedOwnerIdOrNull();
    if ( !(event.getAffectedOwnerOrNull() instanceof Identifiable) || ownerId == null
        || event.getCollection() == null )
      return;
    if ( !lockMerging() )
      return;

    String type = StringHelper.unqualify(event.getAffectedOwnerEntityName());
    CollectionEntry entry = getCollectionEntry(event);
    String property = StringHelper.unqualify(entry.getRole());
    Object oldValue = unwrapSnapshot(entry.getSnapshot());
    queue.addEntity(new SyncEntity(type, ownerId.toString(), new String[] { property },
        Identifiable.Util.idifyComplexTypes(new Object[] { oldValue }),
        new Serializable[] { null }));
  }
}
