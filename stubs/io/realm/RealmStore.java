// Stand-in for Realm's API (io.realm): Realm's native library is built for Android's libc and cannot
// load on the JVM, so the app's database is a small object store in this package. This
// package-private class is that store: the rows of each model class in insertion order (each row is
// the model instance itself), copying in and out, deletes that unlink, and write transactions that
// roll back to a snapshot taken when they begin. RealmFile keeps it in one file.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    // ------------------------------------------------------------------------------------------
    // Model classes: the stored fields are the Java fields of the model (not static, not transient).

    static final int VALUE = 0, LINK = 1, LIST = 2;

    /** One stored field of a model class. */
    static final class Property {
        final Field field;
        final String name;
        final int kind;
        /** For LINK the linked class, for LIST the element class, else the field type. */
        final Class<?> target;

        Property(Field field) {
            this.field = field;
            this.name = field.getName();
            Class<?> type = field.getType();
            if (RealmObject.class.isAssignableFrom(type)) {
                kind = LINK;
                target = type;
            } else if (type == RealmList.class) {
                kind = LIST;
                Type generic = field.getGenericType();
                Type element = generic instanceof ParameterizedType
                        ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
                if (!(element instanceof Class) || !(RealmObject.class.isAssignableFrom((Class<?>) element)
                        || RealmFile.isValueType((Class<?>) element))) {
                    throw new RealmException("Unsupported list type of " + field);
                }
                target = (Class<?>) element;
            } else if (RealmFile.isValueType(type)) {
                kind = VALUE;
                target = type;
            } else {
                throw new RealmException("Unsupported field type of " + field);
            }
            field.setAccessible(true);
        }

        boolean linksObjects() {
            return kind == LINK || (kind == LIST && RealmObject.class.isAssignableFrom(target));
        }

        Object get(Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new RealmException("Cannot read " + field, e);
            }
        }

        void set(Object object, Object value) {
            if (value == null && field.getType().isPrimitive()) return;
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new RealmException("Cannot write " + field, e);
            }
        }
    }

    /** A model class: its stored fields, primary key and no-argument constructor. */
    static final class Model {
        final Class<?> type;
        final String name;
        final Map<String, Property> properties = new LinkedHashMap<>();
        final Property key;
        private final Constructor<?> constructor;

        Model(Class<?> type) {
            if (!RealmObject.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type.getName() + " does not extend RealmObject");
            }
            this.type = type;
            this.name = type.getSimpleName();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) chain.add(0, c);
            Property primary = null;
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int modifiers = f.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()) continue;
                    Property p = new Property(f);
                    properties.put(p.name, p);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primary = p;
                }
            }
            key = primary;
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new RealmException(type.getName() + " needs a constructor without arguments", e);
            }
        }

        Property property(String fieldName) {
            Property p = properties.get(fieldName);
            if (p == null) {
                throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + name);
            }
            return p;
        }

        RealmObject newInstance() {
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Cannot create " + type.getName(), e);
            }
        }
    }

    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    static Model model(Class<?> type) {
        return MODELS.computeIfAbsent(type, Model::new);
    }

    /** Resolves a field name or a link path such as "subject.cycle" to its fields. */
    static Property[] path(Class<?> type, String path) {
        String[] names = path.split("\\.");
        Property[] result = new Property[names.length];
        for (int i = 0; i < names.length; i++) {
            Property p = model(type).property(names[i]);
            if (i < names.length - 1 && !p.linksObjects()) {
                throw new IllegalArgumentException("'" + names[i] + "' in '" + path + "' is not a link");
            }
            result[i] = p;
            type = p.target;
        }
        return result;
    }

    /** Adds the values found at the end of the path; a null link on the way yields no value. */
    static void values(Object object, Property[] path, int index, List<Object> out) {
        Object value = path[index].get(object);
        if (index == path.length - 1) {
            out.add(value);
        } else if (value instanceof RealmList) {
            for (Object element : (RealmList<?>) value) if (element != null) values(element, path, index + 1, out);
        } else if (value != null) {
            values(value, path, index + 1, out);
        }
    }

    static Object copyValue(Object value) {
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof byte[]) return ((byte[]) value).clone();
        return value;
    }

    private static Object keyOf(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    // ------------------------------------------------------------------------------------------
    // The store of one file. One store is open at a time (the default configuration's file).

    private static RealmStore current;

    final RealmConfiguration configuration;
    final File file;
    /** Rows of each class by row number, in insertion order. */
    final Map<Class<?>, LinkedHashMap<Long, RealmObject>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> keys = new HashMap<>();
    long nextRow = 1;
    /** Raised on every change of rows; results are computed again when it moved. */
    volatile long version;
    private final ReentrantLock writeLock = new ReentrantLock();
    private Snapshot snapshot;

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.file = configuration.file;
    }

    /**
     * The store of the configuration's file, read from the file when first opened and read again
     * when the file changed on disk since this store last read or wrote it (e.g. a restore).
     */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        if (current == null || !current.file.getAbsoluteFile().equals(configuration.file.getAbsoluteFile())) {
            if (current != null) current.forgetRows();
            current = new RealmStore(configuration);
            RealmFile.load(current);
        } else if (!current.writeLock.isLocked() && RealmFile.changedOnDisk(current)) {
            RealmFile.load(current);
        }
        return current;
    }

    // ------------------------------------------------------------------------------------------
    // Rows

    synchronized List<RealmObject> rows(Class<?> type) {
        LinkedHashMap<Long, RealmObject> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    private synchronized List<RealmObject> allRows() {
        List<RealmObject> all = new ArrayList<>();
        for (LinkedHashMap<Long, RealmObject> table : tables.values()) all.addAll(table.values());
        return all;
    }

    /** Makes the object a row of this store (with the given row number, or a new one if 0). */
    synchronized void addRow(RealmObject object, long row) {
        Model model = model(object.getClass());
        object.realmStore = this;
        object.realmDeleted = false;
        object.realmRow = row != 0 ? row : nextRow++;
        nextRow = Math.max(nextRow, object.realmRow + 1);
        tables.computeIfAbsent(model.type, t -> new LinkedHashMap<>()).put(object.realmRow, object);
        if (model.key != null) {
            keys.computeIfAbsent(model.type, t -> new HashMap<>()).put(keyOf(model.key.get(object)), object);
        }
        version++;
    }

    synchronized RealmObject findByKey(Model model, Object key) {
        Map<Object, RealmObject> index = keys.get(model.type);
        RealmObject row = index == null ? null : index.get(keyOf(key));
        boolean live = row != null && !row.realmDeleted && Objects.equals(keyOf(model.key.get(row)), keyOf(key));
        return live ? row : null;
    }

    synchronized void rebuildKeys() {
        keys.clear();
        for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> table : tables.entrySet()) {
            Model model = model(table.getKey());
            if (model.key == null) continue;
            Map<Object, RealmObject> index = new HashMap<>();
            for (RealmObject row : table.getValue().values()) index.put(keyOf(model.key.get(row)), row);
            keys.put(model.type, index);
        }
        version++;
    }

    /** Marks every row as gone (objects read before stay readable but are no longer valid). */
    synchronized void forgetRows() {
        for (RealmObject row : allRows()) row.realmDeleted = true;
        tables.clear();
        keys.clear();
        version++;
    }

    /** The managed list of a list field of a managed row, created when the field holds none. */
    @SuppressWarnings("unchecked")
    static RealmList<Object> ownedList(RealmObject row, Property property) {
        Object value = property.get(row);
        if (value instanceof RealmList && ((RealmList<?>) value).owner == row
                && property.name.equals(((RealmList<?>) value).ownerField)) {
            return (RealmList<Object>) value;
        }
        RealmList<Object> list = new RealmList<>();
        list.owner = row;
        list.ownerField = property.name;
        property.set(row, list);
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // Copying in and out

    /**
     * Copies the object and everything it links to into the store and returns the managed object.
     * A managed object of this store is returned as it is. Classes with a primary key update the
     * row with that key (or get a new one); classes without one always get a new row. The argument
     * itself is never changed. `done` maps the objects already copied by this operation.
     */
    synchronized <E extends RealmObject> E copyIn(E source, Map<Object, RealmObject> done) {
        if (source.realmStore == this && !source.realmDeleted) return source;
        RealmObject target = done.get(source);
        if (target == null) {
            Model model = model(source.getClass());
            if (model.key != null) target = findByKey(model, model.key.get(source));
            if (target == null) {
                target = model.newInstance();
                if (model.key != null) model.key.set(target, copyValue(model.key.get(source)));
                addRow(target, 0);
            }
            done.put(source, target);
            for (Property p : model.properties.values()) {
                Object value = p.get(source);
                if (p.kind == VALUE) {
                    if (p != model.key) p.set(target, copyValue(value));
                } else if (p.kind == LINK) {
                    p.set(target, link(value, done));
                } else {
                    List<Object> items = new ArrayList<>();
                    if (value != null) for (Object element : (RealmList<?>) value) addElement(p, element, items, done);
                    ownedList(target, p).replaceItems(items);
                }
            }
            version++;
        }
        @SuppressWarnings("unchecked") E result = (E) target;
        return result;
    }

    /** A link as stored: a deleted row becomes null, anything else is copied in. */
    private RealmObject link(Object value, Map<Object, RealmObject> done) {
        if (value == null) return null;
        RealmObject object = (RealmObject) value;
        if (object.realmStore == this && object.realmDeleted) return null;
        return copyIn(object, done);
    }

    private void addElement(Property list, Object element, List<Object> out, Map<Object, RealmObject> done) {
        if (RealmObject.class.isAssignableFrom(list.target)) {
            Object linked = link(element, done);
            if (linked != null) out.add(linked);
        } else {
            out.add(copyValue(element));
        }
    }

    /** A deep unmanaged copy; objects reached twice are copied once. */
    static <E> E copyOut(E source, Map<Object, Object> done) {
        if (!(source instanceof RealmObject)) return source;
        Object copy = done.get(source);
        if (copy == null) {
            Model model = model(source.getClass());
            copy = model.newInstance();
            done.put(source, copy);
            for (Property p : model.properties.values()) {
                Object value = p.get(source);
                if (p.kind == VALUE) {
                    p.set(copy, copyValue(value));
                } else if (p.kind == LINK) {
                    p.set(copy, copyOut(value, done));
                } else {
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        for (Object element : (RealmList<?>) value) list.items.add(copyValue(copyOut(element, done)));
                    }
                    p.set(copy, list);
                }
            }
        }
        @SuppressWarnings("unchecked") E result = (E) copy;
        return result;
    }

    /** A new row of the class, built by its constructor without arguments. */
    synchronized <E extends RealmObject> E createRow(Class<E> type) {
        requireTransaction();
        Model model = model(type);
        RealmObject row = model.newInstance();
        addRow(row, 0);
        for (Property p : model.properties.values()) {
            if (p.kind == LIST) ownedList(row, p).replaceItems(new ArrayList<>());
            else if (p.kind == LINK) p.set(row, link(p.get(row), new IdentityHashMap<>()));
        }
        return type.cast(row);
    }

    // ------------------------------------------------------------------------------------------
    // Deleting

    /** Deletes the rows, removes them from every list and clears every link that pointed to them. */
    synchronized void delete(Collection<?> objects) {
        requireTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object object : objects) {
            RealmObject row = (RealmObject) object;
            if (row == null || row.realmDeleted) continue;
            if (row.realmStore != this) throw new IllegalArgumentException("Object not managed by this Realm.");
            Model model = model(row.getClass());
            tables.get(model.type).remove(row.realmRow);
            if (model.key != null && keys.containsKey(model.type)) {
                keys.get(model.type).remove(keyOf(model.key.get(row)), row);
            }
            row.realmDeleted = true;
            gone.add(row);
        }
        if (gone.isEmpty()) return;
        for (RealmObject row : allRows()) {
            for (Property p : model(row.getClass()).properties.values()) {
                if (p.kind == LINK && gone.contains(p.get(row))) {
                    p.set(row, null);
                } else if (p.kind == LIST && p.linksObjects() && p.get(row) != null) {
                    ((RealmList<?>) p.get(row)).removeObjects(gone);
                }
            }
        }
        version++;
    }

    // ------------------------------------------------------------------------------------------
    // Transactions: one writer at a time; a transaction belongs to the thread that began it.

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void requireTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void begin() {
        if (inTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction. Nested transactions are not allowed.");
        }
        writeLock.lock();
        synchronized (this) {
            snapshot = new Snapshot();
        }
    }

    /**
     * Settles the objects that managed rows link to (unmanaged objects assigned by setters are
     * copied in, deleted ones dropped), then rewrites the file.
     */
    void commit() {
        requireTransaction();
        try {
            synchronized (this) {
                settle();
                snapshot = null;
                version++;
                RealmFile.save(this);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /** Restores the rows and the field values of every row as they were when the transaction began. */
    void cancel() {
        requireTransaction();
        try {
            synchronized (this) {
                snapshot.restore();
                snapshot = null;
                version++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void settle() {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        for (RealmObject row : allRows()) {
            if (row.realmDeleted) continue;
            for (Property p : model(row.getClass()).properties.values()) {
                Object value = p.get(row);
                if (p.kind == LINK) {
                    if (value != null && (((RealmObject) value).realmStore != this || ((RealmObject) value).realmDeleted)) {
                        p.set(row, link(value, done));
                    }
                } else if (p.kind == LIST) {
                    boolean settled = value instanceof RealmList && ((RealmList<?>) value).owner == row
                            && p.name.equals(((RealmList<?>) value).ownerField);
                    if (settled && p.linksObjects()) {
                        for (Object element : (RealmList<?>) value) {
                            RealmObject object = (RealmObject) element;
                            settled &= object != null && object.realmStore == this && !object.realmDeleted;
                        }
                    }
                    if (!settled) {
                        List<Object> items = new ArrayList<>();
                        if (value != null) for (Object element : (RealmList<?>) value) addElement(p, element, items, done);
                        ownedList(row, p).replaceItems(items);
                    }
                }
            }
        }
        rebuildKeys();
    }

    /** The rows and every row's field values (and list contents) when a transaction began. */
    private final class Snapshot {
        private final Map<Class<?>, LinkedHashMap<Long, RealmObject>> savedTables = new LinkedHashMap<>();
        private final Map<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
                Collection<Property> properties = model(table.getKey()).properties.values();
                for (RealmObject row : table.getValue().values()) {
                    Object[] saved = new Object[properties.size()];
                    int i = 0;
                    for (Property p : properties) {
                        Object value = p.get(row);
                        saved[i++] = value instanceof RealmList ? new SavedList((RealmList<?>) value) : value;
                    }
                    values.put(row, saved);
                }
            }
        }

        void restore() {
            for (RealmObject row : allRows()) if (!values.containsKey(row)) row.realmDeleted = true;
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, Object[]> entry : values.entrySet()) {
                RealmObject row = entry.getKey();
                row.realmDeleted = false;
                int i = 0;
                for (Property p : model(row.getClass()).properties.values()) {
                    Object value = entry.getValue()[i++];
                    p.set(row, value instanceof SavedList ? ((SavedList) value).restore() : value);
                }
            }
            rebuildKeys();
        }
    }

    private static final class SavedList {
        private final RealmList<Object> list;
        private final List<Object> items;
        private final RealmObject owner;
        private final String ownerField;

        @SuppressWarnings("unchecked")
        SavedList(RealmList<?> list) {
            this.list = (RealmList<Object>) list;
            this.items = new ArrayList<>(list.items);
            this.owner = list.owner;
            this.ownerField = list.ownerField;
        }

        RealmList<Object> restore() {
            list.replaceItems(items);
            list.owner = owner;
            list.ownerField = ownerField;
            return list;
        }
    }
}
