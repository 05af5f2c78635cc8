/*
 * Adds nothing to PermissionPrompter; it only passes the home activity to the parent constructor.
 */
package permission;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/** PermissionPrompter from Android 8 on. */
public final class ModernPermissionPrompter extends PermissionPrompter {
    public ModernPermissionPrompter(HomeActivity activity) {
        super(activity);
    }
}
