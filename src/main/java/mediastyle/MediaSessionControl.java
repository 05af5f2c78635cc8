/*
 * Adapts NotificationCompat.Style to the platform Notification.MediaStyle: apply builds a new
 * MediaStyle, copies in the compact-view action indices and the session token when each is set,
 * and installs the style on the underlying platform builder. makeContentView and
 * makeBigContentView return null, so no custom RemoteViews are supplied.
 */
package mediastyle;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

public final class MediaSessionControl extends NotificationCompat.Style {
    /**
     * Null leaves the compact view unset; a non-null array is passed unchanged to
     * setShowActionsInCompactView.
     */
    public int[] compactActions = null;
    public MediaSessionCompat.Token sessionToken;
    
    @Override
    public final RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) { return null; }
    
    @Override
    public final RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) { return null; }

    @Override
    public final void apply(NotificationBuilderWithBuilderAccessor mBuilder) {
        Notification.MediaStyle style = MediaStyleHelper.newMediaStyle();
        int[] actions = this.compactActions;
        MediaSessionCompat.Token token = this.sessionToken;
        if (actions != null) {
            MediaStyleHelper.setCompactActions(style, actions);
        }
        if (token != null) {
            // getToken() returns the wrapped platform token as an Object, so the cast to
            // MediaSession.Token is needed.
            MediaStyleHelper.setMediaSession(style, (MediaSession.Token) token.getToken());
        }
        MediaStyleHelper.applyStyle(mBuilder.getBuilder(), style);
    }
}
