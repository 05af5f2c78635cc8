/*
 * Foreground service that prepares a download under a fixed notification id. It uses a
 * low-importance channel and a static title, text and icon. The work is chosen by the intent: app
 * parameters alone start preparation from those parameters, a content id alone starts it for
 * existing content, and the work runs synchronously inside handleIntent.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

import app.params.AppParams;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

public class PrepareDownloadService extends SmartForegroundService {

    public static final int DEFAULT_ID = 0;

    @Override
    public final int getNotificationId() {
        // A fixed negative id keeps this notification apart from the per-content ids used
        // elsewhere.
        return -3;
    }

    @Override
    public final String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_prepare_download_service);
    }

    @Override
    public final String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_prepare_download_service);
    }

    @Override
    public final int getImportance() {
        // IMPORTANCE_LOW is only used from API 24 on; older versions get 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_LOW : 0;
    }

    @Override
    public final Notification createNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getChannelId());
        builder.setContentTitle(getString(R.string.offline_message_foreground_prepare_download_service_title));
        builder.setContentText(getString(R.string.offline_message_foreground_prepare_download_service_text));
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        // The same drawable serves as both the large and the small icon.
        final Bitmap bigPicture = BitmapFactory.decodeResource(getResources(), R.drawable.notification_image);
        builder.setLargeIcon(bigPicture);
        builder.setSmallIcon(R.drawable.notification_image);
        return builder.build();
    }

    @Override
    public final boolean isAppInForeground() {
        // Treats the app as foreground while at least one activity is counted as started.
        return ActivityLifecycleCallbacksImp.foregroundCount != 0;
    }

    @Override
    public final void handleIntent(Intent intent) {
        // Exactly one of the two extras must be present; an intent carrying both or neither does
        // nothing.
        if (intent.hasExtra("extra_app_parameters") && !intent.hasExtra("extra_content_id")) {
            final AppParams params = (AppParams) intent.getSerializableExtra("extra_app_parameters");
            new PrepareDownloadRunnable(this, params).run();
        } else if (!intent.hasExtra("extra_app_parameters") && intent.hasExtra("extra_content_id")) {
            final int id = intent.getIntExtra("extra_content_id", 0);
            new PrepareDownloadRunnable(this, id).run();
        }
    }

}
