/*
 * Applies sync transactions to the local database through Hibernate and forwards transaction
 * queries, saves and revision handling to LorreNixService. importData, rollbackData, undo and
 * storeAsNew each begin a Hibernate transaction, walk the transaction's SyncEntity list and
 * commit; on error they roll back and rethrow. Each entity names a class in Identifiable's
 * package, an id, property names, and old and new state arrays. State is written through
 * reflectively found setters, and references are resolved through a per-call cache keyed by simple
 * class name plus id. Deletion first detaches or removes dependent rows.
 */
package com.lorrenix.core.sync.hibernate;

import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskConnection;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.SyncPersister;
import com.lorrenix.core.sync.SyncTransactionState;
import com.lorrenix.core.util.DateUtil;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ObjectDeletedException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;

public class HibernatePersister implements SyncPersister {

  private static final Log log = LogFactory.getLog(HibernatePersister.class);

  private LorreNixService tgtService;
  private SyncLocalQueue queue;
  
  /**
   * Static cache from class name to a map of lowercased setter suffix to Method, shared by all
   * instances and filled lazily by getMethods.
   */
  private static HashMap<String, HashMap<String, Method>> methods = new HashMap<String, HashMap<String, Method>>();

  public HibernatePersister() {
    // Default lookup; setTGTService can replace it afterwards.
    this.tgtService = ServiceLocator.findService(LorreNixService.class);
  }
  
  public void setTGTService(LorreNixService tgtService) {
    this.tgtService = tgtService;
  }
  
  public void setQueue(SyncLocalQueue queue) {
    this.queue = queue;
  }

  public List<SyncTransaction> getAllSyncTransactions() {
    return tgtService.getAllSyncTransactions();
  }

  public List<SyncTransaction> getSyncTransactions(long revision) {
    return tgtService.getSyncTransactions(revision);
  }

  public List<SyncTransaction> getSyncTransactions(String connectorId,
      SyncCommand[] commands,
      SyncTransactionState[] states,
      String client,
      long revisionMin,
      long revisionMax) {
    return tgtService.getSyncTransactions(connectorId, commands, states, client, revisionMin, revisionMax);
  }

  public void delete(SyncTransaction tr) {
    tgtService.delete(tr);
  }

  public void update(SyncTransaction tr) {
    // Same service call as addTransaction, but with no cache list.
    tgtService.save(tr, null);
  }

  public void addTransaction(SyncTransaction tr, List<SyncTransaction> cache) {
    tgtService.save(tr, cache);
  }

  public Client getClient() {
    return tgtService.getClient();
  }

  public long getRevision() {
    return tgtService.getRevision();
  }

  public void setRevision(long num) {
    tgtService.setRevision(num);
  }

  /**
   * Runs on the non-sync session and applies entities in list order. The revision is set inside
   * the same Hibernate transaction, so data and revision commit or roll back together. A failed
   * rollback is only logged, and the original exception is rethrown.
   */
  public void importData(SyncTransaction tr) throws Exception {
    Session s = tgtService.getNonSyncSession();
    Transaction t = s.beginTransaction();
    try {
      // One cache for the whole transaction, so later entities reuse objects created or deleted by
      // earlier ones.
      HashMap<String,Identifiable> objs = new HashMap<String,Identifiable>();
      for ( SyncEntity ent : tr.getEntities() ) {
        log.debug("Importing: "+ent);
        importData(s, ent, objs, false);
      }
      // The revision is written before the flush and commit, within the same session.
      tgtService.setRevision(s, tr.getRevision());
      s.flush();
      t.commit();
    } catch ( Exception e1 ) {
      try {
        t.rollback();
      } catch ( Exception e2 ) {
        log.error(e2, e2);
      }
      throw e1;
    }
  }

