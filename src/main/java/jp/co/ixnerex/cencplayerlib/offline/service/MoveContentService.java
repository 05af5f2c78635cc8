/*
 * Foreground service that moves offline content between storage locations. It supplies the
 * move-specific channel, texts, icon and color to ProgressForegroundService. In executeIntent it
 * reads the content id, current location, directory name, total size and optional companion file
 * name from the intent, then runs a MoveContentRunnable on the calling thread.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Intent;
import android.os.Bundle;

import jp.co.rapidplayer.R;

import androidx.core.content.ContextCompat;

public class MoveContentService extends ProgressForegroundService {

    public static final int DEFAULT_ID = 0;

    @Override
    public final String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_move_content_service);
    }

    @Override
    public final String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_move_content_service);
    }

    @Override
    public final void onPrepare() {
    }

    @Override
    public final String getReadyText() {
        return getString(R.string.offline_message_foreground_move_content_service_text_ready);
    }

    @Override
    public final String getProgressingText() {
        return getString(R.string.offline_message_foreground_move_content_service_text_progressing);
    }

    @Override
    public final String getCompletedText() {
        return getString(R.string.offline_message_foreground_move_content_service_text_completed);
    }

    @Override
    public final int getIconResId() {
        return R.drawable.ic_action_moving;
    }

    @Override
    public final int getColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);
    }

    @Override
    public final Bundle getExtras() {
        // No extra bundle is supplied for this service.
        return null;
    }

    @Override
    public final boolean shouldNotify(int id) {
        // Every notification id is eligible for notification.
        return true;
    }

    @Override
    public final void executeIntent(Intent intent) {
        // Missing numeric extras default to 0, so an intent without extra_current_location is
        // treated as location 0 and moved to location 1.
        final int contentId = intent.getIntExtra("extra_content_id", 0);
        final int currentLocation = intent.getIntExtra("extra_current_location", 0);
        final String contentName = intent.getStringExtra("extra_path");
        final long totalSize = intent.getLongExtra("extra_total_size", 0L);
        final String oldWsdcFileName = intent.getStringExtra("extra_compat_old_wsdc_file_name");

        // run is called directly, so the move finishes before this method returns.
        new MoveContentRunnable(this, contentId, currentLocation, contentName, totalSize, oldWsdcFileName).run();
    }

    @Override
    public final int getImageSize() {
        return getResources().getDimensionPixelSize(R.dimen.offline_notification_image_size);
    }

    @Override
    public final Bundle getActivityExtras() {
        return null;
    }

}
