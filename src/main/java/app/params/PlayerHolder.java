/*
 * Builds and keeps one ExoPlayer and one PlaybackSource for a PlayerConfig, each created on first
 * use and reused afterwards. initializePlayer wires a bandwidth meter seeded with the configured
 * bitrate, an adaptive track selector, optional tunneling and seek increments from resources, then
 * attaches the config's listener. createDataSourceFactory supplies data sources that use the
 * configured user agent or one derived from the package. positionMs and durationMs are public
 * fields that start at 0.
 */
package app.params;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import jp.co.rapidplayer.R;

public final class PlayerHolder {

    public final app.params.PlayerConfig config;
    public Long positionMs = 0L;
    /**
     * durationMs starts from the same boxed 0 as positionMs; Long is immutable, so assigning
     * either one later never changes the other.
     */
    public Long durationMs = positionMs;
    public PlaybackSource sourceFactory;
    public ExoPlayer player;

    /**
     * The returned factory opens file, asset and content URIs itself and hands http and https URIs
     * to the HTTP factory built here.
     */
    public final DefaultDataSource.Factory createDataSourceFactory() {
        Context context = this.config.context;
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        String Uat;

        // fall back to the default user agent of this package
        if (this.config.userAgent.isEmpty()) {
            Uat = Util.getUserAgent(context, context.getPackageName());
        } else {
            Uat = this.config.userAgent;
        }
        DefaultHttpDataSource.Factory newHttpDataSourceFactory = factory.setUserAgent(Uat);

        return new DefaultDataSource.Factory(context, newHttpDataSourceFactory);
    }

    public PlayerHolder(app.params.PlayerConfig params) {
        this.config = params;
    }

    /**
     * Does nothing when a player already exists, so repeated calls keep the first player, and
     * config changes made afterwards are not applied to it.
     */
    public final void initializePlayer() {
        ExoPlayer player = this.player;

        if (player == null) {
            app.params.PlayerConfig params = this.config;

            Context context = params.context;
            DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(params.context);
            long initialBitrateEstimate = params.initialBitrate;

            builder.setInitialBitrateEstimate(initialBitrateEstimate);
            DefaultBandwidthMeter bandwidthMeter = builder.build();
            // Quality rises only after minBufferMs of buffer and falls only when less than
            // maxBufferMs remains. At least 25000 ms is kept after a discard, and 0.7 of the
            // estimate is treated as usable; with the default 800000 bps, about 560000 bps is
            // usable at start.
            AdaptiveTrackSelection.Factory meterFactory = new AdaptiveTrackSelection.Factory(params.minBufferMs, params.maxBufferMs, 25000, 0.7F);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(params.context, meterFactory);

            if (params.tunnelingEnabled)
            {
                // Builds fresh parameters from the defaults with tunneling turned on and replaces
                // the selector's parameters with them.
                DefaultTrackSelector.Parameters.Builder builderA = new DefaultTrackSelector.Parameters.Builder(params.context);
                builderA.setTunnelingEnabled(true);
                trackSelector.setParameters(builderA);
            }
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(params.context);
            // Both resource integers are used as milliseconds for the seek back and seek forward
            // steps.
            int integer = context.getResources().getInteger(R.integer.value_quick_rewind_range);
            long quickRandeMs = integer;

            playerBuilder.setBandwidthMeter(bandwidthMeter);
            playerBuilder.setSeekBackIncrementMs(quickRandeMs);
            integer = context.getResources().getInteger(R.integer.value_fast_forward_range);

            long fastRandeMs = integer;

            playerBuilder.setSeekForwardIncrementMs(fastRandeMs);
            playerBuilder.setTrackSelector(trackSelector);
            this.player = playerBuilder.build();

            ExoPlayer player2 = this.player;

            boolean playWhenReady = params.playWhenReady;

            // The listener is added before the next calls, so it also hears any events they cause.
            player2.addListener(params.listener);
            player2.setPlayWhenReady(playWhenReady);
            player2.setRepeatMode(Player.REPEAT_MODE_OFF);

        }
    }

    /**
     * Built once from config.mediaInfo and displayMode; later changes to those config fields do
     * not reach the cached source.
     */
    public final PlaybackSource getSourceFactory() {
        PlaybackSource playbackSource;
        playbackSource = this.sourceFactory;

        if (playbackSource == null) {
            app.params.PlayerConfig params = this.config;
            playbackSource = new PlaybackSource(params.mediaInfo, this.config.displayMode);
            this.sourceFactory = playbackSource;
        }

        return playbackSource;
    }
}