  private void importData(Session s, SyncEntity entity, HashMap<String,Identifiable> objs, boolean forceCreation) throws Exception {
    String type = entity.getEntityType();
    // The entity type is a simple class name resolved in Identifiable's package; type "Task" loads
    // that package's Task class.
    String className = Identifiable.class.getPackage().getName() + "." + type;
    Class<?> clazz = Identifiable.class.getClassLoader()
      .loadClass(className);
    String id = entity.getEntityId();
    // A null new state means the entity was deleted.
    if ( entity.getNewState() == null ) {
      deleteIdent(s, entity, clazz, id, objs);
    } else {
      // With forceCreation and no old state, a null id is passed, so a fresh id-less instance is
      // made. Otherwise the object is looked up by id, and a non-null old state marks it as
      // expected to exist.
      Identifiable obj = getIdentifiable(s, clazz, entity.getOldState()==null&&forceCreation?null:id, objs, entity.getOldState()!=null);
      log.debug("Got for save: "+entity+" = "+obj);
      // Properties are written before the save, so references resolved here may already be created
      // and cached.
      copyState(s, entity.getProperties(), entity.getNewState(), obj, objs);
      log.debug("Got for save2: "+obj);
      // An object with an id was found or created under that id; it is written by copy and cached
      // under the same key that getIdentifiable uses.
      if ( obj.getId() != null ) {
        s.saveOrUpdateCopy(obj, obj.getId());
        s.flush();
        objs.put(clazz.getSimpleName() + obj.getId(), obj);
      } else {
        // Only id-less objects for new entities are merged and saved, letting Hibernate assign the
        // id. The result is cached under the incoming entity id, so later references still
        // resolve. A forced Task "a1" is stored under "Taska1".
        if ( entity.getOldState() == null ) {
          Identifiable managed = (Identifiable) s.merge(obj);
          s.save(managed);
          s.flush();
          assert managed.getId() != null : "Managed: "+managed;
          objs.put(clazz.getSimpleName() + id, managed);
        } else {
          // Reached when the cache holds an object whose id deleteIdent cleared earlier in this
          // batch; the change is skipped.
          log.warn("Trying to change already deleted item?: "+entity);
        }
      }
    }
  }

  /**
   * props and state are parallel arrays, matched to setters by lowercased name, so "DueDate" and
   * "duedate" reach the same setter. A failing setter is logged and the remaining properties are
   * still applied.
   */
  private void copyState(Session s, String[] props, Object[] state, Identifiable item, HashMap<String,Identifiable> objs) throws Exception {
    HashMap<String, Method> setters = getMethods(item.getClass());
    for ( int i=0; i < props.length; i++ ) {
      Method method = setters.get(props[i].toLowerCase());
      Object param = state[i];
      if ( method == null ) {
        log.warn( "skipping setting non-existing property: "+item.getClass().getSimpleName()+" - "+props[i] );
      } else {
        try {
          callMethod(s, item, method, param, objs);
        } catch ( Exception e ) {
          log.error("failed to set: " + props[i], e);
        }
      }
    }
  }

  private Identifiable getIdentifiable(Session s, Class<?> clazz, String id, HashMap<String, Identifiable> objs, boolean mustExistBefore) throws Exception {
    return getIdentifiable(s, clazz, id, objs, mustExistBefore, false);
  }

  /**
   * Lookup order is cache, then session.get, then a new instance carrying the given id. An object
   * expected to exist but missing is logged; with dontCreateIfDoesntExist it returns null.
   * Otherwise it is created, and when expected to exist it is written and flushed at once. A null
   * id always gives a new, uncached instance.
   */
  private Identifiable getIdentifiable(Session s, Class<?> clazz, String id, HashMap<String, Identifiable> objs, boolean mustExistBefore, boolean dontCreateIfDoesntExist) throws Exception {
    // The key is the simple name plus id: "Task" and "42" give "Task42".
    String cacheKey = clazz.getSimpleName() + id;
    Identifiable obj = objs.get(cacheKey);
    if ( obj != null )
      return obj;
    if ( id != null ) {
      obj = (Identifiable) s.get(clazz, id);
      if ( obj != null )
        objs.put(cacheKey, obj);
      else {
        if ( mustExistBefore ) {
          log.warn("wtf? Tried to create obj which was expected to already exist: "+clazz.getSimpleName()+":"+id);
          if ( dontCreateIfDoesntExist )
          return null;
          
        }
        // newInstance needs an accessible no-argument constructor on the entity class.
        obj = (Identifiable) clazz.newInstance();
        obj.setId(id);
        if ( mustExistBefore ) {
          s.saveOrUpdateCopy(obj, obj.getId());
          s.flush();
        }
        objs.put(cacheKey, obj);
      }
    } else {
      obj = (Identifiable) clazz.newInstance();
    }
    return obj;
  }

