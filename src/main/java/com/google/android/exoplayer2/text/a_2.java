package com.google.android.exoplayer2.text;

import android.content.Context;
import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

/**
 * Merged lambda class. Kind 13 is the lists' default download-message listener, which ignores the
 * messages (each list supplies its own).
 */
public final class a_2 implements OfflineMessageReceiver.MessageListener {
    public final int a;

    public a_2(int kind) {
        this.a = kind;
    }

    @Override
    public final void onMessage(Context context, Intent intent) {
    }
}
