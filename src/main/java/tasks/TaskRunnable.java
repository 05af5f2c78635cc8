package tasks;

import android.content.Context;

import updatecheck.UpdateCheckTask;

/**
 * Work run off the UI thread once the app update check is over (kind 13); it then calls back.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final UpdateCheckTask.Callback callback;

    public TaskRunnable(int kind, Context context, UpdateCheckTask.Callback callback) {
        this.kind = kind;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onFinished();
    }
}
