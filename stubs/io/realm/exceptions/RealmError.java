// Stand-in for Realm's API (io.realm.exceptions.RealmError): Realm's native library is built for
// Android's libc and cannot load on the JVM, so the app's database is a small object store in
// io.realm. The app throws it itself to abandon a transaction.
package io.realm.exceptions;

public class RealmError extends Error {

    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
