package app.offline2;

import android.content.Context;
import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

/**
 * The lists' default download-message listener (kind 13), which ignores the messages (each list
 * supplies its own).
 */
public final class IgnoringMessageListener implements OfflineMessageReceiver.MessageListener {
    public final int kind;

    public IgnoringMessageListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMessage(Context context, Intent intent) {
    }
}
