/*
 * A Runnable that AsyncContentLoader.startLoading submits to the shared executor. It calls
 * loadInBackground on the worker thread and posts the result to the main thread, where onTaskDone
 * compares this task with the loader's current and cancelling tasks to decide whether the data is
 * delivered.
 */
package app.loader2;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One background load of an AsyncContentLoader.
 */
public final class LoadTask implements Runnable {
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    public final AsyncContentLoader loader;
    public Future<?> future = null;

    public LoadTask(AsyncContentLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        final Object data = loader.loadInBackground();
        AsyncContentLoader.post(new Runnable() {
            @Override
            public void run() {
                loader.onTaskDone(LoadTask.this, data);
            }
        });
    }
}
