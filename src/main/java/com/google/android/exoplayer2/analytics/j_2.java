/*
 * Wraps one AnalyticsListener callback that takes an event time and a long, so that a ListenerSet
 * can deliver it to each registered listener through invoke. The kind value chosen at construction
 * selects which of four callbacks runs. The held object and the long are passed to that callback
 * unchanged.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.ListenerSet;

/**
 * The held object must be an AnalyticsListener.EventTime: the cases cast it, so any other type
 * fails with ClassCastException.
 */
public final class j_2 implements ListenerSet.Event {
    /**
     * Selects the callback: 0 is audio position advancing, 1 is the seek-back increment, 2 is the
     * seek-forward increment, and any other value is the max seek-to-previous position.
     */
    public final int a;
    public final Object b;
    /**
     * Passed as the long argument of whichever callback the kind selects.
     */
    public final long c;

    /**
     * The argument order differs from the field order, and the kind comes last.
     */
    public j_2(Object owner, long timestamp, int kind) {
        this.a = kind;
        this.b = owner;
        this.c = timestamp;
    }

    @Override
    public final void invoke(Object listener) {
        int kind = this.a;
        long timestamp = this.c;
        Object owner = this.b;
        // Each case also casts the listener to AnalyticsListener, so a set holding any other
        // listener type throws ClassCastException here.
        switch (kind) {
            case 0:
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                analyticsListener.onAudioPositionAdvancing(eventTime, timestamp);
                return;
            case 1:
                AnalyticsListener.EventTime eventTime2 = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener2 = (AnalyticsListener) listener;
                analyticsListener2.onSeekBackIncrementChanged(eventTime2, timestamp);
                return;
            case 2:
                AnalyticsListener.EventTime eventTime3 = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener3 = (AnalyticsListener) listener;
                analyticsListener3.onSeekForwardIncrementChanged(eventTime3, timestamp);
                return;
            default:
                AnalyticsListener.EventTime eventTime4 = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener4 = (AnalyticsListener) listener;
                analyticsListener4.onMaxSeekToPreviousPositionChanged(eventTime4, timestamp);
                return;
        }
    }
}
