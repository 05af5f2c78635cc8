package app.offline;

import android.content.Context;

/**
 * The app's holder of a licence record refresh (context, universal name, revision, licence URL)
 * that the offline player hands to OfflineLicenseUtils.OfflineThread for a retry (DeferredAction
 * case 6).
 */
public final class LicenseRecordUpdate implements OfflineLicenseUtils.Marker {
    // The arguments of OfflineLicenseUtils.updateLicenseRecord, in its order: context, universal
    // name, revision and licence URL.
    public final Context a;
    public final String b;
    public final String c;
    public final String d;

    public LicenseRecordUpdate(Context context, String universalName, String revision,
            String licenseUrl) {
        this.a = context;
        this.b = universalName;
        this.c = revision;
        this.d = licenseUrl;
    }
}