  @SuppressWarnings("unchecked")
  private final Identifiable callMethod( Session s, Identifiable item, Method method,
      Object value, HashMap<String, Identifiable> objs )
      throws Exception {
    // Setters are invoked with one argument, so only the first parameter matters. Its generic type
    // gives the element class for Set and List.
    Type parameterType = method.getGenericParameterTypes()[0];
    Class<?> parameter = method.getParameterTypes()[0];


    // Reference properties arrive as ids, which are resolved to objects expected to exist already.
    if ( Identifiable.class.isAssignableFrom(parameter) ) {
      if ( value == null ) {
        method.invoke(item, (Identifiable) value);
      } else {
        String id = value.toString();
        // A reference whose id was cleared by a delete earlier in this batch comes back id-less
        // and is not stored.
        Identifiable ref = getIdentifiable(s, parameter, id, objs, true);
        if ( ref == null || ref.getId() == null ) {
          log.warn("Tried to store new reference to already deleted object: "+item+" -> "+(parameter.getSimpleName()+"#"+id));  
        } else {

          // Setting a Task as another Task's parent clears the parent's simple flag.
          if ( item instanceof Task && ref instanceof Task && ((Task) ref).isSimple() && "setParent".equalsIgnoreCase(method.getName()) ) {
            ((Task) ref).setSimple(false);
          }
          method.invoke(item, ref);
        }
        
      }
    } else if ( Set.class.isAssignableFrom(parameter) ) {
      if ( value == null ) {
        method.invoke(item, (Object) null);
      } else {
        HashSet<Identifiable> refs = new HashSet<Identifiable>();
        // The element class comes from the setter's declared generic type; Set<TaskContext> gives
        // TaskContext, so the parameter must be parameterized.
        Class<?> content = (Class<?>) ((ParameterizedType) parameterType).getActualTypeArguments()[0];
        // Ids may come as an array or a collection; null elements are kept as null entries.
        Collection<Object> ids = value instanceof Object[] ? Arrays.asList((Object[])value) : (Collection<Object>)value;
        for ( Object id : ids ) {
          if ( id == null )
            refs.add(null);
          else {
            Identifiable ref = getIdentifiable(s, content, id.toString(), objs, true);
            if ( ref == null || ref.getId() == null ) {
              log.warn("Tried to store new reference to already deleted object: "+item+" -> "+(content.getSimpleName()+"#"+id));
              // One unresolved id abandons the whole property: the setter is not called and the
              // item keeps its previous collection.
              return item;
            } else
              refs.add(ref);
          }
        }
        method.invoke(item, refs);
      }
    } else if ( List.class.isAssignableFrom(parameter) ) {
      if ( value == null ) {
        method.invoke(item, (Object) null);
      } else {
        ArrayList<Identifiable> refs = new ArrayList<Identifiable>();
        Class<?> content = (Class<?>) ((ParameterizedType) parameterType).getActualTypeArguments()[0];
        Collection<Object> ids = value instanceof Object[] ? Arrays.asList((Object[])value) : (Collection<Object>)value;
        for ( Object id : ids ) {
          if ( id == null )
            refs.add(null);
          else {
            Identifiable ref = getIdentifiable(s, content, id.toString(), objs, true);
            if ( ref == null || ref.getId() == null ) {
              log.warn("Tried to store new reference to already deleted object: "+item+" -> "+(content.getSimpleName()+"#"+id));
              return item;
            } else
              refs.add(ref);
          }
        }
        method.invoke(item, refs);
      }
    } else if ( String.class.isAssignableFrom(parameter) ) {
      // Non-null values are converted with toString, so a numeric state is stored as its text.
      Object val = value == null ? value : value.toString();
      
      if (val != null && "setTiming".equals(method.getName()))
      {
        // Timing codes "0" to "5" are replaced by the matching TaskTiming ids; any other string is
        // passed through unchanged.
        if ("0".equals(val)) val = TaskTiming.INBOX_ID;
        else if ("1".equals(val)) val = TaskTiming.NEXT_ACTIONS_ID;
        else if ("2".equals(val)) val = TaskTiming.WAITING_FOR_ID;
        else if ("3".equals(val)) val = TaskTiming.SOMEDAY_MAYBE_ID;
        else if ("4".equals(val)) val = TaskTiming.COMPLETED_ID;
        else if ("5".equals(val)) val = TaskTiming.REFERENCES_ID;
      }

      method.invoke(item, val);
    } else if ( Boolean.class.isAssignableFrom(parameter) || boolean.class.isAssignableFrom(parameter) ) {
      // Boolean, Integer and Byte values are cast directly, so the state must already hold that
      // boxed type, and a null for a primitive setter makes invoke throw.
      method.invoke(item, (Boolean)value);
    } else if ( Integer.class.isAssignableFrom(parameter) || int.class.isAssignableFrom(parameter) ) {
      method.invoke(item, (Integer)value);
    } else if ( Byte.class.isAssignableFrom(parameter) || byte.class.isAssignableFrom(parameter) ) {
      method.invoke(item, (Byte)value);
    } else if ( Long.class.isAssignableFrom(parameter) || long.class.isAssignableFrom(parameter) ) {
      // Long setters accept any Number; an Integer 7 becomes 7L.
      if ( value == null )
        method.invoke(item, (Long)value);
      else
      method.invoke(item, Long.valueOf(((Number) value).longValue()));
    } else if ( Date.class.isAssignableFrom(parameter) ) {
      // Dates may be a Date or an ISO 8601 string parsed by DateUtil; other types are logged and
      // the setter is skipped.
      if ( value == null || value instanceof Date )
        method.invoke(item, (Date) value);
      else if ( value instanceof String )
        method.invoke(item, DateUtil.ISO8601_DATE_FORMAT.parse((String) value));
      else {
        RuntimeException e = new RuntimeException(
            "Unsupported date value: "+parameter+" - "+value+" - "+value.getClass());
        log.error(e, e);
      }
    } else {
      // Any other parameter type throws, and copyState catches and logs it for that property.
      throw new RuntimeException("Unsupported type: " + parameter);
    }
    return item;
  }

