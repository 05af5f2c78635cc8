/*
 * Declares the player events a host must handle: errors, playback state, loaded AppParams, title
 * changes, and start, prepare, pause and completion.
 */
package app.params;

import com.google.android.exoplayer2.PlaybackException;

public interface PlayerCallback {
    void onPlayerError(PlaybackException exception);
    void onPlaybackStateChanged(int state);
    void onMovieLoaded(AppParams params);
    void onTitleChanged(String title);
    public void onCompleted();
    public void onStarted();
    public void onPrepared();
    void onPaused();
}
