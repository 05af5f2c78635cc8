/*
 * Sends one boolean state change with its event time to an AnalyticsListener; a chooses among four
 * callbacks, and c reaches the listener unchanged.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.ListenerSet;

public final class e_2 implements ListenerSet.Event {
    /**
     * 0 means loading, 1 is-playing and 2 shuffle mode; any other value, such as 3 or -1, falls
     * through to onSkipSilenceEnabledChanged.
     */
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final boolean c;

    public e_2(AnalyticsListener.EventTime eventTime, int i, boolean z) {
        this.a = i;
        this.b = eventTime;
        this.c = z;
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int type = this.a;
        AnalyticsListener.EventTime eventTime = this.b;
        boolean value = this.c;
        switch (type) {
            // A loading change reaches the same listener twice, first through onLoadingChanged and
            // then through onIsLoadingChanged, both with the same value.
            case 0:
                ((AnalyticsListener) obj).onLoadingChanged(eventTime, value);
                ((AnalyticsListener) obj).onIsLoadingChanged(eventTime, value);
                return;
            case 1:
                ((AnalyticsListener) obj).onIsPlayingChanged(eventTime, value);
                return;
            case 2:
                ((AnalyticsListener) obj).onShuffleModeChanged(eventTime, value);
                return;
            default:
                ((AnalyticsListener) obj).onSkipSilenceEnabledChanged(eventTime, value);
                return;
        }
    }
}
