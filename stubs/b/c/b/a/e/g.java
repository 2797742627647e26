// Stand-in for Play services' task type as the backup code names it (`b.c.b.a.e.g`): a plain, small
// local replacement. A task completes once with a result or an exception; its listeners always run
// on the main looper (posted, also when added after completion). The listeners added with an
// Activity are skipped when that Activity is already destroyed.
//   f(activity, onSuccess)   d(activity, onFailure)   b(activity, onComplete)   c(onComplete)
//   m(): succeeded   j(): the result   i(): the exception, or null
package b.c.b.a.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class g<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    g() {
    }

    void setResult(T value) {
        finish(value, null);
    }

    void setException(Exception e) {
        finish(null, e);
    }

    private void finish(T value, Exception e) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) {
            MAIN.post(listener);
        }
    }

    private g<T> add(Activity activity, Runnable listener) {
        Runnable guarded = activity == null ? listener : () -> {
            if (!activity.isDestroyed()) {
                listener.run();
            }
        };
        synchronized (this) {
            if (!complete) {
                listeners.add(guarded);
                return this;
            }
        }
        MAIN.post(guarded);
        return this;
    }

    /** Adds a listener that runs on success, while the activity lives. */
    public g<T> f(Activity activity, OnSuccessListener<? super T> listener) {
        return add(activity, () -> {
            if (m()) {
                listener.onSuccess(result);
            }
        });
    }

    /** Adds a listener that runs on failure, while the activity lives. */
    public g<T> d(Activity activity, OnFailureListener listener) {
        return add(activity, () -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    /** Adds a listener that runs on completion, while the activity lives. */
    public g<T> b(Activity activity, OnCompleteListener<T> listener) {
        return add(activity, () -> listener.onComplete(this));
    }

    /** Adds a listener that runs on completion. */
    public g<T> c(OnCompleteListener<T> listener) {
        return add(null, () -> listener.onComplete(this));
    }

    /** The exception the task failed with, or null. */
    public synchronized Exception i() {
        return exception;
    }

    /** The result; throws when the task is not complete or failed. */
    public synchronized T j() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Whether the task completed with a result. */
    public synchronized boolean m() {
        return complete && exception == null;
    }
}
