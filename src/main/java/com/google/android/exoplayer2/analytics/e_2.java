package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.ListenerSet;

public final class e_2 implements ListenerSet.Event {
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
            case 0:
                DefaultAnalyticsCollector.n(eventTime, value, (AnalyticsListener) obj);
                return;
            case 1:
                DefaultAnalyticsCollector.q(eventTime, value, (AnalyticsListener) obj);
                return;
            case 2:
                DefaultAnalyticsCollector.c(eventTime, value, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.g0(eventTime, value, (AnalyticsListener) obj);
                return;
        }
    }
}
