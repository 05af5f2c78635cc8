/*
 * Reports an update status built from fixed version strings instead of asking a store.
 * checkAndUpdate turns the dummy latest and minimum versions into version codes with the inherited
 * helpers. It passes them to getStatus along with the installed versionCode and the dummy
 * revoked-version JSON array. It then hands the status and the latest code to kickCallback.
 */
package jp.co.ixnerex.cencplayerlib.appupdate.checker;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import jp.co.ixnerex.cencplayerlib.appupdate.UpdateChecker;

@Keep
public class AppUpdateDummy extends UpdateChecker {

    public AppUpdateDummy(Context context) {
        super(context);
    }

    public AppUpdateDummy(Context context, UpdateCallback callback) {
        super(context, callback);
    }

    // ========================================
    // ダミーデータ
    // ========================================

    /** 最新のバージョン. */
    private static final String DUMMY_LATEST_VERSION = "1.2.4567.89";

    /** 最小サポートバージョン. */
    private static final String DUMMY_MINIMUM_VERSIONS = "1.2.3456.78";

    /** 無効化対象のバージョン. */
    private static final String DUMMY_REVOKED_VERSIONS = "[\"1.2.3974.10\"]";

    @Override
    public void checkAndUpdate(FragmentActivity fm) {
        // The latest code is derived twice from the same constant: once as an input to getStatus
        // and once as the value sent with the status.
        kickCallback(
                getStatus(
                        extractVersionCode(getDummyLatestRelease(DUMMY_LATEST_VERSION)),
                        getPackageInfo(context).versionCode,
                        extractVersionCode(getDummyMinimumVersion(DUMMY_MINIMUM_VERSIONS)),
                        getDummyRevokedArray(DUMMY_REVOKED_VERSIONS)),
                extractVersionCode(getDummyLatestRelease(DUMMY_LATEST_VERSION)));
    }
}
