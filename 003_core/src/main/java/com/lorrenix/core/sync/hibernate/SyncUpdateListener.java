package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.sync.SyncLocalQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.util.StringHelper;

/**
 * Queues an update of an Identifiable entity carrying only the properties whose value changed.
 * Collection contents are left to the collection listeners.
 */
public class SyncUpdateListener extends AbstractSyncListener implements PostUpdateEventListener {

  private static final long serialVersionUID = 1L;

  public SyncUpdateListener(SyncLocalQueue queue) {
    super(queue);
  }

  /**
   * Hibernate's dirty properties are compared once more after idifying, so values that only
   * differ in their Java type (e.g. Timestamp against Date) are not sent. When Hibernate gives no
   * dirty list every property is compared, and without a loaded state the old values count as
   * null, so the entity still carries an old state and is never taken for a creation.
   */
  public void onPostUpdate(PostUpdateEvent event) {
    if ( !(event.getEntity() instanceof Identifiable) )
      return;

    String[] names = event.getPersister().getPropertyNames();
    Serializable[] newState = Identifiable.Util.idifyComplexTypes(event.getState());
    Serializable[] oldState = event.getOldState() == null ? new Serializable[newState.length]
        : Identifiable.Util.idifyComplexTypes(event.getOldState());

    int[] dirty = event.getDirtyProperties();
    if ( dirty == null ) {
      dirty = new int[names.length];
      for ( int i = 0; i < dirty.length; i++ )
        dirty[i] = i;
    }

    List<String> props = new ArrayList<String>(dirty.length);
    List<Serializable> olds = new ArrayList<Serializable>(dirty.length);
    List<Serializable> news = new ArrayList<Serializable>(dirty.length);
    for ( int i : dirty ) {
      if ( !Identifiable.Util.isSame(oldState[i], newState[i]) ) {
        props.add(names[i]);
        olds.add(oldState[i]);
        news.add(newState[i]);
      }
    }
    if ( props.isEmpty() )
      return;
    if ( !lockMerging() )
      return;

    String type = StringHelper.unqualify(event.getPersister().getEntityName());
    queue.addEntity(new SyncEntity(type, event.getId().toString(),
        props.toArray(new String[props.size()]),
        olds.toArray(new Serializable[olds.size()]),
        news.toArray(new Serializable[news.size()])));
  }
}
