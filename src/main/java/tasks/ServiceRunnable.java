/*
 * Each run is tied to one start of the service by the notification id in its intent. The service's
 * shared notificationBuilders map holds a builder for each id still running, and the map becoming
 * empty is what stops the service.
 */
package tasks;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import app.offline.OfflineUtil;
import jp.co.ixnerex.cencplayerlib.offline.service.ProgressForegroundService;

/**
 * Runs a deferred service action. Action 10 does the work of one start intent of a
 * ProgressForegroundService, then shows its notification as completed (or removes it when the
 * service says not to notify) and stops the service after its last id.
 */
public final class ServiceRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Intent intent;

    public ServiceRunnable(int action, Object target, Intent intent) {
        this.action = action;
        this.target = target;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (10 != action) {
            return;
        }
        ProgressForegroundService service = (ProgressForegroundService) target;
        // A start without this extra is handled under DEFAULT_ID.
        int id = intent.getIntExtra("extra_notification_id", ProgressForegroundService.DEFAULT_ID);
        try {
            service.executeIntent(intent);
        } finally {
            // The cleanup sits in finally, so it runs even when executeIntent throws. This id's
            // builder is removed before the emptiness check, so the finishing start does not keep
            // the service alive.
            NotificationCompat.Builder builder = service.notificationBuilders.remove(id);
            synchronized (service.notificationBuilders) {
                if (service.notificationBuilders.isEmpty()) {
                    // DETACH leaves foreground but keeps the notification shown, so the completed
                    // state below can still replace it.
                    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
                    service.stopSelf();
                }
            }
            if (null != builder && service.shouldNotify(id)) {
                Intent activityIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
                activityIntent.putExtra("extra_content_id", id);
                Bundle extras = service.getExtras();
                if (null != extras) {
                    activityIntent.putExtras(extras);
                }
                // From API 31 (S) a PendingIntent must state its mutability, so IMMUTABLE is added
                // there.
                int flag = Build.VERSION_CODES.S <= Build.VERSION.SDK_INT
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                // Using the id as request code keeps one PendingIntent per content, and
                // UPDATE_CURRENT refreshes its extras.
                builder.setContentIntent(PendingIntent.getActivity(service, id, activityIntent, flag));
                builder.setContentText(service.getCompletedText());
                // Zero max and progress hides the progress bar.
                builder.setProgress(0, 0, false);
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                OfflineUtil.postNotificationThrottled(service, id, builder.build(), false);
            } else {
                // With no builder, or when shouldNotify refuses, the notification for this id is
                // removed instead.
                OfflineUtil.cancelNotification(service, id);
            }
        }
    }
}
