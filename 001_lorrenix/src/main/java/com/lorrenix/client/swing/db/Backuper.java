/*
 * Saves the task database to a UTF-8 XML file and loads it back, with Swing dialogs for choosing
 * the file, warning about data loss and showing errors. Writing reflects over each entity's public
 * getters and turns each non-empty value into a child element named by the lowercased getter minus
 * its get or is prefix; references become ids, and collections become comma-joined id lists.
 * Reading reverses this through the static tag-to-class table and the cached setter maps, and
 * shares one map keyed by tag plus id per file, so every reference to the same tag and id resolves
 * to one object. Restoring then empties the database, links parents, children and contexts in
 * memory, and saves contexts before tasks in one Hibernate transaction.
 */
package com.lorrenix.client.swing.db;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.core.db.BackupOmit;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Revision;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskConnection;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.AbstractConfiguration;
import com.lorrenix.core.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.classic.Session;

public class Backuper {
    private static final Log log = LogFactory.getLog(Backuper.class);

    /**
     * Maps XML element names to the classes built from them, and processElement looks up each
     * top-level element here. getTagName yields some of these keys when writing: TaskContext gives
     * 'context' and Task gives 'task'.
     */
    private static HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
    /**
     * Per-class cache of setter maps, keyed by class name and filled lazily by getMethods; it is
     * static, so all Backuper instances share it.
     */
    private static HashMap<String, HashMap<String, Method>> methods = new HashMap<String, HashMap<String, Method>>();
    static {
        classes.put("task", Task.class);
        classes.put("context", TaskContext.class);
        classes.put("user", User.class);
        classes.put("revision", Revision.class);
        classes.put("client", Client.class);
        classes.put("taskconnection", TaskConnection.class);
        classes.put("taskconnectionproperty", TaskConnectionProperty.class);
    }

    /**
     * Asks for a target file and writes the whole database to it as UTF-8 XML. Any failure,
     * including one rethrown by marshallEntity, is logged and shown in a dialog instead of being
     * thrown. Cancelling the dialog writes nothing.
     */
    public void backupDB() {
        try {
            JFileChooser save = new JFileChooser();
            int res = save.showSaveDialog(LorreNix.getFrame());
            if (res != JFileChooser.APPROVE_OPTION)
                return;
            File file = save.getSelectedFile();

            // UTF-8 here matches the encoding that the XML writer in marshallEntity declares in
            // the output.
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

            marshallDB(out);

            out.close();
        } catch (Exception e) {
            log.error(e, e);
            showException(e);
        }
    }

