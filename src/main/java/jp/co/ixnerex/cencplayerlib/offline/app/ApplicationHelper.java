/*
 * Registers one ActivityLifecycleCallbacksImp when the application starts, so lifecycle events of
 * every activity in the process reach it.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import android.app.Application;

import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

public class ApplicationHelper extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksImp());
    }
}
