package androidx.appcompat.widget;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/** App helpers kept under a library name. */
public class l_2 {
    /** Whether this device is a TV. */
    public static boolean o(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Whether the mount has one of the file system types (false for no mount). */
    public static boolean n(app.offline.MountInfo mount, String... fsTypes) {
        if (null != mount) {
            for (String fsType : fsTypes) {
                if (fsType.equals(mount.fsType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
