/*
 * Seeks the fragment's current player to its default position when clicked; the stored kind plays
 * no part in the click.
 */
package clicks;

import android.view.View;

import com.google.android.exoplayer2.Player;

import app.playback.PlaybackFragment;

/**
 * Click on the live tag (kind 2): jumps back to the live edge.
 */
public final class ClickAction implements View.OnClickListener {
    public final PlaybackFragment fragment;
    public final int kind;

    public ClickAction(PlaybackFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        // Both the holder and its player are read at click time, and a null at either step makes
        // the click do nothing.
        Player player = fragment.playerHolder == null ? null : fragment.playerHolder.player;
        if (player != null) {
            player.seekToDefaultPosition();
        }
    }
}
