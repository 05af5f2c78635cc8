package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.fragment.app.p_2;
import androidx.lifecycle.c_2;

import com.google.android.exoplayer2.util.Util;

import jp.co.ixnerex.cencplayerlib.appupdate.AppUpdateLauncher;

import app.playback.PlaybackFragment;
import app.playback.PlayerUiListener;

/**
 * Releases and restarts the player. Above API 23 this follows start/stop, because in multi-window
 * mode an activity can be visible while paused. At 23 and below it follows resume/pause.
 */
public class PlayerLifecycleObserver implements c_2 {
    public final PlayerHost host;
    /**
     * The host interface of the player.
     */
    public interface PlayerHost {
    }
		/**
	     * Constructor.
	     *
	     * @param host the host to which the player refers.
	     */
	    public PlayerLifecycleObserver(final PlayerHost host) {
	        // The host must be a PlaybackFragment; every callback below casts it.
	        this.host = host;
	    }
	    
	    @Override
	    public final void b() {
	    }
	
	    @Override
	    public final void onPause() {
	        if (Util.SDK_INT <= 23) {
	            ((PlaybackFragment) host).releasePlayer();
	        }
	    }

	    @Override
	    public final void onResume() {
	        if (Util.SDK_INT <= 23) {
	            final PlaybackFragment playerFragment = (PlaybackFragment) host;
	            // The update check runs only when retryPlayback() returns true.
	            if(playerFragment.retryPlayback()) {
	                final p_2 context = playerFragment.getActivity();
	                final PlayerUiListener listener = new PlayerUiListener(playerFragment);
	                // Both this path and onStart lock the same class object, so update checks
	                // never run concurrently.
	                synchronized (AppUpdateLauncher.class) {
	                    AppUpdateLauncher.checkForUpdate(context, listener, false);
	                }
	            }
	        }
	    }

	    @Override
	    public final void onStart() {
	        if (Util.SDK_INT > 23) {
	            final PlaybackFragment playerFragment = (PlaybackFragment) host;
	            if(playerFragment.retryPlayback()) {
	                final p_2 context = playerFragment.getActivity();
	                final PlayerUiListener listener = new PlayerUiListener(playerFragment);
	                synchronized (AppUpdateLauncher.class) {
	                    AppUpdateLauncher.checkForUpdate(context, listener, false);
	                }
	            }
	        }
	    }

	    @Override
	    public final void onStop() {
	        if (Util.SDK_INT > 23) {
	            ((PlaybackFragment) host).releasePlayer();
	        }
	    }

	    @Override
	    public final void onDestroy() {

	    }
	}
