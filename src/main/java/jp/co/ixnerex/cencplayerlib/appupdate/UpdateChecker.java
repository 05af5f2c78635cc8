/*
 * Base for the native app update check. A subclass implements checkAndUpdate, derives integer
 * version codes with extractVersionCode, classifies them with getStatus and reports through
 * kickCallback, which turns a status into one UpdateCallback call. Recommendations are limited by
 * two values in the package-name ".UPDATE_SUPPORT_PREF" namespace: the next notice time written by
 * RecommendUpdateDialog.scheduleNextNotice and the last noticed version written here. The dummy
 * getters read developer-set override values for the latest, minimum and revoked versions.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import jp.co.rapidplayer.R;

import org.json.JSONArray;
import org.json.JSONException;

import preferences.PreferenceStore;
import devsupport.PreferenceHelper;

/**
 * ネイティブアプリの更新確認
 * 現在のアプリバージョンと比較してアップデート可否を判断
 */
public abstract class UpdateChecker {

    /**
     * None means no action, UpdateAvailable a recommendation, and ForceUpdate that the installed
     * version is below the minimum or revoked.
     */
    public enum UpdateStatus {None, UpdateAvailable, ForceUpdate};

    public interface UpdateCallback {
        void onRecommend();
        void onNoUpdate();
        void onForceUpdate();
    }

    protected Context context;
    /**
     * Stays null when the single-argument constructor is used; kickCallback then reports nothing.
     */
    protected UpdateCallback callback;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public UpdateChecker(Context context, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public abstract void checkAndUpdate(FragmentActivity activity);

    public void kickCallback(UpdateStatus updateStatus) {
        kickCallback(updateStatus, null);
    }

    public void kickCallback(UpdateStatus updateStatus, Integer latestVersion) {
        switch (updateStatus) {
            case UpdateAvailable:
                // The non-short-circuit | makes updatedLatestRelease run even when the notice time
                // has passed, so the noticed version is always recorded. For example, with the
                // next notice in the future and stored version 120, latest 125 recommends once and
                // stores 125; a later call with 125 reports no update until the notice time
                // passes.
                if (nowIsTheTime(context) | updatedLatestRelease(context, latestVersion)) {
                    if (callback != null) {
                        callback.onRecommend();
                    }
                } else if (callback != null) {
                    callback.onNoUpdate();
                }
                break;
            case ForceUpdate:
                if (callback != null) {
                    callback.onForceUpdate();
                }
                break;
            case None:
            default:
                if (callback != null) {
                    callback.onNoUpdate();
                }
        }
    }

    /**
     * 通知フラグの確認
     * 次回通知日時を過ぎているかチェック
     *
     * @param context Context
     * @return 通知するタイミングか
     */
    public static boolean nowIsTheTime(Context context) {
        // A missing value reads as 0, so the first check is always due.
        Long nextNotice = PreferenceStore.get(
                context,
                context.getPackageName() + ".UPDATE_SUPPORT_PREF",
                context.getString(R.string.pref_key_next_notice_for_update),
                0L);
        // 1. 次の更新日が現在時刻よりあとだった場合は通知しない
        // 2. このバージョンは通知済み？
        // updatedLatestRelease で保存してるのでここではチェックしない
        return nextNotice < System.currentTimeMillis();
    }

    /**
     * 最新のリリースの確認
     * 前回通知した公開リリースと比較して新たにバージョンアップされているか確認
     *
     * @param context Context
     * @param latestVersionCode 公開最新リリースのバージョンコード
     * @return 最新のバージョンが公開済みか
     */
    public static boolean updatedLatestRelease(Context context, Integer latestVersionCode) {
        String namespace = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
        // 3. 公開後に初確認か？
        int versionCode = PreferenceStore.get(
                context,
                namespace,
                context.getString(R.string.pref_key_noticed_version),
                0).intValue();
        // The latest code is stored on every call, so only the first check after a new release
        // returns true.
        PreferenceStore.put(
                context,
                namespace,
                context.getString(R.string.pref_key_noticed_version),
                latestVersionCode);
        return (versionCode < latestVersionCode);
    }

    /**
     * Version checker
     */
    public int extractVersionCode(String version) {
        String[] versionArray = version.split("\\.");
        try {
            if (versionArray.length < 4) {
                throw new IllegalArgumentException();
            }
            return Integer.parseInt(versionArray[2] + versionArray[3]);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Get Dummy latest release
     */
    public String getDummyLatestRelease(String val) {
        return PreferenceHelper.getStringValue(
                context,
                context.getString(R.string.pref_key_dummy_latest_version),
                val
        );
    }

    /**
     * Get Dummy minimum allowed version
     */
    public String getDummyMinimumVersion(String val) {
        return PreferenceHelper.getStringValue(
                context,
                context.getString(R.string.pref_key_dummy_minimum_version),
                val
        );
    }

    /**
     * Get Dummy revoked array
     */
    public JSONArray getDummyRevokedArray(String val) {
        // Unparseable JSON leaves the empty array, so no version counts as revoked.
        String json = PreferenceHelper.getStringValue(context, context.getString(R.string.pref_key_dummy_revoked_versions), val);
        JSONArray array = new JSONArray();
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            // ignore
        }
        return array;
    }

    /**
     * Provides instance of PackageInfo
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getPackageInfo(context.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            // ignore
        }
        // Callers must handle null, which is returned when the lookup fails.
        return null;
    }

    /**
     * Take latest 125, installed 120, minimum 122, nothing revoked: latest is newer and allowed,
     * installed is below the minimum, so the result is ForceUpdate. With installed 123 the result
     * is UpdateAvailable. If 125 itself is revoked or below the minimum the result is None, so a
     * bad release never triggers a prompt.
     */
    public UpdateStatus getStatus(int latestVersionCode, int installedVersionCode, int minimumVersionCode, JSONArray revokedArray) {
        UpdateStatus updateStatus = UpdateStatus.None;
        if (isANewerB(latestVersionCode, installedVersionCode)) {
            // 1.1. 現在取得しているバージョン自体が許可済みかチェック
            if (!isAllowedVersion(latestVersionCode, minimumVersionCode, revokedArray)) {
                return updateStatus;
            }
            // 1.1.1. インストール済みバージョンのチェック（許可されていなければ強制アップデート対象）
            if (isAllowedVersion(installedVersionCode, minimumVersionCode, revokedArray)) {
                updateStatus = UpdateStatus.UpdateAvailable;
            } else {
                updateStatus = UpdateStatus.ForceUpdate;
            }
        }
        return updateStatus;
    }

    public boolean isANewerB(int versionNow, int versionTo) {
        // Strict comparison: equal codes lead to None in getStatus.
        return versionNow > versionTo;
    }

    public boolean isAllowedVersion(int target, int minimumVersion, JSONArray revokedArray) {
        return (!isRevoked(target, revokedArray) && isMinimum(target, minimumVersion));
    }

    public boolean isMinimum(int target, int minimumVersion) {
        // Inclusive: a version equal to the minimum is allowed.
        return target >= minimumVersion;
    }

    public boolean isRevoked(int target, JSONArray revokedArray) {
        int versionCode;
        try {
            for (int i = 0; i < revokedArray.length(); i++) {
                // Each entry is a version string reduced with extractVersionCode, so a malformed
                // entry becomes 0; a JSONException ends the scan and reports not revoked.
                versionCode = extractVersionCode(revokedArray.getString(i));
                if (target == versionCode) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
