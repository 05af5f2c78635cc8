/*
 * Foreground service that runs the library cleanup done by DeleteContentRunnable. start is the
 * entry point: it refuses to launch before DownloadState.ready is set or while an instance is
 * already running. Otherwise it starts the service, as a foreground service on Android 8.0 and
 * later and as a plain service before that. The overridden getters supply the channel id, channel
 * name, importance and notification id. createNotification builds the notification with fixed
 * title, text, colour and icon, and handleIntent creates a new DeleteContentRunnable with the
 * application context and runs it.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

import app.offline.DownloadState;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;


// 不要コンテンツ削除サービス
public class DeleteContentService extends SmartForegroundService {
    @Override
    public final Notification createNotification() {
        final Context context = getApplicationContext();

        final NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, getChannelId());

        builder.setContentTitle(getString(R.string.
            offline_message_foreground_delete_unnecessary_content_service_title));

        builder.setContentText(getString(R.string.
            offline_message_foreground_delete_unnecessary_content_service_text));

        int color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        builder.setColor(color);

        // The same drawable is used twice: decoded to a bitmap for the large icon, and by resource
        // id for the small icon.
        final Bitmap large_icon = BitmapFactory.decodeResource(getResources(),
            R.drawable.notification_image);
        builder.setLargeIcon(large_icon);

        // アイコン
        builder.setSmallIcon(R.drawable.notification_image);

        return builder.build();
    }

    // コンテンツの不要項目を削除する
    public static boolean start(Context context) {
        // スレッド起動の限定条件を満たしていない場合
        if (!DownloadState.ready) {
            // A false result means no service was started and nothing is queued, so the caller has
            // to call start again later to get the cleanup.
            return false;
        }

        // サービスが実行されていれば保留する
        if (isServiceRunning(DeleteContentService.class)) {
            return false;
        }

        // 前面サービスとして起動する
        final Intent intent = new Intent(context, DeleteContentService.class);
        // Starting a service from the background needs startForegroundService from API 26 (O) on;
        // older releases only offer startService.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }

        return true;
    }

    @Override
    public final String getChannelId() {
        return getString(
            R.string.offline_channel_id_foreground_delete_unnecessary_content_service);
    }

    @Override @TargetApi(Build.VERSION_CODES.N)
    public final int getImportance() {
        // API 24 is Build.VERSION_CODES.N, which matches the TargetApi annotation; below it the
        // method returns IMPORTANCE_NONE.
        return (24 <= Build.VERSION.SDK_INT ?
            NotificationManager.IMPORTANCE_LOW :
            NotificationManager.IMPORTANCE_NONE);
    }

    @Override
    public final String getChannelName() {
        return getString(R.string.
            offline_channel_name_foreground_delete_unnecessary_content_service);
    }

    @Override
    public final int getNotificationId() {
        return -5;
    }

    // サービス実行の条件をすべて満たすかどうか
    @Override
    public final boolean isAppInForeground() {
        // アプリが前面にいなければ実行しない
        if (0 == ActivityLifecycleCallbacksImp.foregroundCount) {
            return false;
        }
        return true;
    }

    @Override
    public final void handleIntent(Intent intent) {
        new DeleteContentRunnable(getApplicationContext()).run();
    }
}
