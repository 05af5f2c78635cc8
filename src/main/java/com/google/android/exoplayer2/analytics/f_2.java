/*
 * Sends an event time plus an int and a boolean to an AnalyticsListener, using a to choose among
 * the device volume, play-when-ready and player state callbacks.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.ListenerSet;

public final class f_2 implements ListenerSet.Event {
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final int d;
    public final boolean c;

    /**
     * Always selects case 0, so new f_2(t, 5, true) ends in onDeviceVolumeChanged(t, 5, true).
     */
    public f_2(AnalyticsListener.EventTime eventTime, int i, boolean z) {
        this.a = 0;
        this.b = eventTime;
        this.d = i;
        this.c = z;
    }

    /**
     * Takes the boolean before the int; type 0 still reaches onDeviceVolumeChanged, 1 calls
     * onPlayWhenReadyChanged and any other value onPlayerStateChanged.
     */
    public f_2(AnalyticsListener.EventTime eventTime, boolean z, int i, int type) {
        this.a = type;
        this.b = eventTime;
        this.c = z;
        this.d = i;
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int type = this.a;
        int value = this.d;
        AnalyticsListener.EventTime eventTime = this.b;
        boolean state = this.c;
        switch (type) {
            // Here the int goes before the boolean, the reverse of the other two cases.
            case 0:
                ((AnalyticsListener) obj).onDeviceVolumeChanged(eventTime, value, state);
                return;
            case 1:
                ((AnalyticsListener) obj).onPlayWhenReadyChanged(eventTime, state, value);
                return;
            default:
                ((AnalyticsListener) obj).onPlayerStateChanged(eventTime, state, value);
                return;
        }
    }
}
