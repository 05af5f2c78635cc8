/*
 * Delayed task posted on PlayerActivity's handler whose action code selects the work: 0 puts the
 * system bars into sticky immersive full screen, and any other value calls hideControls.
 */
package app.player;

import android.view.View;

public final class SystemUiRunnable implements Runnable {

    public final int action;
    public final PlayerActivity activity;

    public SystemUiRunnable(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PlayerActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // The layout flags keep content under the bars so hiding them causes no resize;
                // sticky immersive lets a swipe reveal the bars briefly before they hide again.
                int visibilityMode = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
                activity.getWindow().getDecorView().setSystemUiVisibility(visibilityMode);
                break;
            default:
                activity.hideControls();
                break;
        }
    }
}
