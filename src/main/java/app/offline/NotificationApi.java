/*
 * Wraps newer Android notification and typeface API calls as static methods that take the target
 * object as their first parameter. Builder-returning platform setters keep their return value, so
 * callers can chain the results.
 */
package app.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Typeface;

import java.io.FileDescriptor;

/**
 * 新しいAPIの呼び出しをまとめたクラス。
 */
public final class NotificationApi {
    /**
     * Has an empty body and does nothing.
     */
    public static void noOp() {
    }

    public static void setGroupAlertAll(Notification.Builder this_$this) {
        this_$this.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void applyColorized(Notification.Builder this_$this, boolean value) {
        this_$this.setColorized(value);
    }

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void disableVibration(NotificationChannel this_$this) {
        this_$this.enableVibration(false);
    }

    public static Notification.Builder withoutSettingsText(Notification.Builder this_$this) {
        return this_$this.setSettingsText(null);
    }

    public static Notification.Builder clearShortcutId(Notification.Builder this_$this) {
        // Passes a null shortcut id, detaching the notification from any shortcut.
        return this_$this.setShortcutId(/* shortcutId= */ null);
    }

    public static Notification.Builder clearTimeoutAfter(Notification.Builder this_$this) {
        return this_$this.setTimeoutAfter(0L);
    }

    /**
     * Builds a Typeface.Builder that reads its font from the given file descriptor.
     */
    public static Typeface.Builder createTypefaceBuilder(FileDescriptor fileDescriptor) {
        return new Typeface.Builder(fileDescriptor);
    }
}
