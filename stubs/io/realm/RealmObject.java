// Stand-in for Realm's API (io.realm.RealmObject): Realm's native library is built for Android's
// libc and cannot load on the JVM, so the app's database is a small object store in this package.
// A managed object is the model instance itself (one per row); an object built with `new` stays
// unmanaged until it is copied in, and copying in never makes the argument managed.
package io.realm;

public abstract class RealmObject {

    // Set while the object is a row of the store (transient: neither stored nor serialised).
    transient RealmStore realmStore;
    // True once the row was deleted, rolled back or the store was read again from its file.
    transient boolean realmDeleted;
    // The row number, also the row's id in the store file.
    transient long realmRow;

    /** Unmanaged objects are always valid; managed ones until their row is gone. */
    public final boolean isValid() {
        return realmStore == null || !realmDeleted;
    }

    /** Deletes the row, removing it from every list and clearing every link that pointed to it. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realmDeleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        }
        realmStore.delete(java.util.Collections.singletonList(this));
    }
}
