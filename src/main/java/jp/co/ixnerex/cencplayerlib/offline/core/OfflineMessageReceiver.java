/*
 * Registers itself on construction with the application's LocalBroadcastManager for the
 * offline_broadcast_message action and forwards every received intent to its MessageListener.
 * create builds such a receiver, adds the given download IDs to DownloadBroadcaster's pending
 * list, and then replays the broadcaster's queued messages through its broadcast method.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import app.offline.DownloadBroadcaster;
import app.offline.OfflineUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * ローカルブロードキャストのメッセージを受信する{@link BroadcastReceiver}.
 */
public final class OfflineMessageReceiver extends BroadcastReceiver {
    /** 登録先のローカルブロードキャスト */
    public final LocalBroadcastManager localBroadcastManager;
    /** 受信したメッセージの処理方法を提供するインターフェース */
    public final MessageListener listener;

    public interface MessageListener {
        /**
         * ブロードキャストを受信した際に呼び出される.
         *
         * @note {@link #onReceive}から呼び出す.
         */
        void onMessage(Context context, Intent intent);
    }

    /** コンストラクタ */
    public OfflineMessageReceiver(Context context, MessageListener listener) {
        this.listener = listener;
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // Registration happens here, so each instance is live as soon as it is built and must be
        // unregistered from localBroadcastManager by its owner.
        localBroadcastManager.registerReceiver(this, new IntentFilter("offline_broadcast_message"));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.listener.onMessage(context, intent);
    }

    /**
     * 監視登録を実施.
     * ダウンロード中のIDを登録し、保留中のメッセージを送信する。
     */
    public static OfflineMessageReceiver create(Context context, ArrayList<String> activeDownloads, MessageListener listener) {
        OfflineMessageReceiver manager = new OfflineMessageReceiver(context, listener);
        DownloadBroadcaster broadcaster = DownloadBroadcaster.instance;
        if (activeDownloads != null) {
            for (String id : activeDownloads) {
                // IDs already pending are skipped, so repeated calls add no duplicates.
                if (!broadcaster.pendingMessages.contains(id)) {
                    broadcaster.pendingMessages.add(id);
                }
            }
            // The queue is drained while holding the broadcaster's lock, with a 100 ms pause per
            // message; messages are replayed only when activeDownloads is not null.
            synchronized (broadcaster) {
                while (true) {
                    String message = broadcaster.messageQueue.poll();
                    if (message == null) {
                        return manager;
                    }
                    OfflineUtil.sleep(100L);
                    // "ID,値1[,値2]"形式のメッセージを分解して送信
                    String[] parts = message.split(",");
                    int length = parts.length;
                    if (length != 2) {
                        if (length != 3) {
                            broadcaster.broadcast(context, false, message, new int[0]);
                            continue;
                        }
                        broadcaster.broadcast(context, false, parts[0],
                                new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                        continue;
                    }
                    broadcaster.broadcast(context, false, parts[0], new int[]{Integer.parseInt(parts[1])});
                }
            }
        }
        return manager;
    }
}
