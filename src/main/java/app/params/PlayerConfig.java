/*
 * Holds the settings that PlayerHolder reads to build a player and its source. The constructor
 * fills in defaults, and callers then adjust the public fields. userAgent starts null and must be
 * set before createDataSourceFactory runs, because that method calls isEmpty on it.
 */
package app.params;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.Player;

public final class PlayerConfig {

    public final Context context;
    public String userAgent;
    public final int displayMode;

    public boolean tunnelingEnabled;
    public boolean playWhenReady;
    public String defaultLanguage;

    public int initialBitrate;
    public Player.Listener listener;
    public int minBufferMs;
    public int maxBufferMs;
    public MediaDescriptor mediaInfo;

    public PlayerConfig(FragmentActivity context) {
        this.context = context;
        this.listener = new ListenerForwarder();
        this.mediaInfo = new MediaDescriptor();
        this.playWhenReady = false;
        this.tunnelingEnabled = false;
        this.displayMode = 1;
        // Initial bandwidth estimate in bits per second, here 800 kbps, used until real
        // measurements arrive.
        this.initialBitrate = 800000;
        // Despite their names, these two values become the adaptive selector's minimum buffered
        // time before raising quality and maximum before lowering it.
        this.minBufferMs = 10000;
        this.maxBufferMs = 25000;
    }
}
