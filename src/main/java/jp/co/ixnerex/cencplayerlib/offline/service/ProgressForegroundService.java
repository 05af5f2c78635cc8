/*
 * Base class for started-only foreground services that show one progress notification per
 * notification id. onStartCommand requires a non-zero id, builds a notification that opens the
 * app's launch activity, enters the foreground and stores the builder by id before starting a
 * worker thread. updateProgress and reportProgress later look that builder up to redraw the
 * progress bar and text. Subclasses provide the channel, texts, icon, color, image size and
 * activity extras.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import app.offline.OfflineUtil;

import tasks.ServiceRunnable;

import androidx.core.app.NotificationCompat;

public abstract class ProgressForegroundService extends Service {

    public static final int DEFAULT_ID = 0;

    /**
     * Builders are keyed by notification id. An id with no stored builder makes progress updates
     * do nothing.
     */
    public final ConcurrentHashMap<Integer, NotificationCompat.Builder> notificationBuilders = new ConcurrentHashMap<>();

    public abstract void onPrepare();

    public abstract String getChannelId();

    public abstract String getChannelName();

    public abstract String getReadyText();

    public abstract String getProgressingText();

    public abstract String getCompletedText();

    public abstract int getIconResId();

    public abstract int getColor();

    public abstract Bundle getExtras();

    public abstract boolean shouldNotify(int id);

    public abstract void executeIntent(Intent intent);

    public abstract int getImageSize();

    public abstract Bundle getActivityExtras();

    /**
     * Zero for both sizes clears the progress bar. Otherwise the bar shows the percent, for
     * example 96 of 100 shows 96, along with the progressing text, and a non-null sub overrides
     * the text. lazy is passed through to the throttled notification post.
     */
    public final void updateProgress(int id, long currentSize, long totalSize, String sub, boolean lazy) {
        final ConcurrentHashMap<Integer, NotificationCompat.Builder> builderStore = notificationBuilders;
        final NotificationCompat.Builder builder = builderStore.get(id);
        if (null == builder) {
            return;
        }

        if (0L == currentSize && 0L == totalSize) {
            builder.setProgress(0, 0, false);
        } else {
            final int percent = (int) OfflineUtil.calculatePercent(currentSize, totalSize);
            builder.setProgress(100, percent, false);
            builder.setContentText(getProgressingText());
        }

        if (null != sub) {
            builder.setContentText(sub);
        }

        final Notification notification = builder.build();
        OfflineUtil.postNotificationThrottled(this, id, notification, lazy);
        builderStore.replace(id, builder);
    }

    /**
     * Non-lazy form of updateProgress; note the different argument order.
     */
    public final void reportProgress(String sub, long currentSize, int id, long totalSize) {
        updateProgress(id, currentSize, totalSize, sub, false);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is refused; these services only work through startService.
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#onBind do not use");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A notification id is mandatory, because 0 is rejected and the id doubles as the
        // foreground id and the PendingIntent request code.
        final int id = intent.getIntExtra("extra_notification_id", DEFAULT_ID);
        if (DEFAULT_ID == id) {
            throw new IllegalArgumentException();
        }

        final String channelId = getChannelId();
        final String channelName = getChannelName();

        final String title;
        if (intent.hasExtra("extra_content_title")) {
            title = intent.getStringExtra("extra_content_title");
        } else {
            title = "";
        }

        final String filePath;
        if (intent.hasExtra("extra_large_icon_path")) {
            filePath = intent.getStringExtra("extra_large_icon_path");
        } else {
            filePath = "";
        }

        final int imageSize = getImageSize();
        final Context context = getApplicationContext();
        onPrepare();
        // Missing extras leave an empty title and icon path; the image is decoded at the
        // subclass's square size, with a fallback resource.
        final Bitmap bigPicture = OfflineContentHelper.decodeScaledBitmap(context, filePath, imageSize, imageSize, R.string.offline_no_image);

        final PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();
        // The notification tap opens the app's launch activity and carries the notification id
        // under the content id extra.
        final Intent activityIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (null == activityIntent) {
            throw new IllegalStateException();
        }
        activityIntent.putExtra("extra_content_id", id);

        final Bundle extras = getActivityExtras();
        if (null != extras) {
            activityIntent.putExtras(extras);
        }

        int flag;
        // From Android 12 on, PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE
        // is added there.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), id, activityIntent, flag);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(title);
        builder.setContentText(getReadyText());
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setColor(getColor());
        builder.setLargeIcon(bigPicture);
        builder.setSmallIcon(getIconResId());

        final Context appContext = getApplicationContext();
        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Notification channels exist only from Android 8, so the channel is created only on those
        // versions.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            OfflineUtil.createNotificationChannel(importance, appContext, channelId, channelName);
        } else {
            // 現在の所、何もしない。
        }

        // The builder is stored after entering the foreground and before the worker thread starts,
        // so updates from that thread find it. START_NOT_STICKY keeps the system from restarting
        // the service with a null intent.
        startForeground(id, builder.build());
        notificationBuilders.put(id, builder);
        new Thread(new ServiceRunnable(10, this, intent)).start();

        return START_NOT_STICKY;
    }

}
