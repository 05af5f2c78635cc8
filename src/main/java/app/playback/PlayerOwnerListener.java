/*
 * Binds a PlaybackFragment to PlaybackManager.StateListener; it declares no methods, so only the
 * inherited interface behaviour applies.
 */
package app.playback;

import app.params.PlaybackManager;

public final class PlayerOwnerListener implements PlaybackManager.StateListener {
    public final PlaybackFragment owner;

    public PlayerOwnerListener(PlaybackFragment owner2) {
        this.owner = owner2;
    }
}
