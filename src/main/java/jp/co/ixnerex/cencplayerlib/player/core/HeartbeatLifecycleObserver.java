package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.lifecycle.c_2;

import com.google.android.exoplayer2.util.Util;

public class HeartbeatLifecycleObserver implements c_2 {
    @Override
    public final void b() {
        throw null;
    }
	
    @Override
    public final void onPause() {
        // At API 23 and below this work is tied to resume/pause, above it to start/stop, the same
        // split as PlayerLifecycleObserver.
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public final void onResume() {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public final void onStart() {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }

    @Override
    public final void onStop() {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }

    @Override
    public final void onDestroy() {
        throw null;
    }
}
