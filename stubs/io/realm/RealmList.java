// Stand-in for Realm's API (io.realm.RealmList): Realm's native library is built for Android's libc
// and cannot load on the JVM, so the app's database is a small object store in this package.
// A list is managed when it is the list field of a managed object; adding an unmanaged object to a
// managed list inside a transaction copies it in (as Realm does), other changes are settled at commit.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

public class RealmList<E> extends AbstractList<E> {

    final ArrayList<E> items = new ArrayList<>();
    // The managed object (and its field) whose list this is; null for an unmanaged list.
    transient RealmObject owner;
    transient String ownerField;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, adopt(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, adopt(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    public boolean isManaged() {
        return owner != null && owner.realmStore != null;
    }

    public boolean isValid() {
        return owner == null || owner.isValid();
    }

    /** Deletes every object of this managed list from the store (which also empties the list). */
    public void deleteAllFromRealm() {
        if (!isManaged()) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        owner.realmStore.delete(new ArrayList<>(items));
        items.clear();
        modCount++;
    }

    /** Replaces the contents without copying in (used by the store). */
    void replaceItems(java.util.Collection<? extends E> contents) {
        items.clear();
        items.addAll(contents);
        modCount++;
    }

    /** Removes the given objects (compared by identity, e.g. deleted rows) without copying in. */
    void removeObjects(java.util.Set<Object> objects) {
        if (items.removeIf(objects::contains)) modCount++;
    }

    @SuppressWarnings("unchecked")
    private E adopt(E element) {
        if (element instanceof RealmObject && isManaged() && owner.isValid()
                && owner.realmStore.inTransaction()) {
            return (E) owner.realmStore.copyIn((RealmObject) element, new IdentityHashMap<>());
        }
        return element;
    }
}
