// Stand-in for Play Core's in-app update manager (com.google.android.play:core is not served):
// it answers as the store does for an app that is up to date: the available version is the
// installed one and no update is available. No store is reached.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return new Task<>(new AppUpdateInfo(installed, UpdateAvailability.UPDATE_NOT_AVAILABLE), null);
        } catch (PackageManager.NameNotFoundException e) {
            return new Task<>(null, e);
        }
    }
}
