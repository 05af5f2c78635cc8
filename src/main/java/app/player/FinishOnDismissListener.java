/*
 * Finishes the player activity when its dialog is dismissed by any means, so closing the error
 * dialog ends playback.
 */
package app.player;

import android.content.DialogInterface;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {

    public final PlayerActivity activity;

    public FinishOnDismissListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
