// Stand-in for Play Core's update info (com.google.android.play:core is not served): what the
// store reports for the installed app. Only the members the app calls.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;

    public AppUpdateInfo(int availableVersionCode, int updateAvailability) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** No update type is allowed unless an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
