// Stand-in for Play services' task helpers as the backup code names them (`b.c.b.a.e.j`): a plain,
// small local replacement. b(executor, callable) runs the callable on the executor and returns the
// task that completes with its result or its exception; forResult gives a task already complete
// (used by the sign-in stand-in).
package b.c.b.a.e;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class j {
    private j() {
    }

    public static <T> g<T> b(Executor executor, Callable<T> callable) {
        g<T> task = new g<>();
        executor.execute(() -> {
            T value;
            try {
                value = callable.call();
            } catch (Exception e) {
                task.setException(e);
                return;
            }
            task.setResult(value);
        });
        return task;
    }

    public static <T> g<T> forResult(T value) {
        g<T> task = new g<>();
        task.setResult(value);
        return task;
    }
}
