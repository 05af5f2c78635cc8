/*
 * Thin static wrappers around the platform's android.media.metrics builders. The no-argument
 * builder methods and k create fresh NetworkEvent, PlaybackErrorEvent, PlaybackMetrics,
 * PlaybackStateEvent and TrackChangeEvent builders, and the other methods set one field on a
 * TrackChangeEvent builder in place. Those platform classes exist only from Android API level 31,
 * so any caller must already be running on such a device before it reaches this code.
 */
package com.google.android.exoplayer2.analytics;

import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

// Outlined calls that create and fill android.media.metrics builders.
public final class b0_2 {
    public static void A() {
    }

    public static void B(TrackChangeEvent.Builder builder, int i) {
        builder.setHeight(i);
    }

    public static void C() {
    }

    public static void D(TrackChangeEvent.Builder builder, int i) {
        builder.setChannelCount(i);
    }

    public static NetworkEvent.Builder b() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackErrorEvent.Builder c() {
        return new PlaybackErrorEvent.Builder();
    }

    public static PlaybackMetrics.Builder f() {
        return new PlaybackMetrics.Builder();
    }

    public static PlaybackStateEvent.Builder g() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The int is handed unchanged to the platform constructor as the event's track type; none of
     * the setters below touches it.
     */
    public static TrackChangeEvent.Builder k(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    public static void m() {
    }

    /**
     * p and u differ only in the constant passed to setTrackState, 0 here and 1 in u, so a caller
     * picks the track state by choosing which one to call.
     */
    public static void p(TrackChangeEvent.Builder builder) {
        builder.setTrackState(0);
    }

    /**
     * The builder's own return value is dropped, so each setter here works only by changing the
     * builder passed in, and the caller keeps using its own reference.
     */
    public static void q(TrackChangeEvent.Builder builder, float f) {
        builder.setVideoFrameRate(f);
    }

    public static void r(TrackChangeEvent.Builder builder, int i) {
        builder.setTrackChangeReason(i);
    }

    public static void s(TrackChangeEvent.Builder builder, String str) {
        builder.setContainerMimeType(str);
    }

    public static void t() {
    }

    public static void u(TrackChangeEvent.Builder builder) {
        builder.setTrackState(1);
    }

    public static void v(TrackChangeEvent.Builder builder, int i) {
        builder.setBitrate(i);
    }

    public static void w(TrackChangeEvent.Builder builder, String str) {
        builder.setSampleMimeType(str);
    }

    public static void x() {
    }

    public static void y(TrackChangeEvent.Builder builder, int i) {
        builder.setWidth(i);
    }

    public static void z(TrackChangeEvent.Builder builder, String str) {
        builder.setCodecName(str);
    }
}
