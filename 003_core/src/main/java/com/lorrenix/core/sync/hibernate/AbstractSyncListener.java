/*
 * Base for Hibernate collection-event listeners that work against a SyncLocalQueue. It provides
 * merge-lock acquisition, snapshot unwrapping and lookup of a collection's persistence-context
 * entry.
 */
package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.sync.SyncLocalQueue;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.engine.CollectionEntry;
import org.hibernate.event.AbstractCollectionEvent;

public class AbstractSyncListener {

  protected static final boolean DEBUG_LISTENERS = false;

  protected SyncLocalQueue queue;

  public AbstractSyncListener(SyncLocalQueue queue) {
    this.queue = queue;
  }

  /**
   * If the merging lock is already held, returns true only while Hibernate tracking is on, without
   * locking again; otherwise it takes the lock and returns true.
   */
  protected boolean lockMerging() {
    if (queue.getMerging().isLocked()) {
      if (!queue.getTrackHibernate().get())
        return false;
    } else
      queue.getMerging().lock();

    return true;
  }
  
  /**
   * Lists and sets are returned as they are, a map yields only its values, null gives null, and
   * any other snapshot type throws.
   */
  protected static Collection unwrapSnapshot(Serializable snapshot) {
    if (snapshot == null)
      return null;
    
    Collection col;
    if ((snapshot instanceof List) || (snapshot instanceof Set))
      col = (Collection) snapshot;
    else if (snapshot instanceof Map)
      col = ((Map) snapshot).values();
    else
      throw new UnsupportedOperationException("Strange snapshot: "+snapshot);
    return col;
  }

  protected static CollectionEntry getCollectionEntry(AbstractCollectionEvent event) {
    return event.getSession().getPersistenceContext()
      .getCollectionEntry(event.getCollection());
  }
}
