/*
 * Reacts to update-check completion and to update-launch failure for the playback fragment.
 * onFinished posts a DeferredAction with code 10 to the activity's UI thread, and does nothing
 * once the fragment has no activity.
 */
package app.playback;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.ixnerex.cencplayerlib.appupdate.AppUpdateLauncher;

import tasks.DeferredAction;
import tasks.TaskRunnable;
import updatecheck.UpdateCheckTask;

public final class PlayerUiListener implements AppUpdateLauncher.UpdateFailureListener, UpdateCheckTask.Callback {
    public final PlaybackFragment owner;

    public PlayerUiListener(PlaybackFragment owner2) {
        this.owner = owner2;
    }

    @Override
    public final void onFinished() {
        PlaybackFragment owner2 = this.owner;
        if (owner2.getActivity() != null) {
            owner2.getActivity().runOnUiThread(new DeferredAction(owner2, 10));
        }
    }

    @Override
    public final void onFailure() {
        PlaybackFragment owner2 = this.owner;
        Context context = owner2.getContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The task gets code 13, the fragment's context and a new PlayerUiListener on the same
        // fragment, and runs on a one-off single-thread executor.
        executor.execute(new TaskRunnable(13, context, new PlayerUiListener(owner2)));
        // its thread ends once the task has run
        executor.shutdown();
    }
}