  /**
   * Public methods are scanned once per class. Setters with the same name overwrite each other, so
   * the last one returned by getMethods wins.
   */
  private HashMap<String, Method> getMethods(Class<?> clazz) {
    String className = clazz.getName();
    HashMap<String, Method> setters = methods.get(className);
    if ( setters == null ) {
      setters = new HashMap<String, Method>();
      for ( Method method : clazz.getMethods() ) {
        String name = method.getName();
        if ( name.startsWith("set") ) {
          // "setDueDate" is stored under "duedate".
          name = name.substring("set".length()).toLowerCase();
          setters.put(name, method);
        }
      }
      methods.put(className, setters);
    }
    return setters;
  }

  /**
   * Entities are replayed in reverse so that later changes are reverted first. The revision
   * becomes one below the transaction's minimum: a minimum of 10 gives 9.
   */
  public void rollbackData(SyncTransaction tr) throws Exception {
    Session s = tgtService.getNonSyncSession();
    Transaction t = s.beginTransaction();
    try {
      HashMap<String,Identifiable> objs = new HashMap<String,Identifiable>();
      List<SyncEntity> entities = tr.getEntities();
      for ( int i = entities.size()-1; i >= 0; i-- ) {
        SyncEntity entity = entities.get(i);
        log.debug("Rollbacking: "+entity);
        writeOldState(s, entity, objs);
      }
      tgtService.setRevision(s, tr.getMinRevision()-1);
      t.commit();
    } catch ( Exception e1 ) {
      try {
        t.rollback();
      } catch ( Exception e2 ) {
        log.error(e2, e2);
      }
      throw e1;
    }
  }

  private void writeOldState(Session s, SyncEntity entity, HashMap<String,Identifiable> objs) throws Exception {
    String type = entity.getEntityType();
    String className = Identifiable.class.getPackage().getName() + "." + type;
    Class<?> clazz = Identifiable.class.getClassLoader()
      .loadClass(className);
    String id = entity.getEntityId();
    // No old state means the transaction created the entity, so reverting deletes it.
    if ( entity.getOldState() == null ) {
      deleteIdent(s, entity, clazz, id, objs);
    } else {
      // The object is not required to exist, so a missing one is recreated with its id and old
      // state.
      Identifiable obj = getIdentifiable(s, clazz, id, objs, false);
      copyState(s, entity.getProperties(), entity.getOldState(), obj, objs);
      s.saveOrUpdateCopy(obj, id);
      s.flush();
    }
  }

