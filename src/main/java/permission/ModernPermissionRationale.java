/*
 * Adds nothing to PermissionRationale; its constructor only passes the home activity to the parent
 * constructor.
 */
package permission;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/** PermissionRationale from Android 8 on. */
public final class ModernPermissionRationale extends PermissionRationale {
    public ModernPermissionRationale(HomeActivity activity) {
        super(activity);
    }
}
