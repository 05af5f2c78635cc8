/*
 * Translates ExoPlayer listener callbacks for one PlaybackFragment into transitions of its
 * PlaybackManager state and into changes to the fragment's loading view, player controls and saved
 * fields. Each transition calls a method such as buffer, ready, play, pause or seek on
 * manager.state, stores the returned state, and dispatches manager.createEvent() only when that
 * call did not throw IllegalStateException. applyPlayWhenReady is the shared play/pause step,
 * reached from play-when-ready changes, from the READY state and from seeks. A behind-live-window
 * error is recovered by re-preparing the player, while every other error goes to the fragment's
 * callback.
 */
package app.playback;

import android.text.TextUtils;
import android.view.View;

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
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

import jp.co.rapidplayer.R;

import app.params.PlaybackManager;
import app.params.PlayerCallback;
import app.params.PlayerHolder;
import clicks.ClickAction;

/**
 * Maps player events onto the PlaybackManager state and the fragment's views. Events it does not
 * handle are forwarded to Player.Listener's default methods.
 */
public final class PlayerEventListener implements Player.Listener {
    /**
     * The fragment whose playbackManager, playerHolder, views and saved fields every handler reads
     * and writes; set once by the constructor.
     */
    public final PlaybackFragment owner;

    public PlayerEventListener(PlaybackFragment owner2) {
        this.owner = owner2;
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int i) {
        Player.Listener.super.onMediaItemTransition(mediaItem, i);
    }

    /**
     * BUFFERING shows the loading view, READY hides it and reports the load and resyncs
     * play/pause, ENDED either notifies the callback or pauses, and IDLE only hides the loading
     * view; a value matching none of these four states returns without touching anything.
     */
    @Override
    public final void onPlaybackStateChanged(int i) {
        PlaybackFragment owner2 = this.owner;
        // Becomes the flag passed to applyPlayWhenReady in the READY branch; it stays true only
        // when a player exists and wants to play.
        boolean z = true;
        if (i != Player.STATE_IDLE) {
            if (i == Player.STATE_BUFFERING) {
                PlaybackManager manager = owner2.playbackManager;
                try {
                    // If buffer() throws, the assignment never happens, so manager.state keeps its
                    // previous value.
                    manager.state = manager.state.buffer();
                } catch (IllegalStateException e) {
                    // The spinner is shown even when the manager rejects the transition; the
                    // return only skips the dispatch.
                    owner2.loadingView.setVisibility(View.VISIBLE);
                    return;
                }
                manager.dispatch(manager.createEvent());
                owner2.loadingView.setVisibility(View.VISIBLE);
                return;
            } else if (i == Player.STATE_READY) {
                PlaybackManager manager2 = owner2.playbackManager;
                // a rejected state change is not dispatched
                ready: {
                    // Breaking out of this block skips the dispatch but still runs the callback,
                    // the view update and the play/pause resync below.
                    try {
                        manager2.state = manager2.state.ready();
                    } catch (IllegalStateException e) {
                        break ready;
                    }
                    manager2.dispatch(manager2.createEvent());
                }
                PlayerCallback callback = owner2.callback;
                if (callback != null) {
                    // Runs on every transition to READY, so it fires again after each
                    // buffering-to-ready cycle, not just on the first load.
                    callback.onMovieLoaded(owner2.appParams);
                }
                owner2.loadingView.setVisibility(View.GONE);
                PlayerHolder holder = owner2.playerHolder;
                Player player = holder.player;
                // A missing player counts as not wanting to play, so the manager is moved to
                // paused.
                if (player == null || !player.getPlayWhenReady()) {
                    z = false;
                }
                // Resyncs with the player; for example, a player that becomes ready with
                // playWhenReady false drives a pause() transition and its event.
                applyPlayWhenReady(z);
                return;
            } else if (i != Player.STATE_ENDED) {
                return;
            } else {
                // The resource flag chooses between handing the end of playback to the callback's
                // onStarted and pausing the manager in place.
                if (owner2.getResources().getBoolean(R.bool.AUTO_CLOSE_WHEN_ENDED)) {
                    PlayerCallback callback2 = owner2.callback;
                    if (callback2 != null) {
                        callback2.onStarted();
                    }
                } else {
                    PlaybackManager manager3 = owner2.playbackManager;
                    try {
                        manager3.state = manager3.state.pause();
                    } catch (IllegalStateException e) {
                        // Same visible result as the shared exit below, but without dispatching an
                        // event.
                        owner2.loadingView.setVisibility(View.GONE);
                        return;
                    }
                    manager3.dispatch(manager3.createEvent());
                }
            }
        }
        // Reached for IDLE and after either ENDED branch.
        owner2.loadingView.setVisibility(View.GONE);
    }

