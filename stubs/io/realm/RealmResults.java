// Stand-in for Realm's API (io.realm.RealmResults): Realm's native library is built for Android's
// libc and cannot load on the JVM, so the app's database is a small object store in this package.
// Results are live: they run their query again once rows were added, deleted or committed, and keep
// insertion order unless sorted. Iterating walks the rows as they were when the iteration began.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> type;
    private final Supplier<List<E>> query;
    private final Comparator<Object> order;
    private List<E> rows;
    private long seenVersion;

    RealmResults(RealmStore store, Class<E> type, Supplier<List<E>> query, Comparator<Object> order) {
        this.store = store;
        this.type = type;
        this.query = query;
        this.order = order;
    }

    private List<E> rows() {
        long version = store.version;
        if (rows == null || version != seenVersion) {
            List<E> found = query.get();
            if (order != null) found.sort(order);
            rows = Collections.unmodifiableList(found);
            seenVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(store, type, query, comparator(fieldName, sortOrder));
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(store, type, query,
                comparator(fieldName1, sortOrder1).thenComparing(comparator(fieldName2, sortOrder2)));
    }

    /** Orders by the field's value (or the first value along a link path); nulls come first. */
    private Comparator<Object> comparator(String fieldName, Sort sortOrder) {
        RealmStore.Property[] path = RealmStore.path(type, fieldName);
        Comparator<Object> ascending = (a, b) -> RealmQuery.compare(value(a, path), value(b, path));
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    private static Object value(Object row, RealmStore.Property[] path) {
        List<Object> values = new ArrayList<>(1);
        RealmStore.values(row, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Deletes every row of these results; false when there were none. */
    public boolean deleteAllFromRealm() {
        List<E> found = new ArrayList<>(rows());
        store.delete(found);
        return !found.isEmpty();
    }

    public E first() {
        List<E> found = rows();
        if (found.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return found.get(0);
    }
}
