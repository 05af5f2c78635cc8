/*
 * Thin static wrappers around the platform Notification.MediaStyle. buildMediaStyle applies the
 * same two optional settings as MediaSessionControl.apply to a caller-supplied style and returns
 * that same instance, while applyStyle installs a style on a Notification.Builder.
 */
package mediastyle;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

public final class MediaStyleHelper {
    public static Notification.MediaStyle newMediaStyle() {
        return new Notification.MediaStyle();
    }
    
    public static Notification.MediaStyle buildMediaStyle(Notification.MediaStyle style, int[] compactActions, MediaSessionCompat.Token sessionToken) {
        if (compactActions != null) {
            setCompactActions(style, compactActions);
        }
        if (sessionToken != null) {
            setMediaSession(style, (MediaSession.Token) sessionToken.getToken());
        }
        return style;
    }
    
    public static void setMediaSession(Notification.MediaStyle mediaStyle, MediaSession.Token mediaSession) {
        mediaStyle.setMediaSession(mediaSession);
    }
    
    public static void applyStyle(Notification.Builder builder, Notification.MediaStyle mediaStyle) {
        builder.setStyle(mediaStyle);
    }
    
    /**
     * Varargs, so callers can pass either a prepared array or individual action indices.
     */
    public static void setCompactActions(Notification.MediaStyle style, int... iArr) {
        style.setShowActionsInCompactView(iArr);
    }

}