    /**
     * The change reason is ignored; only the new flag decides between play and pause.
     */
    @Override
    public final void onPlayWhenReadyChanged(boolean z, int i) {
        applyPlayWhenReady(z);
    }

    /**
     * Moves the manager to playing for true and to paused for false, dispatching an event only
     * when the transition is accepted; a rejected transition returns silently and leaves the state
     * as it was.
     */
    public final void applyPlayWhenReady(boolean z) {
        PlaybackFragment owner2 = this.owner;
        if (z) {
            PlaybackManager manager = owner2.playbackManager;
            try {
                manager.state = manager.state.play();
            } catch (IllegalStateException e) {
                return;
            }
            manager.dispatch(manager.createEvent());
            return;
        }
        PlaybackManager manager2 = owner2.playbackManager;
        try {
            manager2.state = manager2.state.pause();
        } catch (IllegalStateException e) {
            return;
        }
        manager2.dispatch(manager2.createEvent());
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        // Ends up true only when the error code is behind-live-window and a matching exception
        // sits in the cause chain.
        boolean z = false;
        if (playbackException.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // looks for a BehindLiveWindowException among the causes
            Throwable th = playbackException;
            // The walk starts at the first cause, so the top-level exception is never itself
            // tested; for a chain of one IOException, th ends null and the error is reported
            // instead of recovered.
            do {
                th = th.getCause();
            } while (th != null && !(th instanceof BehindLiveWindowException));
            z = th != null;
        }
        PlaybackFragment owner2 = this.owner;
        if (z) {
            PlayerHolder holder = owner2.playerHolder;
            // The player is moved to the default position of its current window and prepared again
            // only when the source factory has a non-empty uri; TextUtils.isEmpty treats null as
            // empty.
            if (!TextUtils.isEmpty(holder.getSourceFactory().uri)) {
                holder.player.seekToDefaultPosition();
                holder.player.prepare();
            }
            PlayerHolder holder2 = owner2.playerHolder;
            // Restores the play intent last recorded by onPositionDiscontinuity, not the player's
            // current flag.
            boolean z2 = owner2.playWhenReady;
            Player player2 = holder2.player;
            if (player2 != null) {
                player2.setPlayWhenReady(z2);
            }
        } else {
            // Errors outside the recoverable case are dropped when no callback is set.
            PlayerCallback callback = owner2.callback;
            if (callback != null) {
                callback.onPlayerError(playbackException);
            }
        }
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
        PlaybackFragment owner2 = this.owner;
        // Seeks go through the manager's seek transition and then resync play/pause; any other
        // discontinuity reason only snapshots the player into the fragment's fields.
        if (i == Player.DISCONTINUITY_REASON_SEEK) {
            PlaybackManager manager = owner2.playbackManager;
            // a rejected state change is not dispatched
            seek: {
                try {
                    manager.state = manager.state.seek();
                } catch (IllegalStateException e) {
                    break seek;
                }
                manager.dispatch(manager.createEvent());
            }
            PlayerHolder holder = owner2.playerHolder;
            Player player = holder.player;
            // With no player this passes false and so drives a pause transition.
            applyPlayWhenReady(player != null && player.getPlayWhenReady());
            return;
        }
        PlayerHolder holder2 = owner2.playerHolder;
        Player player2 = holder2.player;
        // Uses the live content position when a player exists, otherwise the position stored in
        // the holder.
        owner2.position = Long.valueOf(player2 != null ? player2.getContentPosition() : holder2.positionMs.longValue());
        PlayerHolder holder3 = owner2.playerHolder;
        // Copies the holder's media info together with the position and play intent, so all three
        // describe the same moment.
        owner2.movie = holder3.config.mediaInfo;
        Player player3 = holder3.player;
        owner2.playWhenReady = player3 != null && player3.getPlayWhenReady();
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int i) {
        PlaybackFragment owner2 = this.owner;
        PlayerHolder holder = owner2.playerHolder;
        // Nothing happens for a null holder or for an item that is not live, and nothing here
        // resets the live controls once they are shown.
        if (holder != null) {
            Player player = holder.player;
            boolean z = false;
            if (player != null && player.isCurrentMediaItemLive()) {
                z = true;
            }
            if (z) {
                if (z) {
                    PlayerView playerView = owner2.playerView;
                    // Rewind and fast-forward buttons are hidden only when the view exists.
                    if (playerView != null) {
                        playerView.setShowRewindButton(false);
                        owner2.playerView.setShowFastForwardButton(false);
                    }
                } else {
                    owner2.playerView.findViewById(R.id.exo_position).setVisibility(View.INVISIBLE);
                    owner2.playerView.findViewById(R.id.exo_duration).setVisibility(View.GONE);
                }
                // On every timeline change while the item is live, the live tag is made visible
                // and given a new ClickAction built from the fragment and 2.
                View findViewById = owner2.playerView.findViewById(R.id.tag_live);
                findViewById.setVisibility(View.VISIBLE);
                findViewById.setOnClickListener(new ClickAction(owner2, 2));
            }
        }
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters parameters) {
        // Speed is copied only when it differs, but an event is dispatched on every call, so a
        // change that leaves speed equal, such as pitch alone, still produces one.
        PlaybackManager manager = this.owner.playbackManager;
        float speed = parameters.speed;
        if (manager.speed != speed) {
            manager.speed = speed;
        }
        manager.dispatch(manager.createEvent());
    }

