/*
 * Decides whether an update is offered, forced or not needed, and reports the result through the
 * inherited kickCallback. checkAndUpdate gets the latest version code from a dummy value when the
 * overwrite-latest-version preference is on, and from the Play Core update lookup otherwise, then
 * passes it to decideUpdate. decideUpdate picks its inputs in this order: dummy minimum and
 * revoked values when the overwrite-remote-config preference is on, Firebase Remote Config when
 * use_remote_config_values is true, and otherwise Play's own availability and allowed update
 * types. The Remote Config path finishes later, through onRemoteConfigFetched and
 * handleRemoteConfig.
 */
package jp.co.ixnerex.cencplayerlib.appupdate.checker;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.config.RemoteConfigListener;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.UpdateChecker;

import org.json.JSONArray;
import org.json.JSONException;

import devsupport.PreferenceHelper;

import callback.MessageCallback;

@Keep
public class AppUpdateMain extends UpdateChecker {

    public AppUpdateMain(Context context) {
        super(context);
    }

    public AppUpdateMain(Context context, UpdateCallback callback) {
        super(context, callback);
    }

    /**
     * 各チェックの結果を元に正式にアップデート可否を判断する.
     *
     * @param latest  最新のリリース.
     * @param fm      Activity.
     * @param appInfo AppUpdateInfo.
     */
    private void decideUpdate(int latest, FragmentActivity fm, AppUpdateInfo appInfo) {
        // SharedPreferencesがONのものはここに持ってくる
        if (PreferenceHelper.getBoolean(
                context, context.getString(R.string.pref_key_overwrite_remote_config))) {
            // This is a local override that uses the dummy minimum and revoked inputs, but latest
            // still comes from the caller. It is therefore Play's code or the dummy latest,
            // depending on the other preference.
            kickCallback(
                    getStatus(
                            latest,
                            getPackageInfo(context).versionCode,
                            extractVersionCode(getDummyMinimumVersion("")),
                            getDummyRevokedArray("")),
                    latest);
        } else if (context.getResources().getBoolean(R.bool.use_remote_config_values)) {
            // Firebase Remote Config の値を取得してから判断する
            RemoteConfigCallback callback = new RemoteConfigCallback(latest, this);
            // RemoteConfigCallback keeps latest and this checker so the decision can be finished
            // once the fetch completes, and it is wrapped for the completion listener.
            MessageCallback cb2 = new MessageCallback(callback, 6);
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings =
                    new FirebaseRemoteConfigSettings.Builder().build();

            // The settings and the XML defaults are applied before fetchAndActivate, so keys the
            // server does not supply fall back to the values in remote_config_defaults.
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // The listener is bound to the activity fm, so it is removed when that activity stops
            // instead of firing into a dead screen.
            remoteConfig
                    .fetchAndActivate()
                    .addOnCompleteListener(fm, new RemoteConfigListener(cb2, remoteConfig));
        } else {
            // デフォルト値の入ったUpdateStatusインスタンスを準備しておく
            UpdateStatus status = UpdateStatus.None;

            // AppUpdateInfoが無い場合はアップデート無しとして通知する
            if (appInfo == null) {
                // appInfo is null when the latest-version override is on, because checkAndUpdate
                // passes null in that case. With Remote Config off, that always ends as None.
                kickCallback(status);
                return;
            }

            // プレイストア側のバージョンとインストール済みのバージョンの評価
            if (appInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // FLEXIBLE is checked first, so an update that allows both types is reported as
                // available, with latest, rather than as forced.
                if (appInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    status = UpdateStatus.UpdateAvailable;
                    kickCallback(status, latest);
                } else if (appInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Only immediate updates are allowed here, so the status is reported as forced
                    // and no version code is sent.
                    kickCallback(UpdateStatus.ForceUpdate);
                } else {
                    kickCallback(status);
                }
            } else {
                // Any availability other than UPDATE_AVAILABLE ends here as None.
                kickCallback(status);
            }
        }
    }

    /**
     * 各種プラットフォームごとのアップデート可否結果を元に
     * アップデートが可能かどうかを判断する.
     */
    @Override
    public void checkAndUpdate(FragmentActivity fm) {
        if (PreferenceHelper.getBoolean(
                context, context.getString(R.string.pref_key_overwrite_latest_version))) {
            // In the override path the dummy latest code is used with a null appInfo, so the Play
            // branch of decideUpdate can only report None.
            decideUpdate(extractVersionCode(getDummyLatestRelease("")), fm, null);
        } else {
            // This call is asynchronous: decideUpdate runs later with Play's availableVersionCode.
            // A failed lookup reports None without a version code.
            AppUpdateManagerFactory.create(context)
                    .getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> decideUpdate(
                            appUpdateInfo.availableVersionCode(), fm, appUpdateInfo))
                    .addOnFailureListener(e -> kickCallback(UpdateStatus.None));
        }
    }

    /** Play's update info for the activity: the success lambda of checkAndUpdate. */
    public static void handleUpdateInfo(AppUpdateMain main, FragmentActivity fm, AppUpdateInfo appUpdateInfo) {
        main.decideUpdate(appUpdateInfo.availableVersionCode(), fm, appUpdateInfo);
    }

    /** Play's lookup failed: the failure lambda of checkAndUpdate. */
    public static void handleUpdateFailure(AppUpdateMain main, Exception e) {
        main.kickCallback(UpdateStatus.None);
    }

    // ========================================
    // Firebase Remote Config
    // ========================================

    /** Remote Config の取得完了時に呼ばれる. */
    public static void onRemoteConfigFetched(
            AppUpdateMain main, int latest, String minimumVersion, String revokedVersions) {
        main.handleRemoteConfig(latest, minimumVersion, revokedVersions);
    }

    private void handleRemoteConfig(int latest, String minimumVersion, String revokedVersions) {
        try {
            // revokedVersions must be JSON array text, such as ["1.2.3"]. Malformed text throws
            // JSONException, and the catch reports None.
            JSONArray revoked = new JSONArray(revokedVersions);
            int minimum = extractVersionCode(minimumVersion);
            int local = getPackageInfo(context).versionCode;
            UpdateStatus status =
                    getStatus(latest, local, minimum, revoked);
            // Every status from getStatus is sent with latest, unlike the Play branch, which omits
            // it for None and for forced updates.
            kickCallback(status, latest);
        } catch (JSONException e) {
            e.printStackTrace();
            kickCallback(UpdateStatus.None);
        }
    }
}
