package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

/**
 * One shape serves two callers. As a ListenerSet.Event the held object must be an
 * AnalyticsListener.EventTime, and as a Task Continuation it must be a ConfigFetchHandler. The
 * wrong pairing fails with ClassCastException.
 */
public final class j_2 implements ListenerSet.Event, Continuation {
    public final int a;
    public final Object b;
    public final long c;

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
        // Kinds 0 to 2 each pick a specific collector callback, and any other kind falls through
        // to the default one.
        switch (kind) {
            case 0:
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                DefaultAnalyticsCollector.e(eventTime, timestamp, analyticsListener);
                return;
            case 1:
                AnalyticsListener.EventTime eventTime2 = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener2 = (AnalyticsListener) listener;
                DefaultAnalyticsCollector.U(eventTime2, timestamp, analyticsListener2);
                return;
            case 2:
                AnalyticsListener.EventTime eventTime3 = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener3 = (AnalyticsListener) listener;
                DefaultAnalyticsCollector.k0(eventTime3, timestamp, analyticsListener3);
                return;
            default:
                AnalyticsListener.EventTime eventTime4 = (AnalyticsListener.EventTime) owner;
                AnalyticsListener analyticsListener4 = (AnalyticsListener) listener;
                DefaultAnalyticsCollector.A(eventTime4, timestamp, analyticsListener4);
                return;
        }
    }

    @Override
    public final Object then(Task task) {
        ConfigFetchHandler configFetchHandler = (ConfigFetchHandler) this.b;
        long timestamp = this.c;
        // The timestamp given at construction is passed along with the finished task.
        return ConfigFetchHandler.b(configFetchHandler, timestamp, task);
    }
}