    /**
     * This and the remaining callbacks only forward to Player.Listener's default methods.
     */
    @Override
    public final void onCues(CueGroup group) {
        Player.Listener.super.onCues(group);
    }

    /**
     * List-based overload of onCues; cue handling is left entirely to the defaults.
     */
    @Override
    public final void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    /**
     * Single-argument overload; discontinuity handling lives in the three-argument version above.
     */
    @Override
    public final void onPositionDiscontinuity(int i) {
        Player.Listener.super.onPositionDiscontinuity(i);
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes attributes) {
        Player.Listener.super.onAudioAttributesChanged(attributes);
    }

    @Override
    public final void onAudioSessionIdChanged(int i) {
        Player.Listener.super.onAudioSessionIdChanged(i);
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo info) {
        Player.Listener.super.onDeviceInfoChanged(info);
    }

    @Override
    public final void onDeviceVolumeChanged(int i, boolean z) {
        Player.Listener.super.onDeviceVolumeChanged(i, z);
    }

    /**
     * Forwarding keeps the default behaviour; the individual callbacks in this class do the work.
     */
    @Override
    public final void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public final void onIsLoadingChanged(boolean z) {
        Player.Listener.super.onIsLoadingChanged(z);
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        Player.Listener.super.onIsPlayingChanged(z);
    }

    /**
     * Older loading callback; like onIsLoadingChanged, it is only forwarded.
     */
    @Override
    public final void onLoadingChanged(boolean z) {
        Player.Listener.super.onLoadingChanged(z);
    }

    @Override
    public final void onMaxSeekToPreviousPositionChanged(long l) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(l);
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata metadata) {
        Player.Listener.super.onMediaMetadataChanged(metadata);
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int i) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException e) {
        Player.Listener.super.onPlayerErrorChanged(e);
    }

    /**
     * Combined older callback; state and play-when-ready are handled separately in
     * onPlaybackStateChanged and onPlayWhenReadyChanged.
     */
    @Override
    public final void onPlayerStateChanged(boolean z, int i) {
        Player.Listener.super.onPlayerStateChanged(z, i);
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata metadata) {
        Player.Listener.super.onPlaylistMetadataChanged(metadata);
    }

    @Override
    public final void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public final void onRepeatModeChanged(int i) {
        Player.Listener.super.onRepeatModeChanged(i);
    }

    @Override
    public final void onSeekBackIncrementChanged(long l) {
        Player.Listener.super.onSeekBackIncrementChanged(l);
    }

    @Override
    public final void onSeekForwardIncrementChanged(long l) {
        Player.Listener.super.onSeekForwardIncrementChanged(l);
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

    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {
        Player.Listener.super.onSurfaceSizeChanged(i, i2);
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize size) {
        Player.Listener.super.onVideoSizeChanged(size);
    }

    @Override
    public final void onVolumeChanged(float f) {
        Player.Listener.super.onVolumeChanged(f);
    }
}
