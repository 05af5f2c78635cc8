/*
 * Switches the home screen's tab in two stages: mode 0 calls preparePageChange() and reposts a
 * mode-1 copy 100 ms later, while any other mode selects the tab stored under the key.
 */
package app.offline.ui;

import android.os.Handler;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

public final class DelayedHomeAction implements Runnable {
    public final int mode;
    public final HomeActivity activity;
    public final String key;

    public DelayedHomeAction(final HomeActivity activity, final String key, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Any nonzero mode lands here, including the mode-1 copy that case 0 posts.
            default: {
                this.activity.tabAdapter.selectTab(this.key);
                return;
            }
            case 0: {
                this.activity.preparePageChange();
                // Select the page a moment later
                new Handler().postDelayed(new DelayedHomeAction(this.activity, this.key, 1), 100L);
                return;
            }
        }
    }
}
