/*
 * Queues and starts the license-retake foreground service one run at a time, and runs a
 * RetakeLicenseRunnable for each intent it receives. start waits for DownloadState to be ready and
 * then starts the service directly when it is idle. Otherwise it adds the intent to pendingIntents
 * and lets a handler loop start queued intents one by one once isServiceRunning reports false. The
 * remaining overrides give SmartForegroundService the notification channel, the notification and
 * the foreground check.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

import app.offline.DownloadState;
import app.offline.OfflineUtil;
import app.params.AppParams;

import androidx.core.content.ContextCompat;

import androidx.core.app.NotificationCompat;


public class RetakeLicenseService extends SmartForegroundService {
    /**
     * Intents waiting for the running service to finish, oldest first; shared between start and
     * the handler loop.
     */
    public static final CopyOnWriteArrayList<Intent> pendingIntents = new CopyOnWriteArrayList<Intent>();
    /**
     * A Handler built without a looper argument binds to the looper of the thread that loads this
     * class, and the queued starts run there.
     */
    public static final Handler handler = new Handler();

    public static void start(final Context context, AppParams params) {
        // Polls every 100 ms on the caller's thread, so the caller blocks until
        // DownloadState.ready turns true.
        while (!DownloadState.ready) {
            OfflineUtil.sleep(100);
        }
        Intent intent = new Intent(context, RetakeLicenseService.class);
        intent.putExtra("extra_app_parameters", params);
        if (isServiceRunning(RetakeLicenseService.class) || 0 < pendingIntents.size()) {
            pendingIntents.add(intent);

            // Only the first queued intent schedules the loop; later ones join the queue that the
            // loop is already draining.
            if (1 == pendingIntents.size()) {
                // start the queued intents one by one once the service is no longer running
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isServiceRunning(RetakeLicenseService.class)) {
                            // The extra 500 ms wait on top of the 1000 ms delay keeps queued
                            // starts at least 1.5 s apart.
                            OfflineUtil.sleep(500);

                            Intent intent = pendingIntents.get(0);
                            pendingIntents.remove(0);
                            // From API 26 startForegroundService is used, and onStartCommand then
                            // calls startForeground through startWork.
                            if (26 <= Build.VERSION.SDK_INT) {
                                ContextCompat.startForegroundService(context, intent);
                            }
                            else {
                                context.startService(intent);
                            }
                            if (0 == pendingIntents.size()) {
                                return;
                            }
                        }
                        // While the service is still running, or more intents are waiting, the
                        // check is retried every second.
                        handler.postDelayed(this, 1000);
                    }
                }, 1000);
            }
        }
        else {
            if (26 <= Build.VERSION.SDK_INT) {
                ContextCompat.startForegroundService(context, intent);
            }
            else {
                context.startService(intent);
            }
        }
    }

    @Override
    public final Notification createNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), getChannelId());

        int notificationIconId = R.drawable.notification_image;

        notificationBuilder.setContentTitle(this.getString(R.string.offline_message_foreground_retake_license_service_title));
        notificationBuilder.setContentText(this.getString(R.string.offline_message_foreground_retake_license_service_text));
        notificationBuilder.setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimaryDark));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), notificationIconId));
        notificationBuilder.setSmallIcon(notificationIconId);

        return notificationBuilder.build();
    }

    @Override
    public final String getChannelId() {
        return this.getString(R.string.offline_channel_id_foreground_retake_license_service);
    }

    @Override
    public final int getImportance() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_NONE;
    }

    @Override
    public final String getChannelName() {
        return this.getString(R.string.offline_channel_name_foreground_retake_license_service);
    }

    @Override
    public final int getNotificationId() {
        // Fixed id for this service's foreground notification.
        return -4;
    }

    @Override
    public final boolean isAppInForeground() {
        return (0 != ActivityLifecycleCallbacksImp.foregroundCount);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // The params come from the extra that start puts on the intent.
        AppParams params = (AppParams) intent.getSerializableExtra("extra_app_parameters");
        // run is called directly, so the retake executes on the thread that calls handleIntent,
        // inside Runner's running count.
        new RetakeLicenseRunnable(this, params).run();
    }
}
