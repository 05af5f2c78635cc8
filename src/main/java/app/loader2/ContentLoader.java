/*
 * Holds the shared state of a content loader: its id, completion listener, lifecycle flags and the
 * application context. cancel() treats the instance as an AsyncContentLoader and works on its
 * current and cancelling tasks, so calling it on any other subclass fails at the cast. toString
 * gives a short debug tag with the id.
 */
package app.loader2;

import android.content.Context;

import androidx.core.util.DebugUtils;

public class ContentLoader<D> {
    public int loadId;
    public OnLoadCompleteListener<D> listener;
    public boolean contentChanged = false;
    public final Context appContext;
    public boolean abandoned = false;
    /**
     * A new loader starts in the reset, not started, not abandoned state.
     */
    public boolean reset = true;
    public boolean started = false;
    public boolean processingChange = false;

    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(ContentLoader<D> loader, D data);
    }

    public void deliverResult(D data) {
        // not supported by the base class
        throw null;
    }

    public final void cancel() {
        AsyncContentLoader asyncContentLoader = (AsyncContentLoader) this;
        // With no current task there is nothing to cancel and no flag changes.
        if (asyncContentLoader.currentTask != null) {
            if (!asyncContentLoader.started) {
                asyncContentLoader.contentChanged = true;
            }
            // While an earlier cancellation is still pending, the new current task is only
            // dropped; its future is not cancelled.
            if (asyncContentLoader.cancellingTask != null) {
                asyncContentLoader.currentTask = null;
                return;
            }
            LoadTask loadTask = asyncContentLoader.currentTask;
            // The flag is set before future.cancel(false), so a task that is already running and
            // cannot be cancelled can still see the request, since cancel(false) does not
            // interrupt it.
            loadTask.cancelRequested.set(true);
            if (loadTask.future.cancel(false)) {
                // The task is tracked as cancelling only when its future accepted the cancel; the
                // current task is cleared on either path.
                asyncContentLoader.cancellingTask = asyncContentLoader.currentTask;
            }
            asyncContentLoader.currentTask = null;
        }
    }

    public ContentLoader(Context context) {
        // Keeps the application context rather than the one passed in, so the loader does not hold
        // a shorter-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final String toString() {
        // Yields text like "ContentLoader{hash id=5}": the helper appends the simple class name, a
        // brace and an identity hash, and the id and closing brace follow.
        StringBuilder sb = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        sb.append(" id=");
        sb.append(this.loadId);
        sb.append("}");
        return sb.toString();
    }
}
