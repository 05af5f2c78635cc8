package permission;

import android.Manifest;

import androidx.appcompat.app.AlertDialog;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/**
 * Talks to the user about the notification permission: why it is asked (OK asks again, Cancel
 * goes on without it) and that it was refused (OK goes on without it).
 */
public class PermissionPrompter {
    public final HomeActivity activity;

    public PermissionPrompter(HomeActivity activity) {
        this.activity = activity;
    }

    /** again: the user has refused once already. */
    public final void showRationale(PermissionRequest request, boolean again) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notification_permission_rationale)
                .setPositiveButton(R.string.offline_dialog_ok, (dialog, which) -> ((NotificationPermissionRequester) request).permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS))
                .setNegativeButton(R.string.offline_dialog_cancel, (dialog, which) -> request.complete(false))
                .setCancelable(false)
                .show();
    }

    public final void showDenied(PermissionRequest request) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notification_permission_denied)
                .setPositiveButton(R.string.offline_dialog_ok, (dialog, which) -> request.complete(false))
                .setCancelable(false)
                .show();
    }

    public void onGranted() {
    }

    /** Before Android 8; the permission is asked for on Android 13+ only. */
    public static class Legacy extends PermissionPrompter {
        public Legacy(HomeActivity activity) {
            super(activity);
        }
    }
}
