package com.google.android.exoplayer2.analytics;

import callback.ResultCallback;

import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;

/**
 * App callback under a library name. Kind 6 hands the Remote Config values, with the latest
 * version a, to AppUpdateMain c.
 */
public final class u_2 implements ResultCallback {
    public final int a;
    public final int b;
    public final Object c;

    public u_2(int i, int kind, Object obj) {
        this.a = i;
        this.b = kind;
        this.c = obj;
    }

    @Override
    public final void onResult(String minimumVersion, String revokedVersions) {
        AppUpdateMain.onRemoteConfigFetched((AppUpdateMain) this.c, this.a, minimumVersion, revokedVersions);
    }
}
