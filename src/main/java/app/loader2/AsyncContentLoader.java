package app.loader2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A loader whose work runs on a background thread. The result reaches the listener on the main
 * thread, unless the load was cancelled or the loader reset in the meantime.
 */
public abstract class AsyncContentLoader<D> extends ContentLoader<D> {
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public LoadTask currentTask = null;
    public LoadTask cancellingTask = null;

    public AsyncContentLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    public final void startLoading() {
        cancel();
        started = true;
        reset = false;
        abandoned = false;
        currentTask = new LoadTask(this);
        currentTask.future = executor.submit(currentTask);
    }

    @Override
    public void deliverResult(D data) {
        if (!reset && null != listener) {
            listener.onLoadComplete(this, data);
        }
    }

    /** Called on the main thread when task has ended with data. */
    public final void onTaskDone(LoadTask task, D data) {
        if (task == cancellingTask) {
            cancellingTask = null;
        } else if (task == currentTask && !abandoned) {
            currentTask = null;
            deliverResult(data);
        }
    }

    public final void reset() {
        cancel();
        reset = true;
        started = false;
        listener = null;
    }

    /** Hands the end of a task to the main thread. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
