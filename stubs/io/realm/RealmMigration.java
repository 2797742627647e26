// Stand-in for Realm's API (io.realm.RealmMigration): Realm's native library is built for Android's
// libc and cannot load on the JVM, so the app's database is a small object store in this package.
// The migration runs when a store file of an older schema version is opened.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