  private void deleteIdent(Session s, SyncEntity entity, Class<?> clazz, String id, HashMap<String, Identifiable> objs) throws Exception {
    // Looks up without creating; a missing or id-cleared object is only logged.
    Identifiable ident = getIdentifiable(s, clazz, id, objs, true, true);
    if ( ident == null || ident.getId() == null ) {
      
      log.warn("Sync tried to delete already deleted entity: "+entity+" = "+ident);
    } else {
      try {
        // Merge yields a session-managed copy to delete. Before deletion, tasks are detached from
        // a context, children from a task, and connections with their properties are removed. Each
        // step's failure is logged without stopping the delete.
        Identifiable managed = (Identifiable) s.merge(ident);

        log.debug("Got for delete: "+entity+" = "+managed);

        try {
          if ( managed instanceof TaskContext )
            unbindTaskContext(s, objs, managed);
        } catch ( Exception e ) {
          log.warn("failed to unbind the tree for entity: "+entity+" = "+managed, e);
        }
        
        try {
          if ( managed instanceof Task )
            unbindTaskChildren(s, objs, managed);
        } catch ( Exception e ) {
          log.warn("failed to unbind the tree for entity: "+entity+" = "+managed, e);
        }
        
        try {
          if ( managed instanceof Task ) {
            deleteTaskConnections(s, objs, managed);
          }
          
          if ( managed instanceof TaskConnection )
            deleteTaskConnectionProperties(s, objs, managed);
        } catch ( Exception e ) {
          log.warn("failed to autocleanup the tree for entity: "+entity+" = "+managed, e);
        }
        
        s.delete(managed);
        
        // Clearing the id in the cached object marks it deleted for later entities in this batch,
        // which then skip it.
        managed.setId(null);
        
        objs.put(clazz.getSimpleName() + id, managed);
      } catch (ObjectDeletedException e) {
        // Only the "deleted instance passed to merge" case is tolerated and logged; any other
        // ObjectDeletedException is rethrown.
        if ( !e.getMessage().startsWith("deleted instance passed to merge") )
          throw e;
        
        log.error("can't delete already deleted entity: "+entity+ " = "+ident);
      }
    }
  }

  private void unbindTaskChildren(Session s, HashMap<String, Identifiable> objs, Identifiable task) throws Exception {
    // Children found by the query are resolved through the cache, so objects already deleted in
    // this batch are skipped.
    List<Task> taskList = (List<Task>) s.createQuery("from Task where parent = :parent")
      .setEntity("parent", task).list();
    for ( Task child : taskList ) {
      Identifiable ident = getIdentifiable(s, child.getClass(), child.getId(), objs, false, true);
      if ( ident != null && ident.getId() != null ) {
        ((Task) ident).setParent(null);
        log.info("unbind: "+ident+" from "+task);
        s.saveOrUpdateCopy(ident, ident.getId());
      }
    }
  }

  private void unbindTaskContext(Session s, HashMap<String, Identifiable> objs, Identifiable context) throws Exception {
    // Tasks linked to the context through their contexts collection lose that link and are written
    // back.
    List<Task> taskList = (List<Task>) s.createQuery("select task from Task as task left join task.contexts as context where context = :context")
      .setEntity("context", context).list();
    for ( Task child : taskList ) {
      Identifiable ident = getIdentifiable(s, child.getClass(), child.getId(), objs, false, true);
      if ( ident != null && ident.getId() != null ) {
        ((Task) ident).getContexts().remove(context);
        log.info("unbind: "+context+" from "+ident);
        s.saveOrUpdateCopy(ident, ident.getId());
      }
    }
  }

