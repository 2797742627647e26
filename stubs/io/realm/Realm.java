// Stand-in for Realm's API (io.realm.Realm): Realm's native library is built for Android's libc and
// cannot load on the JVM, so the app's database is a small working object store in this package
// (rows in memory, one JSON file at getPath() rewritten on each commit and read again when it
// changed on disk, e.g. after a restore). Every instance of the default configuration shares that
// store; objects stay readable after close(). A transaction belongs to its thread; when its body
// throws, rows and field values return to how they were when it began.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    static volatile Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** A body of work that runs inside a write transaction. */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        applicationContext = application != null ? application : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(RealmStore.open(configuration));
    }

    public String getPath() {
        return store.file.getAbsolutePath();
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    // ------------------------------------------------------------------------------------------
    // Transactions

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    /** Runs the body in a transaction; if it throws, the transaction is rolled back and the exception passed on. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Runs the body at once on this thread (or, when this thread is in a transaction, right after it
     * on this thread's Looper), then posts onSuccess or onError to the Looper. Without onError a
     * failure is thrown on the Looper as Realm's background thread would.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        Runnable run = () -> {
            Throwable failure = null;
            try (Realm background = new Realm(store)) {
                background.executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                failure = e;
            }
            final Throwable error = failure;
            if (error == null) {
                if (onSuccess != null) handler.post(onSuccess::onSuccess);
            } else if (onError != null) {
                handler.post(() -> onError.onError(error));
            } else {
                handler.post(() -> {
                    throw new RealmException("Async transaction failed", error);
                });
            }
        };
        if (isInTransaction()) handler.post(run);
        else run.run();
    }

    // ------------------------------------------------------------------------------------------
    // Copying in (deep; the argument stays unmanaged, the managed object is returned)

    private <E extends RealmObject> E copyIn(E object, Map<Object, RealmObject> done) {
        store.requireTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return store.copyIn(object, done);
    }

    private <E extends RealmObject> List<E> copyIn(Iterable<E> objects) {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        List<E> managed = new ArrayList<>();
        for (E object : objects) managed.add(copyIn(object, done));
        return managed;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copyIn(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copyIn(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyIn(objects);
    }

    public void insert(RealmObject object) {
        copyIn(object, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmObject object) {
        copyIn(object, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        copyIn(objects);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store.createRow(clazz);
    }

    // ------------------------------------------------------------------------------------------
    // Copying out (deep unmanaged copies)

    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        return RealmStore.copyOut(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) copies.add(RealmStore.copyOut(object, done));
        return copies;
    }
}
