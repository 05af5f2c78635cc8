/*
 * One click listener class serves several player controls, and the action code given at
 * construction picks what a click does. Action 0 opens settings, 1 acts as the back key, and any
 * other value toggles the overlay controls by calling back into PlayerActivity and posting on its
 * handler.
 */
package app.player;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import jp.co.ixnerex.cencplayerlib.player.SettingsActivity;

public final class ControlClickListener implements View.OnClickListener {

    public final int action;
    public final PlayerActivity activity;

    public ControlClickListener(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PlayerActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // Marking the exit first means a later finish() of the activity will open the
                // close URL.
                activity.exitRequested = true;
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivityForResult(intent, 0);
                break;
            case 1:
                activity.onBackPressed();
                break;
            default:
                // Visible controls are hidden right away; hidden ones go through the show path
                // below.
                if (activity.controlsVisible) {
                    activity.hideControls();
                    break;
                } else {
                    // Only the layout flags stay set, so the system bars reappear while the
                    // content keeps its full-screen layout and does not resize.
                    int visibilityMode = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    activity.getWindow().getDecorView().setSystemUiVisibility(visibilityMode);
                    activity.controlsVisible = true;
                    final Handler h = activity.handler;
                    Runnable hideTask = activity.hideSystemUiTask;
                    // A pending immersive hide is cancelled so the bars are not hidden again at
                    // once, and the controls appear 300 ms later.
                    h.removeCallbacks(hideTask);
                    Runnable showTask = activity.showControlsTask;
                    h.postDelayed(showTask, 300L);
                    break;
                }
        }
    }
}
