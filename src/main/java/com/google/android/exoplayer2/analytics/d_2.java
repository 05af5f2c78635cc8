/*
 * Delivers a decoder-released notification to an AnalyticsListener, passing the event time and the
 * string given to the constructor, with a picking audio or video.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.ListenerSet;

public final class d_2 implements ListenerSet.Event {
    /**
     * 0 calls onAudioDecoderReleased and every other value calls onVideoDecoderReleased, so a
     * caller must pass exactly 0 for audio.
     */
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final String c;

    public d_2(AnalyticsListener.EventTime eventTime, String str, int i) {
        this.a = i;
        this.b = eventTime;
        this.c = str;
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int type = this.a;
        AnalyticsListener.EventTime eventTime = this.b;
        String str = this.c;
        switch (type) {
            case 0:
                ((AnalyticsListener) obj).onAudioDecoderReleased(eventTime, str);
                return;
            default:
                ((AnalyticsListener) obj).onVideoDecoderReleased(eventTime, str);
                return;
        }
    }
}
