/*
 * Carries one load event to an AnalyticsListener when a ListenerSet invokes it, as an event time,
 * load info and media data. The kind chosen at construction decides whether it reports a load
 * started, completed or canceled. All three values are forwarded unchanged.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.util.ListenerSet;

public final class k_2 implements ListenerSet.Event {
    /**
     * 0 selects onLoadStarted and 1 selects onLoadCompleted. Every other value selects
     * onLoadCanceled, so an out-of-range kind still reports a cancellation.
     */
    public final int a;
    public final AnalyticsListener.EventTime b;
    public final LoadEventInfo c;
    public final MediaLoadData d;

    /**
     * The kind is the last argument, although it is the first field.
     */
    public k_2(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int kind) {
        this.a = kind;
        this.b = eventTime;
        this.c = loadEventInfo;
        this.d = mediaLoadData;
    }

    @Override
    public final void invoke(Object listener) {
        int kind = this.a;
        AnalyticsListener.EventTime eventTime = this.b;
        LoadEventInfo loadEventInfo = this.c;
        MediaLoadData mediaLoadData = this.d;
        switch (kind) {
            case 0:
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                analyticsListener.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
                return;
            case 1:
                AnalyticsListener analyticsListener2 = (AnalyticsListener) listener;
                analyticsListener2.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
                return;
            default:
                AnalyticsListener analyticsListener3 = (AnalyticsListener) listener;
                analyticsListener3.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData);
                return;
        }
    }
}
