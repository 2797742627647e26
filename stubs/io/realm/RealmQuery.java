// Stand-in for Realm's API (io.realm.RealmQuery): Realm's native library is built for Android's libc
// and cannot load on the JVM, so the app's database is a small object store in this package.
// Conditions name Java fields, or link paths such as "subject.cycle" (true when any value reached
// matches; a null link on the way matches nothing). Conditions are joined by AND; or() starts an
// alternative, and AND binds tighter: a.or().b.c means a OR (b AND c). Numbers compare by value, so
// an Integer argument matches int and long fields; a null value only matches equalTo(null),
// notEqualTo(non-null) and isNull. between() includes both ends.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * Unlike Realm, whose native engine runs queries, the conditions here are Java predicates tested
 * against each row object of the store, or against the one row found by primary key; findAll's
 * results run them again on each read.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> type;
    // Alternatives joined by OR, each a list of conditions joined by AND.
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    // equalTo on the primary key (without or()) looks the row up by its key instead of scanning.
    private boolean byKey;
    private Object keyValue;

    RealmQuery(RealmStore store, Class<E> type) {
        this.store = store;
        this.type = type;
        RealmStore.model(type);
        alternatives.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        RealmStore.Property[] path = RealmStore.path(type, fieldName);
        Predicate<Object> condition;
        if (path.length == 1) {
            condition = row -> test.test(path[0].get(row));
        } else {
            condition = row -> {
                List<Object> values = new ArrayList<>();
                RealmStore.values(row, path, 0, values);
                for (Object value : values) if (test.test(value)) return true;
                return false;
            };
        }
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        @SuppressWarnings("unchecked") int result = ((Comparable<Object>) a).compareTo(b);
        return result;
    }

    private static boolean same(Object value, Object argument) {
        if (value == null || argument == null) return value == argument;
        return compare(value, argument) == 0;
    }

    private RealmQuery<E> equal(String fieldName, Object value) {
        if (!byKey && fieldName.equals(keyName())) {
            byKey = true;
            keyValue = value;
        }
        return add(fieldName, v -> same(v, value));
    }

    private String keyName() {
        RealmStore.Property key = RealmStore.model(type).key;
        return key == null ? null : key.name;
    }

    private RealmQuery<E> notEqual(String fieldName, Object value) {
        return add(fieldName, v -> !same(v, value));
    }

    private RealmQuery<E> greater(String fieldName, Object value, boolean orEqual) {
        return add(fieldName, v -> v != null && value != null && compare(v, value) >= (orEqual ? 0 : 1));
    }

    private RealmQuery<E> less(String fieldName, Object value, boolean orEqual) {
        return add(fieldName, v -> v != null && value != null && compare(v, value) <= (orEqual ? 0 : -1));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqual(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return notEqual(fieldName, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return greater(fieldName, value, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return greater(fieldName, value, false);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return greater(fieldName, value, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return greater(fieldName, value, true);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return less(fieldName, value, false);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return less(fieldName, value, true);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return add(fieldName, v -> v != null && from != null && to != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    /** The matching rows, in insertion order, as live results. */
    public RealmResults<E> findAll() {
        List<List<Predicate<Object>>> conditions = new ArrayList<>();
        for (List<Predicate<Object>> alternative : alternatives) conditions.add(new ArrayList<>(alternative));
        boolean lookUp = byKey && conditions.size() == 1;
        Object key = keyValue;
        return new RealmResults<>(store, type, () -> find(conditions, lookUp, key, false), null);
    }

    /** Runs at once: the results are there when this returns. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> found = find(alternatives, byKey && alternatives.size() == 1, keyValue, true);
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return find(alternatives, byKey && alternatives.size() == 1, keyValue, false).size();
    }

    public Date maximumDate(String fieldName) {
        return extremeDate(fieldName, 1);
    }

    public Date minimumDate(String fieldName) {
        return extremeDate(fieldName, -1);
    }

    private Date extremeDate(String fieldName, int sign) {
        RealmStore.Property[] path = RealmStore.path(type, fieldName);
        Date result = null;
        for (E row : find(alternatives, byKey && alternatives.size() == 1, keyValue, false)) {
            List<Object> values = new ArrayList<>();
            RealmStore.values(row, path, 0, values);
            for (Object value : values) {
                if (value != null && (result == null || compare(value, result) * sign > 0)) result = (Date) value;
            }
        }
        return result;
    }

    private List<E> find(List<List<Predicate<Object>>> conditions, boolean lookUp, Object key, boolean firstOnly) {
        List<E> found = new ArrayList<>();
        List<RealmObject> rows;
        if (lookUp) {
            RealmObject row = store.findByKey(RealmStore.model(type), key);
            rows = row == null ? new ArrayList<>() : java.util.Collections.singletonList(row);
        } else {
            rows = store.rows(type);
        }
        for (RealmObject row : rows) {
            if (matches(conditions, row)) {
                found.add(type.cast(row));
                if (firstOnly) break;
            }
        }
        return found;
    }

    private static boolean matches(List<List<Predicate<Object>>> conditions, Object row) {
        for (List<Predicate<Object>> alternative : conditions) {
            boolean all = true;
            for (Predicate<Object> condition : alternative) {
                if (!condition.test(row)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }
}