    /**
     * Puts the full stack trace, after the translated message, into a read-only, word-wrapped,
     * scrollable text area of 30 rows by 80 columns, so a long trace stays readable inside the
     * error dialog.
     */
    private void showException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String mess = Tr.ERROR_BACKUP_MESSAGE + ":\n" + sw.toString();
        JTextArea text = new JTextArea(30, 80);
        text.setText(mess);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JScrollPane pane = new JScrollPane(text);
        pane.setBorder(new BevelBorder(BevelBorder.LOWERED));
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        JOptionPane.showMessageDialog(LorreNix.getFrame(), pane, Tr.ERROR_BACKUP_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Loads everything through prepareEntity and writes it out; the caller owns the writer and
     * closes it.
     */
    public void marshallDB(Writer out) {
        marshallEntity(prepareEntity(), out);
    }

    /**
     * Only contexts and tasks are written; users are loaded by prepareEntity but not output. XML
     * write errors are logged and rethrown.
     */
    public void marshallEntity(Object entity, Writer writer) {
        // Writes the backup entity as XML.
        BackupEntity backup = (BackupEntity)entity;

        // The root carries the format version, and unmarshallEntity refuses files whose version is
        // above BackupEntity.version.
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("lorrenix");
        root.addAttribute("version", backup.version + "");

        // Contexts first - to read them first.
        addEntityElement(root, backup.contexts);
        // Tasks keep the order prepareEntity sorted them into, and the restore saves tasks in the
        // order they appear in the file.
        addEntityElement(root, backup.tasks);

        try {
            // Pretty printing only adds indentation. The writer is flushed but not closed here,
            // which leaves closing to the caller.
            OutputFormat outformat = OutputFormat.createPrettyPrint();
            outformat.setEncoding("UTF-8");
            XMLWriter xmlwriter = new XMLWriter(writer, outformat);
            xmlwriter.write(document);
            xmlwriter.flush();
        } catch (Exception e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one element per entity and recurses into collections, so each member becomes a
     * sibling element under the same parent; a null entity adds nothing. The element name comes
     * from the class through getTagName, so a TaskContext becomes a context element.
     */
    private void addEntityElement(Element parent, Object entity) {
        if (entity == null)
            return;
        if (entity instanceof Collection<?>) {
            for (Object ent : (Collection<?>)entity)
                addEntityElement(parent, ent);
            return;
        }
        Element entityNode = parent.addElement(getTagName(entity));
        // getMethods returns public methods, including inherited ones, so Object.getClass also
        // shows up here and is skipped below as the tag 'class'.
        Method[] methods = entity.getClass().getMethods();
        // Sorting by derived tag name gives a repeatable child order, because Class.getMethods
        // returns methods in no particular order.
        Arrays.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method o1, Method o2) {
                return (getTagName(o1).compareTo(getTagName(o2)));
            }
        });
        for (Method method : methods) {
            // A get or is method that takes parameters passes this test, then fails in invoke; the
            // failure is logged and no field is written for it.
            if (!method.getName().startsWith("get") && !method.getName().startsWith("is"))
                continue;
            String tagName = getTagName(method);
            if ("class".equals(tagName) || "classname".equals(tagName))
                continue;
            try {
                // Look for BackupOmit annotation, if found, skip this field.
                if (method.getAnnotation(BackupOmit.class) != null)
                    continue;
                Object o = method.invoke(entity);
                String value = valueToString(o);
                // Null, empty and blank values, including empty collections, produce no element,
                // so on restore that field keeps whatever value the new instance was created with.
                if (value != null && value.trim().length() > 0) {
                    Element methodNode = entityNode.addElement(tagName);
                    // Descriptions go into CDATA so free text with markup characters survives;
                    // other values become ordinary escaped text.
                    if ("description".equals(tagName))
                        methodNode.addCDATA(value);
                    else
                        methodNode.addText(value);
                }
            } catch (Exception e) {
                // A failure on one getter, such as an unsupported value type from valueToString,
                // is only logged, and the element is still written without that field.
                log.error(e, e);
            }
        }
    }

    /**
     * Converts one getter result to text: booleans and numbers use toString, dates use DateUtil's
     * ISO 8601 format, entities give their id, and collections give their converted members joined
     * by commas. For example, a set holding contexts with ids a1 and b2 gives 'a1,b2', in the
     * set's iteration order. The Identifiable check comes before the Collection check, so an
     * entity is always written as its id. Any other type throws, and addEntityElement catches and
     * logs it.
     */
    private String valueToString(Object object) {
        if (object == null)
            return null;
        if (object instanceof Boolean)
            return object.toString();
        if (object instanceof Number)
            return object.toString();
        if (object instanceof Date)
            return DateUtil.ISO8601_DATE_FORMAT.format((Date)object);
        if (object instanceof Identifiable)
            return ((Identifiable)object).getId();
        if (object instanceof Collection<?>) {
            StringBuilder result = new StringBuilder();
            for (Object obj : (Collection<?>)object) {
                if (result.length() > 0)
                    result.append(',');
                result.append(valueToString(obj));
            }
            return result.toString();
        }
        if (object instanceof String)
            return (String)object;
        throw new RuntimeException(Tr.ERROR_UNSUPPORTEDVALUE + ": " + object.getClass());
    }

    /**
     * Takes either a Class or an instance and returns the lowercased simple class name, dropping a
     * leading 'task' when more follows: TaskContext gives 'context', Task stays 'task', User gives
     * 'user'. callMethod and processElement prefix ids with this name to build the keys of the
     * shared items map, so both must derive it the same way.
     */
    private String getTagName(Object entity) {
        Class<?> clazz = (entity instanceof Class<?>) ? (Class<?>)entity : entity.getClass();
        String name = clazz.getName();
        int pos = name.lastIndexOf(".");
        if (pos >= 0)
            name = name.substring(pos + 1);
        name = name.toLowerCase();
        if (name.startsWith("task") && name.length() > "task".length())
            name = name.substring("task".length());
        return name;
    }

    /**
     * Lowercases the method name first, then strips one get or is prefix: getParent gives
     * 'parent', and a method named isDone would give 'done'. Any other name is only lowercased.
     * These are the XML field names that getMethods matches against setter names with 'set'
     * removed.
     */
    static final String getTagName(Method method) {
        String name = method.getName();
        name = name.toLowerCase();
        if (name.startsWith("get"))
            name = name.substring("get".length());
        else if (name.startsWith("is"))
            name = name.substring("is".length());
        return name;
    }

