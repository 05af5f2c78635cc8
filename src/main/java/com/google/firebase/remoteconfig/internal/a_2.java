package com.google.firebase.remoteconfig.internal;

import android.content.Context;

import app.offline.OfflineLicenseUtils;

/**
 * The app's holder of a licence record refresh (context, universal name, revision, licence URL)
 * that the offline player hands to OfflineLicenseUtils.OfflineThread for a retry (DeferredAction case 6).
 */
public final class a_2 implements OfflineLicenseUtils.Marker {
    public final Context a;
    public final String b;
    public final String c;
    public final String d;

    public a_2(Context context, String universalName, String revision, String licenseUrl) {
        this.a = context;
        this.b = universalName;
        this.c = revision;
        this.d = licenseUrl;
    }
}
