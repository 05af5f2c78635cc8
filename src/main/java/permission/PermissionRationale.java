package permission;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/** The rationale shown before the notification permission is asked for: PermissionPrompter's. */
public class PermissionRationale extends PermissionPrompter {
    public PermissionRationale(HomeActivity activity) {
        super(activity);
    }

    public final void show(PermissionRequest request, boolean again) {
        showRationale(request, again);
    }

    /** Before Android 8; the permission is asked for on Android 13+ only. */
    public static class Legacy extends PermissionRationale {
        public Legacy(HomeActivity activity) {
            super(activity);
        }
    }
}
