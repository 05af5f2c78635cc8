package permission;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

import callback.MessageCallback;

/**
 * Asks for POST_NOTIFICATIONS (Android 13+); the answer reaches MessageCallback.onActivityResult.
 */
public abstract class NotificationPermissionRequester extends PermissionRequest {
    public final ActivityResultLauncher<String> permissionLauncher;

    /** Must run before the activity starts: the launcher is registered here. */
    public NotificationPermissionRequester(HomeActivity activity) {
        super(activity.new NotificationPermissionHandler());
        this.permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MessageCallback(this, 8));
    }
}
