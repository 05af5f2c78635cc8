/*
 * Gives the player a listener that overrides each Player.Listener callback, in both its older and
 * newer signatures, and passes the arguments straight to the interface defaults, so attaching it
 * changes no playback behaviour. The class holds no state and all methods are final. One instance
 * can therefore be shared, and reacting to an event means editing the matching method here or
 * installing a different listener in PlayerConfig.
 */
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
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * Player listener that does no work itself. Every callback hands its unchanged arguments to
 * Player.Listener's default method of the same name, which does nothing. PlayerConfig installs a
 * new instance as the default listener, and PlayerHolder attaches it to the player, so it receives
 * every player event. The player reports some changes through both an older and a newer callback,
 * so one change can reach the defaults through two methods.
 */
public final class ListenerForwarder implements Player.Listener {
    /**
     * Receives subtitle cues grouped in a CueGroup; the List form below carries the cues without
     * the group.
     */
    @Override
    public final void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    /**
     * Older form that carries only the discontinuity reason; the three-argument form below also
     * gives the positions before and after the jump.
     */
    @Override
    public final void onPositionDiscontinuity(int i) {
        Player.Listener.super.onPositionDiscontinuity(i);
    }

    /**
     * The cues arrive as a raw List, so code added here has to cast each element to Cue.
     */
    @Override
    public final void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    /**
     * i is the discontinuity reason, such as a seek or an automatic move to the next item, and the
     * two PositionInfo values describe where playback was and where it now is.
     */
    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int i) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, i);
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    /**
     * i is the new audio session id, the id that audio effects attach to.
     */
    @Override
    public final void onAudioSessionIdChanged(int i) {
        Player.Listener.super.onAudioSessionIdChanged(i);
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    /**
     * i is the device volume level and z tells whether the device is muted.
     */
    @Override
    public final void onDeviceVolumeChanged(int i, boolean z) {
        Player.Listener.super.onDeviceVolumeChanged(i, z);
    }

    /**
     * Called after the single-event callbacks of one batch, with events naming every event that
     * fired, so a handler that needs several changes together can read them here from player.
     */
    @Override
    public final void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    /**
     * z is true while the player is loading media.
     */
    @Override
    public final void onIsLoadingChanged(boolean z) {
        Player.Listener.super.onIsLoadingChanged(z);
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        Player.Listener.super.onIsPlayingChanged(z);
    }

    /**
     * Older twin of onIsLoadingChanged that carries the same flag.
     */
    @Override
    public final void onLoadingChanged(boolean z) {
        Player.Listener.super.onLoadingChanged(z);
    }

    /**
     * j is in milliseconds.
     */
    @Override
    public final void onMaxSeekToPreviousPositionChanged(long j) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(j);
    }

    /**
     * mediaItem can be null, and i gives the reason for the transition, for example a repeat, an
     * automatic advance, a seek or a playlist change.
     */
    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int i) {
        Player.Listener.super.onMediaItemTransition(mediaItem, i);
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    /**
     * z is the new playWhenReady value and i the reason it changed.
     */
    @Override
    public final void onPlayWhenReadyChanged(boolean z, int i) {
        Player.Listener.super.onPlayWhenReadyChanged(z, i);
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    /**
     * i is one of Player.STATE_IDLE, STATE_BUFFERING, STATE_READY or STATE_ENDED.
     */
    @Override
    public final void onPlaybackStateChanged(int i) {
        Player.Listener.super.onPlaybackStateChanged(i);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int i) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        Player.Listener.super.onPlayerError(playbackException);
    }

    /**
     * Unlike onPlayerError, this is also called with null when the error is cleared.
     */
    @Override
    public final void onPlayerErrorChanged(PlaybackException playbackException) {
        Player.Listener.super.onPlayerErrorChanged(playbackException);
    }

    /**
     * Older callback that pairs playWhenReady z with playback state i; onPlayWhenReadyChanged and
     * onPlaybackStateChanged carry the same values separately.
     */
    @Override
    public final void onPlayerStateChanged(boolean z, int i) {
        Player.Listener.super.onPlayerStateChanged(z, i);
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public final void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    /**
     * i is Player.REPEAT_MODE_OFF, REPEAT_MODE_ONE or REPEAT_MODE_ALL; PlayerHolder starts the
     * player with REPEAT_MODE_OFF.
     */
    @Override
    public final void onRepeatModeChanged(int i) {
        Player.Listener.super.onRepeatModeChanged(i);
    }

    /**
     * The back and forward increments are in milliseconds; PlayerHolder sets both from integer
     * resources when it builds the player.
     */
    @Override
    public final void onSeekBackIncrementChanged(long j) {
        Player.Listener.super.onSeekBackIncrementChanged(j);
    }

    @Override
    public final void onSeekForwardIncrementChanged(long j) {
        Player.Listener.super.onSeekForwardIncrementChanged(j);
    }

    public final void onSeekProcessed() {
        // Player.Listener no longer declares this callback, so the player never calls it.
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean z) {
        Player.Listener.super.onShuffleModeEnabledChanged(z);
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean z) {
        Player.Listener.super.onSkipSilenceEnabledChanged(z);
    }

    /**
     * i and i2 are the width and height of the video surface in pixels.
     */
    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {
        Player.Listener.super.onSurfaceSizeChanged(i, i2);
    }

    /**
     * i is the reason the timeline changed.
     */
    @Override
    public final void onTimelineChanged(Timeline timeline, int i) {
        Player.Listener.super.onTimelineChanged(timeline, i);
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    /**
     * f is the player volume, from 0 to 1.
     */
    @Override
    public final void onVolumeChanged(float f) {
        Player.Listener.super.onVolumeChanged(f);
    }
}