  private void deleteTaskConnections(Session s, HashMap<String, Identifiable> objs, Identifiable task) throws Exception {
    // Each connection's properties are deleted before the connection itself.
    List<TaskConnection> connections = (List<TaskConnection>) s.createQuery("from TaskConnection where task = :parent")
      .setEntity("parent", task).list();
    for ( TaskConnection conn : connections ) {
      Identifiable ident = getIdentifiable(s, conn.getClass(), conn.getId(), objs, false, true);
      if ( ident.getId() == null ) {
        continue;
      }
      
      deleteTaskConnectionProperties(s, objs, conn);
      
      log.info("autocleanup: "+conn);
      s.delete(conn);
    }
  }

  private void deleteTaskConnectionProperties(Session s, HashMap<String, Identifiable> objs, Identifiable taskConnection) throws Exception {
    List<TaskConnectionProperty> properties = (List<TaskConnectionProperty>) s.createQuery("from TaskConnectionProperty where taskConnection = :parent")
      .setEntity("parent", taskConnection).list();
    for ( TaskConnectionProperty prop : properties ) {
      Identifiable identProp = getIdentifiable(s, prop.getClass(), prop.getId(), objs, false, true);
      if ( identProp.getId() == null )
        continue;
      log.info("autocleanup: "+prop);
      s.delete(prop);
    }
  }

  /**
   * Unlike rollbackData, this uses the regular session and leaves the revision alone. After
   * reverting, the queue's open transaction is flagged as undone in the same Hibernate
   * transaction.
   */
  public void undo(SyncTransaction tr) throws Exception {
    Session s = tgtService.getSession();
    Transaction t = s.beginTransaction();
    try {
      HashMap<String,Identifiable> objs = new HashMap<String,Identifiable>();
      List<SyncEntity> entities = tr.getEntities();
      for ( int i = entities.size()-1; i >= 0; i-- ) {
        SyncEntity entity = entities.get(i);
        log.debug("Undoing: "+entity);
        writeOldState(s, entity, objs);
      }
      SyncTransaction newTr = queue.getOpenTransaction(); 
      newTr.setUndone(true);
      t.commit();
    } catch ( Exception e1 ) {
      log.error(e1, e1);
      try {
        t.rollback();
      } catch ( Exception e2 ) {
        log.error(e2, e2);
      }
      throw e1;
    }
  }

  /**
   * The caller's cache lets several calls share resolved objects. The root project is looked up
   * for each entity.
   */
  public void storeAsNew(SyncTransaction tr, HashMap<String, Identifiable> objs, boolean withOldIds) throws Exception {
    Session s = tgtService.getSession();

    Transaction t = s.beginTransaction();
    try {
      for ( SyncEntity ent : tr.getEntities() ) {
        if ( withOldIds )
          log.debug("StoreWithOldIds: "+ent);
        else
          log.debug("StoreAsNew: "+ent);
         
          Task root = tgtService.findRootProject(s);
         
        // With withOldIds false and an entity id other than the root's, forceCreation is true, so
        // an entity with no old state gets a new generated id while being cached under its
        // incoming id.
        boolean isroot = ent.getEntityId() != null && root != null && ent.getEntityId().equals(root.getId());
        importData(s, ent, objs, !isroot&&!withOldIds);
      }
      t.commit();
    } catch ( Exception e1 ) {
      try {
        t.rollback();
      } catch ( Exception e2 ) {
        log.error(e2, e2);
      }
      throw e1;
    }
  }

  /**
   * Returns contexts, then projects sorted by TASK_BY_DEPENDENCY_SORTER, then simple tasks,
   * connections, and each connection's properties after all connections.
   */
  @SuppressWarnings("unchecked")
  public List<Identifiable> getAllEntities() {
    ArrayList<Identifiable> entities = new ArrayList<Identifiable>();
    entities.addAll(tgtService.getAllContexts());

    List<Task> allProjects = new ArrayList<Task>(tgtService.getAllProjects());
    Collections.sort(allProjects, Task.TASK_BY_DEPENDENCY_SORTER);
    entities.addAll(allProjects);

    entities.addAll(tgtService.getAllSimpleTasks());

    List<TaskConnection> connections = tgtService.getTaskConnections();

    entities.addAll(connections);

    for ( TaskConnection conn : connections ) {
      List<TaskConnectionProperty> connectionProps = tgtService.getTaskConnectionProperties(conn);
      entities.addAll(connectionProps);
    }

    return entities;
  }

}
