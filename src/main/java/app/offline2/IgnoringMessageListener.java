package app.offline2;

import android.content.Context;
import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

/**
 * The lists' default download-message listener, which ignores the messages (each list
 * supplies its own).
 */
public final class IgnoringMessageListener implements OfflineMessageReceiver.MessageListener {
    @Override
    public final void onMessage(Context context, Intent intent) {
    }
}
