/*
 * Delivers a media-load-data event to an AnalyticsListener when a ListenerSet invokes it.
 * Depending on the kind, it reports either a downstream format change or an upstream discard.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.util.ListenerSet;

public final class l_2 implements ListenerSet.Event {
    /**
     * Only 0 means a downstream format change; any other value falls through to the
     * upstream-discarded callback.
     */
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final MediaLoadData c;

    public l_2(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData, int kind) {
        this.a = kind;
        this.b = eventTime;
        this.c = mediaLoadData;
    }

    @Override
    public final void invoke(Object listener) {
        int kind = this.a;
        AnalyticsListener.EventTime eventTime = this.b;
        MediaLoadData mediaLoadData = this.c;
        switch (kind) {
            case 0:
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                analyticsListener.onDownstreamFormatChanged(eventTime, mediaLoadData);
                return;
            default:
                AnalyticsListener analyticsListener2 = (AnalyticsListener) listener;
                analyticsListener2.onUpstreamDiscarded(eventTime, mediaLoadData);
                return;
        }
    }
}
