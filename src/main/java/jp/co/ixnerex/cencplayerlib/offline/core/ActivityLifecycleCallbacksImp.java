/*
 * Keeps a process-wide count of foreground activities by raising and lowering the static
 * foregroundCount from the Application lifecycle callbacks. On API 24 and above the count moves on
 * start and stop, and on API 23 and below on resume and pause, so each activity is added once and
 * removed once per visible period. Other code can read the volatile field to tell whether any
 * activity is in front; a value of 0 means none is.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/**
 * アプリ前面・背面状態の実装クラス
 */
public class ActivityLifecycleCallbacksImp implements Application.ActivityLifecycleCallbacks {

    /** 背面遷移に必要なカウンタ */
    public volatile static int foregroundCount = 0;

    /** 並列処理排他用のロックオブジェクト */
    public final static Object lock = new Object();

    /** See {@link Application.ActivityLifecycleCallbacks#onActivityCreated(android.app.Activity, android.os.Bundle)} */
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /** See {@link Application.ActivityLifecycleCallbacks#onActivityDestroyed(android.app.Activity)} */
    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    /** See {@link Application.ActivityLifecycleCallbacks#onActivitySaveInstanceState(android.app.Activity, android.os.Bundle)} */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * See {@link Application.ActivityLifecycleCallbacks#onActivityStarted(android.app.Activity)}
     */
    @Override
    public final void onActivityStarted(Activity activity) {
        // API 24以上ではonStartでカウンタを増やす
        if (Build.VERSION.SDK_INT > 23) {
            // Increment and decrement on a volatile field are not atomic, so every change goes
            // through the shared static lock.
            synchronized (lock) {
                // Example: A started gives 1, B started before A stops gives 2, A stopped gives 1,
                // so the count stays above 0 while switching between activities.
                foregroundCount++;
            }
        }
    }

    /**
     * See {@link Application.ActivityLifecycleCallbacks#onActivityResumed(android.app.Activity)}
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        // API 23以下ではonResumeでカウンタを増やす
        if (Build.VERSION.SDK_INT <= 23) {
            synchronized (lock) {
                foregroundCount++;
            }
        }
    }

    /** See {@link Application.ActivityLifecycleCallbacks#onActivityPaused(android.app.Activity)} */
    @Override
    public final void onActivityPaused(Activity activity) {
        // API 23以下ではonPauseでカウンタを減らす
        if (Build.VERSION.SDK_INT <= 23) {
            synchronized (lock) {
                foregroundCount--;
            }
        }
    }

    /**
     * See {@link Application.ActivityLifecycleCallbacks#onActivityStopped(android.app.Activity)}
     */
    @Override
    public final void onActivityStopped(Activity activity) {
        // API 24以上ではonStopで処理
        if (Build.VERSION.SDK_INT > 23) {
            // カウンタを減らす
            synchronized (lock) {
                foregroundCount--;
            }
        }
    }
}
