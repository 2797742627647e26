// Stand-in for Realm's API (io.realm.exceptions.RealmException): Realm's native library is built
// for Android's libc and cannot load on the JVM, so the app's database is a small object store in
// io.realm. Thrown when the store cannot be read or written.
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
