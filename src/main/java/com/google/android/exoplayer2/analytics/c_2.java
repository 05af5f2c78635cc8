/*
 * Carries an event time and a PlaybackException to each AnalyticsListener that a ListenerSet hands
 * to invoke, with the int a choosing which error callback fires.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.util.ListenerSet;

public final class c_2 implements ListenerSet.Event {
    /**
     * Set once by the constructor: 0 sends onPlayerError, and any other value, negatives included,
     * sends onPlayerErrorChanged.
     */
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final PlaybackException c;

    public c_2(AnalyticsListener.EventTime eventTime, PlaybackException playbackException, int i) {
        this.a = i;
        this.b = eventTime;
        this.c = playbackException;
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int type = this.a;
        AnalyticsListener.EventTime eventTime = this.b;
        PlaybackException playbackException = this.c;
        switch (type) {
            case 0:
                ((AnalyticsListener) obj).onPlayerError(eventTime, playbackException);
                return;
            default:
                ((AnalyticsListener) obj).onPlayerErrorChanged(eventTime, playbackException);
                return;
        }
    }
}