    /**
     * Fills a new BackupEntity from LorreNixService and sorts the task list in place with
     * Task.TASK_BY_DEPENDENCY_SORTER before returning it.
     */
    public Object prepareEntity() {
        // Prepare entity before marshalling - load all data. We could use getters then.
        LorreNixService dbService = ServiceLocator.findService(LorreNixService.class);
        BackupEntity entity = new BackupEntity();
        entity.users = dbService.getAllUsers();
        entity.contexts = dbService.getAllContexts();
        entity.tasks = dbService.getAllTasks();
        Collections.sort(entity.tasks, Task.TASK_BY_DEPENDENCY_SORTER);
        return entity;
    }

    /**
     * Reads database from file (XML format).
     */
    public void restoreDB() {
        try {
            JFileChooser open = new JFileChooser();
            int res = open.showOpenDialog(LorreNix.getFrame());
            if (res != JFileChooser.APPROVE_OPTION)
                return;
            File file = open.getSelectedFile();

            Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            Object mess = unmarshallToDB(in);
            in.close();
            // A String result is the newer-version warning from unmarshallEntity. A null result,
            // when the user declined the overwrite, and a BackupEntity result show nothing.
            if (mess instanceof String)
                JOptionPane.showMessageDialog(LorreNix.getFrame(), mess);
        } catch (Exception e) {
            log.error(e, e);
            showException(e);
        } finally {
            // Refresh the window.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Runs on the event thread after every exit from restoreDB, including a
                    // cancelled file dialog and a failure, because it is scheduled from the
                    // finally block.
                    LorreNix.getUIService().fireAllChanged();
                }
            });
        }
    }

    /**
     * @return If string - error message. If entity - OK. Null if the user cancelled.
     */
    public Object unmarshallToDB(Reader reader) throws Exception {
        // Steps run in this order: parse, confirm the overwrite, cleanDB, link objects in memory,
        // and then save contexts before tasks in one transaction.
        LorreNixService dbService = ServiceLocator.findService(LorreNixService.class);
        Object entity = unmarshallEntity(reader);
        if (entity instanceof String)
            return entity;

        BackupEntity backup = (BackupEntity)entity;

        // Check whether we already have stuff in database - give warning.
        if (LorreNix.getFrame() != null) {
            int dbTasks = dbService.getAllTasks().size();
            int dbContexts = dbService.getAllContexts().size();
            if (dbTasks > 0 || dbContexts > 0) {
                // Indices 0, 1 and 3 are titles, indices 2 and 4 are the current task and context
                // counts, and indices 5 and 6 are the backup's task and context counts for the
                // placeholders of Tr.WARNING_DATALOSS_TEXT.
                Object[] args = { Tr.TASKS_TITLE, Tr.PROJECTS_TITLE, dbTasks, Tr.TAGS_TITLE, dbContexts, backup.tasks.size(), backup.contexts.size() };
                String stat = MessageFormat.format(Tr.WARNING_DATALOSS_TEXT, args);
                int res = JOptionPane.showConfirmDialog(LorreNix.getFrame(), stat, Tr.WARNING_DATALOSS, JOptionPane.YES_NO_OPTION);
                if (res != JOptionPane.YES_OPTION)
                    return null;
            }
        }
        // Reached only after the user agreed or when there is no frame.
        LorreNix.getUIService().cleanDB();

        // Link parents, children and contexts of the read objects.
        postProcessTasks(backup);

        // Insert all data.
        Session session = dbService.getSession();
        session.beginTransaction();
        try {
        // First of all - first pass, just put them to database.
        for (TaskContext context : backup.contexts) {
            // Each context is saved with its task set detached, so saveOrUpdateCopy stores only
            // the context itself. The returned persistent copy then takes the placeholder's place
            // in each linked task's context set, and the task set is reattached to the copy.
            Set<Task> tlist = context.getTasks();
            context.setTasks(null);
            TaskContext savedContext = (TaskContext)session.saveOrUpdateCopy(context, context.getId());
            if (tlist == null)
                continue;
            // Scan through tasks - update content of tasks.
            for (Iterator<Task> it = tlist.iterator(); it.hasNext();) {
                Task task = it.next();
                Set<TaskContext> tset = task.getContexts();
                // If the saved copy and the in-memory context compare equal, add alone would keep
                // the old instance, because HashSet.add leaves an existing equal element in place;
                // removing first puts the saved copy in.
                tset.remove(savedContext);
                tset.add(savedContext);
                task.setContexts(tset);
            }
            savedContext.setTasks(tlist);
        }

        // Each task is stripped of its parent, children and contexts before saving, so
        // saveOrUpdateCopy writes only the task's own fields; the links are then set again on the
        // returned copy.
        for (Task task : backup.tasks) {
            Set<Task> children = task.getChildren();
            task.setChildren(null);
            Task parent = task.getParent();
            task.setParent(null);
            Set<TaskContext> contexts = task.getContexts();
            task.setContexts(null);
            task.cleanCache();

            Task savedTask = (Task)session.saveOrUpdateCopy(task, task.getId());

            if (parent != null) {
                // First update parent.
                Set<Task> pchildren = parent.getChildren();
                // Same remove-then-add swap, so the parent's child set holds the saved copy.
                // postProcessTasks already gave any parent a non-null child set.
                pchildren.remove(savedTask);
                pchildren.add(savedTask);
                parent.setChildren(pchildren);
                savedTask.setParent(parent);
            }

            if (children != null) {
                // Update all children, adding/updating reference to the parent.
                for (Iterator<Task> it = children.iterator(); it.hasNext();) {
                    Task child = it.next();
                    // Later children in the list read savedTask as their parent, so they link to the
                    // persistent copy, not the placeholder.
                    child.setParent(savedTask);
                }
                savedTask.setChildren(children);
            }

            if (contexts != null) {
                // Update all contexts - add this object to the set
                for (Iterator<TaskContext> it = contexts.iterator(); it.hasNext();) {
                    TaskContext ctx = it.next();
                    // postProcessTasks gave every context a task set, so getTasks is non-null
                    // here, and the swap puts the saved task into each context's set.
                    Set<Task> tasks = ctx.getTasks();
                    tasks.remove(savedTask);
                    tasks.add(savedTask);
                    ctx.setTasks(tasks);
                }
                savedTask.setContexts(contexts);
            }
        }
            session.getTransaction().commit();
        } catch (Exception e) {
            log.error(e, e);
            try {
                // A rollback failure is only logged, so the save or commit exception still
                // reaches the caller.
                session.getTransaction().rollback();
            } catch (Exception e1) {
                log.error(e1, e1);
            }
            // The original exception is rethrown; restoreDB logs it, shows it and still refreshes
            // the UI.
            throw e;
        }
        // Returns the parsed BackupEntity, whose lists still hold the in-memory objects, not the
        // copies that saveOrUpdateCopy returned.
        return entity;
    }

    /**
     * Makes links consistent from both sides: each task is added to its parent's child set and to
     * the task set of each of its contexts, and an empty HashSet is created where no set exists
     * yet. For example, task B with parent A and context c1 ends up in A's children and in c1's
     * tasks. Because these are sets, a link already read from the file is not duplicated, and A is
     * the same instance that the A element filled through the shared items map.
     */
    private void postProcessTasks(BackupEntity backup) {
        LorreNixService dbService = ServiceLocator.findService(LorreNixService.class);
        for (Task task : backup.tasks) {
            if (task.getParent() != null) {
                Set<Task> children = task.getParent().getChildren();
                if (children == null) {
                    children = new HashSet<Task>();
                    task.getParent().setChildren(children);
                }
                children.add(task);
            }
            Set<TaskContext> contexts = task.getContexts();
            if (contexts != null) {
                for (TaskContext context : contexts) {
                    Set<Task> children = context.getTasks();
                    if (children == null) {
                        children = new HashSet<Task>();
                        context.setTasks(children);
                    }
                    children.add(task);
                }
            }
            task.getChildren();
        }
        for (TaskContext context : backup.contexts) {
            context.getTasks();
        }
    }

    /**
     * Parses the XML, checks the root version against BackupEntity.version, and builds each
     * top-level element in document order into one entity. A file with an older version is only
     * logged and still read; a newer one returns the Tr.WARNING_IMPORT string in place of an
     * entity. For example, a version of '1' equals the current 1 and is read normally.
     */
    public Object unmarshallEntity(Reader reader) throws Exception {
        SAXReader read = new SAXReader();
        Document doc = read.read(reader);
        Element root = doc.getRootElement();
        // A non-numeric version attribute throws NumberFormatException to the caller.
        int version = Integer.parseInt(root.attribute("version").getText());
        BackupEntity entity = new BackupEntity();
        entity.users = new ArrayList<User>();
        entity.tasks = new ArrayList<Task>();
        entity.contexts = new ArrayList<TaskContext>();

        if (version < entity.version) {
            log.error("NB! Importing from an old format, not yet really supported!");
        }
        if (version > entity.version) {
            // We do not support reading of the files from the future.
            return Tr.WARNING_IMPORT;
        }
        // Keys are a tag name plus an id, so context c1 is stored as 'contextc1'. When an element
        // comes after a reference to it, it fills the placeholder created for that reference, so
        // both point to one object.
        HashMap<String, Identifiable> items = new HashMap<String, Identifiable>();
        for (Iterator<?> it = root.elements().iterator(); it.hasNext();) {
            Element elem = (Element)it.next();
            processElement(entity, elem, items);
        }
        return entity;
    }

    /**
     * Builds one object from an element. Revision elements are ignored; other elements map to a
     * class through the classes table, and each child whose name matches a setter (lowercased,
     * with 'set' removed) is applied through callMethod. Every element must carry an id, because
     * only the id setter creates or finds the object that later fields are set on. The finished
     * object is appended to the list for its type; any object other than a task, context or user
     * throws.
     */
    public void processElement(BackupEntity entity, Element elem, HashMap<String, Identifiable> items) throws Exception {
        // One element constructs entity. Can create it.
        String name = elem.getName();
        if ("revision".equals(name))
            return;
        Class<?> clazz = classes.get(name);
        Identifiable item = null;
        HashMap<String, Method> setters = getMethods(clazz);
        ArrayList<Element> fields = new ArrayList<Element>(elem.elements());
        // Collections.sort is stable, so moving the id first keeps the other fields in document
        // order.
        Collections.sort(fields, ID_FIRST_COMPARATOR);
        for (Element field : fields) {
            String fieldName = field.getName();
            String value = field.getText();

            // An unknown field name is logged and skipped, so files with extra fields still load.
            Method method = setters.get(fieldName);
            if (method == null) {
                log.warn("Skipping non-existing field: " + fieldName + " = " + value);
                continue;
            }
            item = callMethod(clazz, item, method, value, items);
        }
        // Stores the object under the same tag-plus-id key it was found or created under, so later
        // references resolve to it.
        String clazzKey = getTagName(item) + item.getId();
        if (AbstractConfiguration.DEVEL)
            log.info(item);
        items.put(clazzKey, item);

        if (item instanceof Task)
            entity.tasks.add((Task)item);
        else if (item instanceof TaskContext)
            entity.contexts.add((TaskContext)item);
        else if (item instanceof User)
            entity.users.add((User)item);
        else
            throw new RuntimeException(Tr.ERROR_STRANGEOBJECT + ": " + item);
    }

    /**
     * Puts any 'id' child before the others and treats every other pair as equal.
     */
    private static final Comparator<Element> ID_FIRST_COMPARATOR = new Comparator<Element>() {
                                                                     @Override
                                                                     public int compare(Element o1, Element o2) {
                                                                         if ("id".equals(o1.getName()))
                                                                             return -1;
                                                                         if ("id".equals(o2.getName()))
                                                                             return 1;
                                                                         return 0;
                                                                     }
                                                                 };

    /**
     * Applies one field to the item through its setter, converting the text according to the
     * setter's parameter type, and returns the item, which is created when this call is the first
     * id setter. An entity parameter becomes the object stored under its tag plus the value, and
     * an id-only placeholder is created the first time it is seen. Set and List parameters do the
     * same for each comma-separated token, so 'c1,c2' on a Set<TaskContext> setter yields the
     * contexts keyed 'contextc1' and 'contextc2'. Dates try ISO 8601 first; any unhandled type
     * throws.
     */
    @SuppressWarnings("unchecked")
    private final Identifiable callMethod(Class<?> clazz, Identifiable item, Method method, String value, HashMap<String, Identifiable> items)
            throws InvocationTargetException, IllegalAccessException, ParseException, InstantiationException {
        Type parameterType = method.getGenericParameterTypes()[0];
        Class<?> parameter = method.getParameterTypes()[0];
        if (Identifiable.class.isAssignableFrom(parameter)) {
            String key = getTagName(parameter) + value;
            Identifiable ref = items.get(key);
            if (ref == null) {
                ref = (Identifiable)parameter.newInstance();
                ref.setId(value);
                items.put(key, ref);
            }
            method.invoke(item, ref);
        } else if (Set.class.isAssignableFrom(parameter)) {
            StringTokenizer tokens = new StringTokenizer(value, ",");
            Set<Identifiable> refs = new HashSet<Identifiable>();
            // Get the parameterized type.
            Class<?> content = (Class<?>)((ParameterizedType)parameterType).getActualTypeArguments()[0];
            String refName = getTagName(content);
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                String key = refName + token;
                Identifiable ref = items.get(key);
                if (ref == null) {
                    ref = (Identifiable)content.newInstance();
                    ref.setId(token);
                    items.put(key, ref);
                }
                refs.add(ref);
            }
            method.invoke(item, refs);
        } else if (List.class.isAssignableFrom(parameter)) {
            StringTokenizer tokens = new StringTokenizer(value, ",");
            List<Identifiable> refs = new ArrayList<Identifiable>();
            // Get the parameterized type.
            Class<?> content = (Class<?>)((ParameterizedType)parameterType).getActualTypeArguments()[0];
            String refName = getTagName(content);
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                String key = refName + token;
                Identifiable ref = items.get(key);
                if (ref == null) {
                    ref = (Identifiable)content.newInstance();
                    ref.setId(token);
                    items.put(key, ref);
                }
                refs.add(ref);
            }
            method.invoke(item, refs);
        } else if (String.class.isAssignableFrom(parameter)) {
            // For a String id, when no item exists yet, the class tag plus the id finds a
            // placeholder made by an earlier reference or creates a new instance; setId is then
            // invoked again with the same value.
            if (item == null && "setId".equals(method.getName())) {
                String key = getTagName(clazz) + value;
                item = items.get(key);
                if (item == null) {
                    item = (Identifiable)clazz.newInstance();
                    item.setId(value);
                    items.put(key, item);
                }
            }
            method.invoke(item, value);
        } else if (Boolean.class.isAssignableFrom(parameter))
            method.invoke(item, Boolean.parseBoolean(value));
        else if (boolean.class.isAssignableFrom(parameter))
            method.invoke(item, Boolean.parseBoolean(value));
        else if (Integer.class.isAssignableFrom(parameter))
            method.invoke(item, Integer.parseInt(value));
        else if (int.class.isAssignableFrom(parameter))
            method.invoke(item, Integer.parseInt(value));
        else if (Byte.class.isAssignableFrom(parameter))
            method.invoke(item, Byte.parseByte(value));
        else if (byte.class.isAssignableFrom(parameter))
            method.invoke(item, Byte.parseByte(value));
        else if (Long.class.isAssignableFrom(parameter) || long.class.isAssignableFrom(parameter)) {
            // Same lookup as for String ids, for classes whose setId takes a long; the new
            // instance gets its id through Identifiable.setId before the long setter runs.
            if (item == null && "setId".equals(method.getName())) {
                String key = getTagName(clazz) + value;
                item = items.get(key);
                if (item == null) {
                    item = (Identifiable)clazz.newInstance();
                    item.setId(value);
                    items.put(key, item);
                }
            }
            method.invoke(item, Long.parseLong(value));
        } else if (Date.class.isAssignableFrom(parameter)) {
            try {
                // A ParseException from the fallback pattern below propagates to the caller and
                // stops the whole restore.
                method.invoke(item, DateUtil.ISO8601_DATE_FORMAT.parse(value));
            } catch (ParseException e) {
                // Fall back to the older date format.
                method.invoke(item, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").parse(value));
            }
        } else
            throw new RuntimeException(Tr.ERROR_UNSUPPORTEDTYPE + ": " + parameter);
        // A field other than the id returns the item that was passed in, so processElement keeps
        // passing the same object to each following field.
        return item;
    }


    /**
     * Maps each public setter of the class by its lowercased name without 'set', so setParent
     * becomes 'parent' and matches the tag written from getParent. Overloaded setters share one
     * name, and the last one getMethods returns wins. The map is built once per class name and
     * then cached in the static field.
     */
    private HashMap<String, Method> getMethods(Class<?> clazz) {
        String className = clazz.getName();
        HashMap<String, Method> setters = methods.get(className);
        if (setters == null) {
            setters = new HashMap<String, Method>();
            for (Method method : clazz.getMethods()) {
                // We are not interested in getters.
                String name = method.getName();
                if (!name.startsWith("set"))
                    continue;
                name = name.substring("set".length()).toLowerCase();
                setters.put(name, method);
            }
            methods.put(className, setters);
        }
        return setters;
    }
}
