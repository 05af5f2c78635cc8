package app.params;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.k0_2;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * Player listener that does no work itself. Every callback hands this instance and its unchanged
 * arguments to one static method of k0_2. PlayerConfig installs a new instance as the default
 * listener, and PlayerHolder attaches it to the player, so it receives every player event. The
 * player reports some changes through both an older and a newer callback, so one change can reach
 * k0_2 through two methods.
 */
public final class ListenerForwarder implements Player.Listener {
    @Override
    public final void onCues(CueGroup cueGroup) {
        k0_2.d(this, cueGroup);
    }

    @Override
    public final void onPositionDiscontinuity(int i) {
        k0_2.x(this, i);
    }

    @Override
    public final void onCues(List list) {
        k0_2.e(this, list);
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo olPosition, Player.PositionInfo newPosition, int i) {
        k0_2.y(this, olPosition, newPosition, i);
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        k0_2.a(this, audioAttributes);
    }

    @Override
    public final void onAudioSessionIdChanged(int i) {
        k0_2.b(this, i);
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
        k0_2.c(this, commands);
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        k0_2.f(this, deviceInfo);
    }

    @Override
    public final void onDeviceVolumeChanged(int i, boolean z) {
        k0_2.g(this, i, z);
    }

    /**
     * The player calls onEvents after the individual callbacks for the same changes, so handling a
     * change here and in those callbacks repeats the work.
     */
    @Override
    public final void onEvents(Player player, Player.Events events) {
        k0_2.h(this, player, events);
    }

    @Override
    public final void onIsLoadingChanged(boolean z) {
        k0_2.i(this, z);
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        k0_2.j(this, z);
    }

    @Override
    public final void onLoadingChanged(boolean z) {
        k0_2.k(this, z);
    }

    @Override
    public final void onMaxSeekToPreviousPositionChanged(long j) {
        k0_2.l(this, j);
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int i) {
        k0_2.m(this, mediaItem, i);
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        k0_2.n(this, mediaMetadata);
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        k0_2.o(this, metadata);
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean z, int i) {
        k0_2.p(this, z, i);
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        k0_2.q(this, playbackParameters);
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        k0_2.r(this, i);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int i) {
        k0_2.s(this, i);
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        k0_2.t(this, playbackException);
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException playbackException) {
        k0_2.u(this, playbackException);
    }

    /**
     * Older combined state callback. The same change also arrives through onPlaybackStateChanged
     * and onPlayWhenReadyChanged.
     */
    @Override
    public final void onPlayerStateChanged(boolean z, int i) {
        k0_2.v(this, z, i);
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        k0_2.w(this, mediaMetadata);
    }

    @Override
    public final void onRenderedFirstFrame() {
        k0_2.z(this);
    }

    @Override
    public final void onRepeatModeChanged(int i) {
        k0_2.A(this, i);
    }

    @Override
    public final void onSeekBackIncrementChanged(long j) {
        k0_2.B(this, j);
    }

    @Override
    public final void onSeekForwardIncrementChanged(long j) {
        k0_2.C(this, j);
    }

    public final void onSeekProcessed() {
        k0_2.D(this);
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean z) {
        k0_2.E(this, z);
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean z) {
        k0_2.F(this, z);
    }

    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {
        k0_2.G(this, i, i2);
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int i) {
        k0_2.H(this, timeline, i);
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        k0_2.I(this, trackSelectionParameters);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        k0_2.J(this, tracks);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        k0_2.K(this, videoSize);
    }

    @Override
    public final void onVolumeChanged(float f) {
        k0_2.L(this, f);
    }
}
