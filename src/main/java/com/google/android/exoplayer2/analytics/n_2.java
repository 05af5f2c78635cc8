/*
 * Forwards an input format change, together with its decoder reuse evaluation, to an
 * AnalyticsListener when a ListenerSet invokes it. Kind 0 reports audio and any other value
 * reports video.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.util.ListenerSet;

public final class n_2 implements ListenerSet.Event {
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final Format c;
    /**
     * Passed only to the three-argument overload; the two-argument call carries just the event
     * time and the format.
     */
    public final DecoderReuseEvaluation d;

    public n_2(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation, int kind) {
        this.a = kind;
        this.b = eventTime;
        this.c = format;
        this.d = decoderReuseEvaluation;
    }

    @Override
    public final void invoke(Object listener) {
        int kind = this.a;
        Format format = this.c;
        AnalyticsListener.EventTime eventTime = this.b;
        DecoderReuseEvaluation decoderReuseEvaluation = this.d;
        // Each branch calls the two-argument overload and then the three-argument overload, so a
        // listener that overrides either form is notified. A listener that overrides both gets two
        // calls for the same change.
        switch (kind) {
            case 0:
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                analyticsListener.onAudioInputFormatChanged(eventTime, format);
                analyticsListener.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                return;
            default:
                AnalyticsListener analyticsListener2 = (AnalyticsListener) listener;
                analyticsListener2.onVideoInputFormatChanged(eventTime, format);
                analyticsListener2.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                return;
        }
    }
}
