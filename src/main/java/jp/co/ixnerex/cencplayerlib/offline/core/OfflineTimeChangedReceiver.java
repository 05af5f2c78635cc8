/*
 * On ACTION_TIME_CHANGED, stores the received context and starts OfflineDateTimeCheckRunnable on a
 * new thread; other actions are ignored.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ACTION_TIME_CHANGED (Intent#ACTION_TIME_CHANGED) を受け取る{@link BroadcastReceiver}.
 */
public class OfflineTimeChangedReceiver extends BroadcastReceiver {
    public Context context = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.context = context;
        final String action = intent.getAction();
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            final Runnable dateAndTimeChecker = new OfflineDateTimeCheckRunnable(this.context);
            // The check sleeps and makes network calls, so it is not run inline in onReceive.
            new Thread(dateAndTimeChecker).start();
        }
    }
}
