/*
 * Lifecycle observer with the same API-level split as PlayerLifecycleObserver. Pause and resume
 * act only at API 23 or lower, start and stop act only above 23, and create and destroy act on
 * every level. The body of each acting callback is a throw null statement.
 */
package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.util.Util;

public class HeartbeatLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public final void onCreate(LifecycleOwner owner) {
        throw null;
    }
	
    @Override
    public final void onPause(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        if (Util.SDK_INT <= 23) {
            throw null;
        }
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        if (Util.SDK_INT > 23) {
            throw null;
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        throw null;
    }
}
