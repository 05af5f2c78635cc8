package app.config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import callback.ResultCallback;

/**
 * When the fetch ends, hands the minimum and revoked versions on: fetched values, or else the
 * last activated ones or the in-app defaults.
 */
public final class RemoteConfigListener implements OnCompleteListener<Boolean> {
    public static final String KEY_MINIMUM_VERSION = "minimum_version";
    public static final String KEY_REVOKED_VERSIONS = "revoked_versions";

    public final ResultCallback callback;
    public final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigListener(ResultCallback callback, FirebaseRemoteConfig remoteConfig) {
        this.callback = callback;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final void onComplete(Task<Boolean> task) {
        callback.onResult(remoteConfig.getString(KEY_MINIMUM_VERSION), remoteConfig.getString(KEY_REVOKED_VERSIONS));
    }
}
