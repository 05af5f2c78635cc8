/*
 * Keeps the latest version given at construction and, once the fetched minimum and revoked version
 * strings arrive, passes all three with the main instance to AppUpdateMain.onRemoteConfigFetched.
 */
package jp.co.ixnerex.cencplayerlib.appupdate.checker;

import callback.ResultCallback;

/**
 * Hands the Remote Config values, with the latest version, to AppUpdateMain.
 */
public final class RemoteConfigCallback implements ResultCallback {
    public final int latestVersion;
    public final AppUpdateMain main;

    public RemoteConfigCallback(int latestVersion, AppUpdateMain main) {
        this.latestVersion = latestVersion;
        this.main = main;
    }

    @Override
    public final void onResult(String minimumVersion, String revokedVersions) {
        AppUpdateMain.onRemoteConfigFetched(main, latestVersion, minimumVersion, revokedVersions);
    }
}
