package mediastyle;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import notification.NotificationBuilder;
import notification.NotificationStyle;

public final class MediaSessionControl extends NotificationStyle {
    public int[] compactActions = null;
    public MediaSessionCompat.Token sessionToken;
    
    @Override
    public final void buildContentView() {}
    
    @Override
    public final void buildBigContentView() {}

    @Override
    public final void apply(NotificationBuilder mBuilder) {
        Notification.MediaStyle style = MediaStyleHelper.newMediaStyle();
        int[] actions = this.compactActions;
        MediaSessionCompat.Token token = this.sessionToken;
        // Same null rules as buildMediaStyle: an unset field is skipped rather than cleared.
        if (actions != null) {
            MediaStyleHelper.setCompactActions(style, actions);
        }
        if (token != null) {
            MediaStyleHelper.setMediaSession(style, (MediaSession.Token) token.getToken());
        }
        MediaStyleHelper.applyStyle(mBuilder.builder, style);
    }
}
