/*
 * Runs the database initialization in a foreground service and then hands off to DownloadService.
 * startIfNotRunning returns true when the service is already running. Otherwise, if
 * DownloadState.ready is set, it enqueues the next download and returns false; if not, it starts
 * this service. The service's handleIntent calls run on a new InitializeRunnable and enqueues the
 * next download only if ready was set. The other overrides supply the channel and notification
 * used by SmartForegroundService.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

import androidx.core.content.ContextCompat;

import app.offline.DownloadState;
import app.offline.OfflineUtil;

import androidx.core.app.NotificationCompat;

/**
 * DB初期化処理サービスクラス
 *
 */
public class InitializeService extends SmartForegroundService {

    public enum START_MODE {
        ACTION_NORMAL,
        ACTION_FORCE_INITIALIZE
    }

    /**
     * Returns true when the service is running or has just been started, and false when the next
     * download was enqueued instead; force mode clears ready first, steering the check below
     * toward starting the service.
     */
    public static boolean startIfNotRunning(Context context, START_MODE mode) {
        if (SmartForegroundService.isServiceRunning(InitializeService.class)) {
            return true;
        } else if (START_MODE.ACTION_FORCE_INITIALIZE.equals(mode)) {
            // Forcing clears the initialized flag and asks running Runners to stop and reset. It
            // then polls every 100 ms until Runner.runningCount is zero, blocking the caller with
            // no time limit.
            DownloadState.ready = false;
            DownloadState.stopRequested = true;
            DownloadState.resetRequested = true;

            // 実行中の Runner がなくなるまで待つ
            for (; ; ) {
                boolean stopped = false;
                // runningCount is read under Runner.lock so the zero check does not race with
                // Runners changing it.
                synchronized (Runner.lock) {
                    if (Runner.runningCount == 0)
                        stopped = true;
                }
                if (stopped) {
                    break;
                }
                OfflineUtil.sleep(100L);
            }
        }
        if (DownloadState.ready) {
            DownloadService.enqueueNext(context.getApplicationContext());
            return false;
        } else {
            Intent intent = new Intent(context, InitializeService.class);
            // From Android O on, a service started this way must go to the foreground soon after
            // starting; older versions use a plain startService.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            return true;
        }
    }

    @Override
    public final String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_initialize_service);
    }

    @Override
    public final int getImportance() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_NONE;
    }

    @Override
    public final String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_initialize_service);
    }

    @Override
    public final Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getChannelId());
        builder.setContentTitle(getString(R.string.offline_message_foreground_initialize_service_title));
        builder.setContentText(getString(R.string.offline_message_foreground_initialize_service_text));
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_image));
        builder.setSmallIcon(R.drawable.notification_image);
        return builder.build();
    }

    @Override
    public final int getNotificationId() {
        return -2;
    }

    @Override
    public final boolean isAppInForeground() {
        // Any non-zero count of foreground activities tracked by ActivityLifecycleCallbacksImp
        // counts as the app being in the foreground.
        return ActivityLifecycleCallbacksImp.foregroundCount != 0;
    }

    @Override
    public final void handleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Initialization runs on the thread that handles the intent, and ready is set only when it
        // succeeds, so a failed run does not start downloads.
        new InitializeRunnable(context).run();

        if (DownloadState.ready) {
            DownloadService.enqueueNext(context);
        }
    }
}
