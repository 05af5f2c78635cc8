/*
 * Foreground service that runs one download for each started intent and owns the main download
 * thread. enqueue takes a library row: it waits for DownloadState.ready, drops ids already in
 * runningIds, and records a false start flag. It then resolves a title and icon path from the
 * content's media parcel and starts this service with the row attached. onCreate starts a
 * DownloadMainRunnable thread, which grants start flags and reports status through notifyMessage,
 * while executeIntent runs a DownloadRunnable for each intent. onDestroy stops and joins that
 * thread, waits until startFlags is empty, and clears runningIds.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.rapidplayer.R;

import app.offline.DatabaseHelper;
import app.offline.DownloadBroadcaster;
import app.offline.DownloadState;
import app.offline.MediaParcel;
import app.offline.OfflineUtil;

import androidx.core.content.ContextCompat;

import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import app.offline.OfflineSettingsReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


// コンテンツダウンロードサービス
public class DownloadService extends ProgressForegroundService {
    /**
     * Holds the ids handed to enqueue since the last onDestroy. addIfAbsent makes this list the
     * duplicate check.
     */
    public static final CopyOnWriteArrayList<Integer> runningIds =
        new CopyOnWriteArrayList<Integer>();

    // サービスが有効な間のみ有効なメインスレッド
    public static Thread thread = null;

    // 指定 ID のステータスをキューに入れる
    public static boolean enqueue(Context context,
            DownloadRunnable.CursorData cursorData) {
        // ダウンロードメインスレッドが起動するまで待つ
        while (!DownloadState.ready) {
            // 100 ミリ秒待つ
            OfflineUtil.sleep(100);
        }

        // NOTE 処理の重複チェックだけ
        // 既存の項目がダウンロード待ちかどうかは判断できない
        if (!runningIds.addIfAbsent(cursorData.id)) {
            // 500 ミリ秒待つ
            OfflineUtil.sleep(500);
            // Returns false after a 500 ms pause, and startPendingDownloads then moves on to its
            // next row.
            return false;
        }

        // The false start flag marks the id as enqueued but not yet allowed to run;
        // DownloadMainRunnable.updateQueueLimit later turns it true.
        final Integer id = cursorData.id;

        // ダウンロードの重複チェック用フラグ
        DownloadState.startFlags.put(cursorData.id, false);

        final int contentId = id;
        final int location = cursorData.location;
        final String rootDir = cursorData.path;

        // Index 0 holds the title and index 1 the icon path. Both stay empty strings when the
        // parcel does not load or gives no value.
        final String[] resolved = new String[] {"", ""};

        // The content directory is path under the offline directory of the row's mount location,
        // the same directory DeleteContentRunnable cleans.
        final String inPath = OfflineContentHelper.getOfflineDir(context,
            location) + "/" + rootDir;

        final MediaParcel parcel = new MediaParcel();
        // コンテンツが読み込めれば
        if (parcel.load(inPath)) {
            ContentMetadataStore.ContentMetadata contentMetadata = null;

            final String mediaUrl = parcel.getMediaUrl();
            final String proxyUrl = inPath + "/" + mediaUrl;
            final String unescaped = OfflineUtil.getCanonicalPath2(proxyUrl);

            // Metadata is loaded only when resolveMediaType returns 2; otherwise it stays null and
            // only the parcel's own values count.
            final String mediaType = parcel.getMediaType();

            // 指定の URL でコンテンツのメディア種別を決定できれば
            if (2 ==
                    OfflineUtil.resolveMediaType(context, unescaped, mediaType)) {
                // コンテンツを読み込む
                contentMetadata = ContentMetadataStore.loadMetadata(context,
                    contentId);
            }

            {
                String value = parcel.getMetadataString("title");

                // The parcel's title is used first, then the metadata description. A null result
                // leaves the empty string in place.
                if (TextUtils.isEmpty(value) && null != contentMetadata) {
                    value = contentMetadata.describe();
                }
                if (null != value) {
                    resolved[0] = value;
                }
            }
            {
                // アイコンファイル名を取得する
                String fileName = parcel.getMetadataString("thumbnail_url");

                // メタデータからアイコンのパスを補う
                if (TextUtils.isEmpty(fileName) && null != contentMetadata) {
                    // Only the second part of the icon URI is used, and it is placed under images/
                    // in the content directory.
                    final String[] parts = contentMetadata.getIconUriParts();
                    if (null != parts) {
                        fileName = "images/" + parts[1];
                    }
                }
                if (!TextUtils.isEmpty(fileName)) {
                    // The icon file name is made absolute by adding the content directory in
                    // front.
                    resolved[1] = inPath + "/" + fileName;
                }
            }
        }

        // Foreground Service を起動する
        final Intent intent = new Intent(context, DownloadService.class);
        // The row id is also the notification id, and the whole CursorData travels as an extra
        // that executeIntent reads back.
        intent.putExtra("extra_notification_id", cursorData.id);
        intent.putExtra("extra_content_title", resolved[0]);
        intent.putExtra("extra_large_icon_path", resolved[1]);
        intent.putExtra("extra_cursor_data", cursorData);

        // This is the same API 26 split as in DeleteContentService.start.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }

        // ダウンロード待ちなのでキューイングした
        return true;
    }

    // サービスが実行されていなければキューの次項目をキューに入れる
    public static void enqueueNext(Context context) {
        // サービス実行中なら
        if (DownloadState.serviceAlive) {
            // While the service is alive, its main thread picks up status-1 rows itself, so this
            // method does nothing.
            return;
        }

        // Only the status-1 row with the lowest _id is taken, the same order startPendingDownloads
        // uses.
        final Cursor cursor = DatabaseHelper.getInstance(
            context).getWritableDatabase().rawQuery("select _id, " +
            "universal_name, revision, " +
            "path, location, total_size from library " +
            "where status=1 order by _id limit 1;", new String[0]);
        DownloadRunnable.CursorData cursorData = null;

        if (cursor.moveToNext()) {
            cursorData = new DownloadRunnable.CursorData();
            cursorData.id = cursor.getInt(0);
            cursorData.universalName = cursor.getString(1);
            cursorData.revision = cursor.getString(2);
            cursorData.path = cursor.getString(3);
            cursorData.location = cursor.getInt(4);
            cursorData.totalSize = cursor.getLong(5);
        }

        cursor.close();

        // 待機中のコンテンツがなければ
        if (null == cursorData) {
            return;
        }

        // The result of enqueue is dropped, so a duplicate id is skipped without notice.
        DownloadService.enqueue(context, cursorData);
    }

    @Override
    public final void onCreate() {
        // ダウンロードメインスレッドの停止待ち
        while (null != thread) {
            // 10 ミリ秒待つ
            OfflineUtil.sleep(10);
        }

        // The wait loop above spins until the previous onDestroy has joined its main thread and
        // reset thread to null. Only then is a new main thread started.
        Thread.currentThread().getId();

        // サービスが起動している
        DownloadState.serviceAlive = true;

        final Context applicationContext = getApplicationContext();

        // ダウンロードメインスレッドの発行に先立って初期化
        DownloadState.paused = OfflineSettingsReader.
            getInstance(applicationContext).isStopped();
        // running is set before the thread starts, so the new loop's first check passes. paused
        // already holds the stored stop setting at that point.
        DownloadState.running = true;

        thread = new Thread(new DownloadMainRunnable(this));
        thread.start();
    }

    // メッセージを通知する
    public final void notifyMessage(int notifyId, String message) {
        final DownloadBroadcaster broadcaster = DownloadBroadcaster.instance;
        final Context applicationContext = getApplicationContext();

        // 重複していなければブロードキャストする
        synchronized (broadcaster) {
            // The check and the broadcast run under the broadcaster's lock, so concurrent callers
            // cannot interleave between them. The message name becomes the extra key and the id
            // becomes its value.
            if (!broadcaster.isDuplicate(notifyId, message)) {
                final Intent intent = new Intent("offline_broadcast_message");
                intent.putExtra(message, notifyId);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            }
        }

        String text = "";
        String detail = null;

        // Each known message maps to notification text; an unknown message stores an empty text.
        switch (message) {
            case "message_download_no_wifi":
                text = getString(R.string.offline_message_no_wifi_show_details);
                // For no Wi-Fi, messages stores the short text while the report shows the longer
                // detail text.
                detail = getString(R.string.offline_message_no_wifi);
                break;
            case "message_download_no_network":
                text = getString(R.string.offline_message_no_network);
                break;
            case "message_download_pending":
                text = getString(R.string.offline_message_pending);
                break;
            case "message_download_checking_license":
                text = getString(R.string.offline_message_checking_license);
                break;
            case "message_download_done":
                // A done message also removes the id from notifyIds and then falls into the
                // canceled case. Both cases discard all stored state for the id and return without
                // reporting.
                DownloadState.notifyIds.remove(Integer.valueOf(notifyId));
                // fall through
            case "message_download_canceled":
                // 通知の状態を破棄する
                DownloadState.messages.remove(Integer.valueOf(notifyId));
                DownloadState.totals.remove(Integer.valueOf(notifyId));
                DownloadState.ratios.remove(Integer.valueOf(notifyId));
                DownloadState.progresses.remove(Integer.valueOf(notifyId));
                return;
            case "message_download_retry_waiting":
                text = getString(R.string.offline_message_retry_waiting);
                break;
            default:
                break;
        }

        // Storing an entry in messages makes this id one that DownloadMainRunnable.shouldWait
        // keeps notifying while downloads wait.
        DownloadState.messages.put(notifyId, text);
        reportProgress(detail != null ? detail : text, 0L, notifyId, 0L);
    }

    // 進捗を通知する
    public final void notifyProgress(int notifyId, long current, long total) {
        final DownloadBroadcaster broadcaster = DownloadBroadcaster.instance;
        final Context applicationContext = getApplicationContext();

        // 重複していなければブロードキャストする
        synchronized (broadcaster) {
            // The duplicate key includes current, so each new byte count forms a new key while a
            // repeated count for the same id gives the same key.
            if (!broadcaster.isDuplicate(notifyId,
                    "message_download_progress" + current)) {
                final Intent intent = new Intent("offline_broadcast_message");
                intent.putExtra("message_download_progress", notifyId);
                intent.putExtra("param_download_progress_current", current);
                intent.putExtra("param_download_progress_total", total);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            }
        }

        // The id keeps an entry in messages with the progressing text, so the paused loop in
        // shouldWait still reaches it.
        DownloadState.messages.put(notifyId, getProgressingText());
        DownloadState.progresses.put(notifyId, Pair.create(current, total));
        updateProgress(notifyId, current, total, null, true);
    }

    @Override
    public final String getChannelId() {
        return getString(R.string.offline_channel_id_foreground_download_service);
    }

    @Override
    public final String getChannelName() {
        return getString(R.string.offline_channel_name_foreground_download_service);
    }

    @Override
    public final int getColor() {
        final Context context = getApplicationContext();
        final int color = ContextCompat.getColor(context, R.color.colorPrimaryDark);

        return color;
    }

    @Override
    public final Bundle getExtras() {
        final Bundle extras = new Bundle();

        extras.putBoolean("extra_with_notification", true);
        extras.putBoolean("extra_downloaded", true);

        return extras;
    }

    @Override
    public final String getCompletedText() {
        return getString(R.string.
            offline_message_foreground_download_service_text_completed);
    }

    @Override
    public final String getProgressingText() {
        return getString(R.string.
            offline_message_foreground_download_service_text_progressing);
    }

    @Override
    public final String getReadyText() {
        return getString(R.string.
            offline_message_foreground_download_service_text_ready);
    }

    @Override
    public final void onPrepare() {
    }

    @Override
    public final int getImageSize() {
        final Resources res = getResources();
        final int imageSize = res.getDimensionPixelSize(
            R.dimen.offline_notification_image_size);

        return imageSize;
    }

    @Override
    public final int getIconResId() {
        return R.drawable.ic_action_download;
    }

    @Override
    public final Bundle getActivityExtras() {
        final Bundle extras = new Bundle();

        extras.putBoolean("extra_with_notification", true);
        extras.putBoolean("extra_downloading", true);

        return extras;
    }

    @Override
    public final boolean shouldNotify(int notifyId) {
        final CopyOnWriteArrayList<Integer> l =
            DownloadState.notifyIds;

        // Returns true at most once per entry. A match is removed, so a second call returns false
        // until the id is added again.
        final boolean whatever = l.contains(notifyId);

        if (whatever) {
            l.remove(Integer.valueOf(notifyId));
        }

        return whatever;
    }

    @Override
    public final void executeIntent(Intent intent) {
        final DownloadRunnable.CursorData cursorData =
            (DownloadRunnable.CursorData) intent.getSerializableExtra(
            "extra_cursor_data");

        // The download runs on the thread that delivered the intent, using the CursorData that
        // enqueue attached.
        new DownloadRunnable(this, cursorData).run();
    }

    @Override
    public final void onDestroy() {
        // serviceAlive is cleared first, which lets enqueueNext start the service again. Clearing
        // running ends the main loop, and join then waits for run to unregister its listener and
        // receiver.
        DownloadState.serviceAlive = false;
        DownloadState.paused = true;
        DownloadState.running = false;

        try {
            thread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        thread = null;

        // 開始フラグがすべて片付くまで待つ
        while (true) {
            // Polls every 500 ms, with no time limit, until startFlags is empty. Afterwards
            // runningIds is cleared so the same ids pass enqueue's duplicate check again.
            final ConcurrentSkipListMap<Integer, Boolean> flags =
                DownloadState.startFlags;
            if (flags.isEmpty()) {
                break;

            } else {
                flags.size();

                // 500 ミリ秒待つ
                OfflineUtil.sleep(500);
            }
        }

        // 待ち中のIDをリセット
        runningIds.clear();

        Thread.currentThread().getId();
    }
}
