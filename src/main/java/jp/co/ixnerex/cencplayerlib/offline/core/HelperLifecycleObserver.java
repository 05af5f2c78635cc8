/*
 * Ties an offline content screen to a lifecycle: it calls the host's initialize when the owner
 * becomes visible and unregisters the host's two broadcast receivers when it leaves. As in
 * ActivityLifecycleCallbacksImp, API 23 and below use resume and pause while API 24 and above use
 * start and stop, so each transition is handled once. The host must be an OfflineContentFragment,
 * because every hook that acts casts it; any other LifecycleHost fails with ClassCastException.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import com.google.android.exoplayer2.util.Util;

/**
 * ライフサイクル監視クラス
 */
public class HelperLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {

    /**
     * Marker interface with no methods; it only types the constructor argument.
     */
    public interface LifecycleHost {
    }

    /** 呼出し元を保持 */
    public final LifecycleHost host;

    /**
     * コンストラクタ.
     */
    public HelperLifecycleObserver(LifecycleHost host) {
        this.host = host;
    }

    @Override
    public final void onCreate(androidx.lifecycle.LifecycleOwner owner) {
        /* no-op */
    }

    @Override
    public final void onResume(androidx.lifecycle.LifecycleOwner owner) {
        // API 23以下ではonResumeで初期化
        if (Util.SDK_INT <= 23) {
            ((OfflineContentFragment)host).initialize();
        }
    }

    @Override
    public final void onStart(androidx.lifecycle.LifecycleOwner owner) {
        // API 24以上ではonStartで初期化
        if (Util.SDK_INT > 23) {
            ((OfflineContentFragment)host).initialize();
        }
    }

    @Override
    public final void onPause(androidx.lifecycle.LifecycleOwner owner) {
        // API 23以下ではonPauseで登録解除
        if (Util.SDK_INT <= 23) {
            OfflineContentFragment offlineContentFragment = (OfflineContentFragment)host;
            // Either receiver may still be null, so each is checked before it is removed from its
            // local broadcast manager.
            if (offlineContentFragment.statusObserver != null) {
                offlineContentFragment.statusObserver.localBroadcaster
                    .unregisterReceiver(offlineContentFragment.statusObserver);
            }
            if (offlineContentFragment.downloadManager != null) {
                offlineContentFragment.downloadManager.localBroadcastManager
                    .unregisterReceiver(offlineContentFragment.downloadManager);
            }
        }
    }

    @Override
    public final void onStop(androidx.lifecycle.LifecycleOwner owner) {
        // API 24以上ではonStopで登録解除
        if (Util.SDK_INT > 23) {
            // Same teardown as onPause, run on stop for API 24 and above.
            OfflineContentFragment offlineContentFragment = (OfflineContentFragment)host;
            if (offlineContentFragment.statusObserver != null) {
                offlineContentFragment.statusObserver.localBroadcaster
                    .unregisterReceiver(offlineContentFragment.statusObserver);
            }
            if (offlineContentFragment.downloadManager != null) {
                offlineContentFragment.downloadManager.localBroadcastManager
                    .unregisterReceiver(offlineContentFragment.downloadManager);
            }
        }
    }

    @Override
    public final void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
        /* no-op */
    }
}
