/*
 * Ties a playback fragment's player to its owner's lifecycle. On API 23 or lower the player is
 * released on pause and playback is retried on resume; above 23 the same happens on stop and
 * start, so a device uses exactly one of the two pairs. When retryPlayback returns true, an update
 * check runs with a PlayerUiListener wrapping the fragment. Create and destroy do nothing.
 */
package jp.co.ixnerex.cencplayerlib.player.core;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.util.Util;

import jp.co.ixnerex.cencplayerlib.appupdate.AppUpdateLauncher;

import app.playback.PlaybackFragment;
import app.playback.PlayerUiListener;

public class PlayerLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * This is declared as the empty PlayerHost interface, but every acting callback casts it to
     * PlaybackFragment. It must be one at runtime, or those casts throw ClassCastException.
     */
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
	        this.host = host;
	    }
	    
	    @Override
	    public final void onCreate(LifecycleOwner owner) {
	    }
	
	    @Override
	    public final void onPause(LifecycleOwner owner) {
	        if (Util.SDK_INT <= 23) {
	            ((PlaybackFragment) host).releasePlayer();
	        }
	    }

	    @Override
	    public final void onResume(LifecycleOwner owner) {
	        if (Util.SDK_INT <= 23) {
	            final PlaybackFragment playerFragment = (PlaybackFragment) host;
	            if(playerFragment.retryPlayback()) {
	                final FragmentActivity context = playerFragment.getActivity();
	                final PlayerUiListener listener = new PlayerUiListener(playerFragment);
	                // The update check holds the AppUpdateLauncher class lock. The start branch
	                // below takes the same lock, so checks started from these callbacks never run
	                // at the same time.
	                synchronized (AppUpdateLauncher.class) {
	                    AppUpdateLauncher.checkForUpdate(context, listener, false);
	                }
	            }
	        }
	    }

	    @Override
	    public final void onStart(LifecycleOwner owner) {
	        if (Util.SDK_INT > 23) {
	            final PlaybackFragment playerFragment = (PlaybackFragment) host;
	            if(playerFragment.retryPlayback()) {
	                final FragmentActivity context = playerFragment.getActivity();
	                final PlayerUiListener listener = new PlayerUiListener(playerFragment);
	                synchronized (AppUpdateLauncher.class) {
	                    AppUpdateLauncher.checkForUpdate(context, listener, false);
	                }
	            }
	        }
	    }

	    @Override
	    public final void onStop(LifecycleOwner owner) {
	        if (Util.SDK_INT > 23) {
	            ((PlaybackFragment) host).releasePlayer();
	        }
	    }

	    @Override
	    public final void onDestroy(LifecycleOwner owner) {

	    }
	}
