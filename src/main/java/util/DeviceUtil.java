package util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import app.offline.MountInfo;

/** Device and storage checks. */
public class DeviceUtil {
    /** Whether this device is a TV. */
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Whether the mount's file system is one of the given types; no mount matches none. */
    public static boolean hasFileSystem(MountInfo mountInfo, String... fsTypes) {
        if (mountInfo != null) {
            for (String fsType : fsTypes) {
                if (fsType.equals(mountInfo.fsType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
