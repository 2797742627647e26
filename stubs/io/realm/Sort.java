// Stand-in for Realm's API (io.realm.Sort): Realm's native library is built for Android's libc and
// cannot load on the JVM, so the app's database is a small object store in this package.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
