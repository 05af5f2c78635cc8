package jp.co.ixnerex.cencplayerlib.appupdate.checker;

import callback.ResultCallback;

/**
 * Hands the Remote Config values, with the latest version, to AppUpdateMain (kind 6).
 */
public final class RemoteConfigCallback implements ResultCallback {
    public final int latestVersion;
    public final int kind;
    public final AppUpdateMain main;

    public RemoteConfigCallback(int latestVersion, int kind, AppUpdateMain main) {
        this.latestVersion = latestVersion;
        this.kind = kind;
        this.main = main;
    }

    @Override
    public final void onResult(String minimumVersion, String revokedVersions) {
        AppUpdateMain.onRemoteConfigFetched(main, latestVersion, minimumVersion, revokedVersions);
    }
}
