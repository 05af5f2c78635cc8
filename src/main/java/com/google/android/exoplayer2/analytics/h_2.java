/*
 * Hands an event time and a DecoderCounters object to an AnalyticsListener when audio or video is
 * enabled or disabled, with a choosing which of the four callbacks runs.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.ListenerSet;

public final class h_2 implements ListenerSet.Event {
    /**
     * 0 means audio enabled, 1 audio disabled and 2 video enabled; any other value calls
     * onVideoDisabled, so an out-of-range code such as 7 reports a video disable.
     */
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final DecoderCounters c;

    public h_2(AnalyticsListener.EventTime eventTime, int i, DecoderCounters counters) {
        this.a = i;
        this.b = eventTime;
        this.c = counters;
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int type = this.a;
        AnalyticsListener.EventTime eventTime = this.b;
        DecoderCounters decoderCounters = this.c;
        switch (type) {
            case 0:
                ((AnalyticsListener) obj).onAudioEnabled(eventTime, decoderCounters);
                return;
            case 1:
                ((AnalyticsListener) obj).onAudioDisabled(eventTime, decoderCounters);
                return;
            case 2:
                ((AnalyticsListener) obj).onVideoEnabled(eventTime, decoderCounters);
                return;
            default:
                ((AnalyticsListener) obj).onVideoDisabled(eventTime, decoderCounters);
                return;
        }
    }
}
