package app.offline;

import android.os.Handler;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;

/**
 * Index 0 shows the pending errors as a system error and clears them. Index 1 re-posts itself as
 * index 2, which does nothing when run.
 */
public final class DeferredTask implements Runnable {
    public final int index;
    public final OfflineContentFragment.Callback receiver;

    public DeferredTask(OfflineContentFragment.Callback receiver, int index){
        this.index = index;
        this.receiver = receiver;
    }

    @Override
    public final void run() {

        switch (index) {
            case 0:
                String text = DownloadState.getLastError();
                DownloadState.clearLastError();
                this.receiver.fragment.dialogController.showSystemError(text);
                return;
            case 1:
                // new Handler() uses the calling thread's Looper, so index 1 must run on a looper
                // thread.
                new Handler().post(new DeferredTask(receiver, 2));
                return;
            default:
                return;
        }
    }
}
