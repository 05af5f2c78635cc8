/*
 * Main loop of the download service, run on its own thread by DownloadService. While
 * DownloadState.running is set and DownloadState.ready holds, each pass does four things. It hands
 * library rows with status 1 to DownloadService.enqueue and broadcasts the count of rows with
 * status 1 or 2. It asks shouldWait whether pausing, no connection or a disallowed mobile network
 * blocks progress. If nothing blocks, it grants start flags up to the allowed number of parallel
 * downloads. All state is shared through static fields of DownloadState, and
 * onSharedPreferenceChanged sets paused and recheck for shouldWait to act on.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jp.co.rapidplayer.R;

import app.offline.DatabaseHelper;
import app.offline.DownloadNetwork;
import app.offline.DownloadReceiver;
import app.offline.DownloadState;
import app.offline.OfflineUtil;

import app.offline.OfflineSettingsReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// ダウンロード
public class DownloadMainRunnable implements Runnable,
    SharedPreferences.OnSharedPreferenceChangeListener,
    DownloadReceiver.Listener {

    public final DownloadService service;
    public final Context context;
    /**
     * This is the percent step to which paused progress is rounded down in shouldWait; it is read
     * once from resources.
     */
    public final int ratio;

    public final SQLiteDatabase database;

    /**
     * Created and registered at the start of run, and unregistered after the loop in run ends.
     */
    public DownloadReceiver connectivityReceiver = null;

    public DownloadMainRunnable(DownloadService service) {
        this.service = service;

        final Context context = this.service.getApplicationContext();
        this.context = context;

        ratio = context.getResources().getInteger(
            R.integer.offline_download_per_ratio);

        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    // 継続するかどうか判定する
    public final boolean shouldWait() {
        // 準備ができていない場合
        if (!DownloadState.ready) {
            return true;
        }

        // 停止中の場合
        if (DownloadState.paused) {
            // ダウンロードが停止しているので、Wi-Fi 待ちはなし
            DownloadState.waitingForWifi = false;
            // While paused, each id that has a stored message is told it is pending, and its
            // progress is refreshed from DownloadNetwork. This keeps ratios and progresses holding
            // the last known values.
            for (Map.Entry<Integer, String> entry :
                DownloadState.messages.entrySet()) {
                final int notifyId = entry.getKey();

                service.notifyMessage(notifyId,
                    "message_download_pending");

                // 100 ミリ秒待つ
                OfflineUtil.sleep(100);

                DownloadNetwork.ProgressInfo info = DownloadNetwork.
                    getProgressInfo(context, notifyId);

                // totals stores the modified time reported for the id, not a byte count.
                DownloadState.totals.put(notifyId, info.modifiedTime);

                // With a zero total, neither ratios nor progresses is updated for this id.
                if (0 != (info.total)) {
                    int value = (int) OfflineUtil.
                        calculatePercent(info.downloaded, info.total);

                    // The percentage is rounded down to a multiple of ratio. For example, with
                    // ratio 5, 47 / 5 * 5 = 45, so the stored value only changes in steps of 5
                    // percent.
                    value = value / ratio * ratio;
                    DownloadState.ratios.put(notifyId, value);
                    DownloadState.progresses.put(notifyId,
                        Pair.create(info.downloaded, info.total));
                }
            }

            // 再確認が必要な場合
            if (DownloadState.recheck) {
                // ダウンロード処理が完全停止するまで待つ処理
                final long begin = System.nanoTime() / 1000000L;
                // The loop polls every 100 ms until no library row has status 2. Time is taken
                // from nanoTime in milliseconds, so wall-clock changes do not affect it. After
                // 120000 ms (two minutes) it throws, and run rethrows that error, which ends the
                // thread.
                int count;
                do {
                    // 100 ミリ秒待つ
                    OfflineUtil.sleep(100);

                    final Cursor cursor = database.
                        rawQuery("select _id from library " +
                        "where status=2;", new String[0]);
                    count = cursor.getCount();
                    cursor.close();

                    // 2 分経過した場合
                    if (120000L <
                            (System.nanoTime() / 1000000L) - begin) {
                        throw new IllegalStateException(
                            "error_out_of_control");
                    }
                } while (count > 0);

                // 500 ミリ秒待つ
                OfflineUtil.sleep(500);

                // paused is reloaded from the settings only after the status-2 rows are gone. So
                // downloads resume only if the stop setting is off.
                DownloadState.paused =
                    OfflineSettingsReader.getInstance(context).isStopped();
                DownloadState.recheck = false;
            }

            // 500 ミリ秒待つ
            OfflineUtil.sleep(500);

            return true;
        }

        final int type = OfflineUtil.getNetworkType(context);

        // 接続なしの場合
        if (1 == type) {
            // Type 1 clears waitingForWifi, and every id that has a message gets the no-network
            // notice.
            DownloadState.waitingForWifi = false;

            for (Map.Entry<Integer, String> entry :
                    DownloadState.messages.entrySet()) {
                final int notifyId = entry.getKey();

                service.notifyMessage(notifyId,
                    "message_download_no_network");

                // 100 ミリ秒待つ
                OfflineUtil.sleep(100);
            }

            // 500 ミリ秒待つ
            OfflineUtil.sleep(500);

            return true;
        }

        // コンテンツのダウンロードが許可されていない場合（かつ、Wi-Fi 以外の場合）
        if (!DownloadNetwork.isMobileNetworkAllowed(context) &&
                3 != type) {
            // Reached when the type is neither 1 nor 3 and mobile downloads are not allowed; type
            // 3 always passes this check, the same rule isNetworkAllowed applies.
            DownloadState.waitingForWifi = true;

            for (Map.Entry<Integer, String> entry :
                    DownloadState.messages.entrySet()) {
                final int notifyId = entry.getKey();

                service.notifyMessage(notifyId,
                    "message_download_no_wifi");

                // 100 ミリ秒待つ
                OfflineUtil.sleep(100);
            }

            // 500 ミリ秒待つ
            OfflineUtil.sleep(500);

            return true;
        }

        // All checks passed, so run may go on to grant start flags.
        DownloadState.waitingForWifi = false;

        return false;
    }

    // 待機中のコンテンツダウンロードを開始する
    public final void startPendingDownloads() {
        // まず待機中のコンテンツを把握させる
        final Cursor cursor = DatabaseHelper.getInstance(context).
            getWritableDatabase().rawQuery("select _id, " +
            "universal_name, revision, " +
            "path, location, total_size from library " +
            "where status=1 order by _id;", new String[0]);
        // All rows are copied out and the cursor is closed before any enqueue call, so no cursor
        // stays open while enqueue sleeps.
        final ArrayList<DownloadRunnable.CursorData> array =
            new ArrayList<DownloadRunnable.CursorData>();

        while (cursor.moveToNext()) {
            final DownloadRunnable.CursorData data =
                new DownloadRunnable.CursorData();
            data.id = cursor.getInt(0);
            data.universalName = cursor.getString(1);
            data.revision = cursor.getString(2);
            data.path = cursor.getString(3);
            data.location = cursor.getInt(4);
            data.totalSize = cursor.getLong(5);

            array.add(data);
        }

        cursor.close();

        int i = 0;
        while (i < array.size()) {
            // An id that already has an entry in startFlags was enqueued earlier, so it is
            // skipped.
            final DownloadRunnable.CursorData item = array.get(i);

            // フラグが立っていなければ
            if (null == DownloadState.startFlags.get(item.id)) {
                // サービスを開始する（新規なら）
                final boolean enqueued = DownloadService.enqueue(context, item);

                // キューイングされなかった場合
                if (!enqueued) {
                    // enqueue returns false when the id is already in runningIds, and the loop
                    // moves on to the next row.
                    i++;
                    continue;
                }

                // 起動したスレッドから OK が出て、そのフラグが代入されれば
                while (true) {
                    // 100 ミリ秒待つ
                    OfflineUtil.sleep(100);

                    // スレッドが開始されたかどうか
                    Boolean value = DownloadState.startFlags.get(item.id);

                    // enqueue stores a false flag for the id before it returns true, so this poll
                    // normally ends at its first check. The poll has no time limit.
                    if (null != value) {
                        break;
                    }
                }
            }

            // 次へ
            i++;

        } // end while
    }

    // ダウンロード待機状態にあるコンテンツの数を通知する
    public final void broadcastDownloadCount() {
        // Counts the rows with status 1 or 2 and sends the count as message_download_count on the
        // local offline_broadcast_message action.
        final Cursor cursor = database.rawQuery("select _id from library " +
            "where status in(1,2);", new String[0]);
        final int count = cursor.getCount();
        cursor.close();

        final Intent intent = new Intent("offline_broadcast_message");
        intent.putExtra("message_download_count", count);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ダウンロード可能な数を算出し、そのフラグを立てる
    public final void updateQueueLimit() {
        final Context context = this.context;

        // If a multiple-download preference is stored, it wins; OfflineSettingsReader only
        // supplies the default used when that key is unset. When multiple downloads are off,
        // allowed is 1.
        int allowed;
        // 複数ダウンロードが許可されていない場合
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_offline_use_multiple_download),
                OfflineSettingsReader.getInstance(context).isMultipleDownloadEnabled())) {
            // 順番にダウンロードする
            allowed = 1;

        } else {
            final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
            // -1 marks a queue count that has not been stored yet.
            allowed = preferences.getInt(
                context.getString(R.string.pref_key_offline_number_of_queues), -1);

            // 未設定ならプロセッサ数から決めて保存する
            if (-1 == allowed) {
                // One less than the processor count, saved so later calls reuse it: 4 processors
                // give 3, and a single processor 1.
                allowed = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(context.getString(
                    R.string.pref_key_offline_number_of_queues), allowed);
                editor.apply();
            }
        }

        // startFlags is a ConcurrentSkipListMap, so entries come in ascending id order and the
        // lowest ids get the allowed slots. For example, with allowed 2 and flags {3:true,
        // 7:false, 9:false}, 3 stays true, 7 becomes true, the loop stops, and 9 waits for a later
        // pass. This method only ever sets flags to true.
        int i = 0;

        // 許可された数だけ開始フラグを立てる
        final Iterator<Map.Entry<Integer, Boolean>> iterator =
            DownloadState.startFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> element = iterator.next();

            if (!element.getValue()) {
                DownloadState.startFlags.replace(element.getKey(), true);
            }
            if (allowed == ++i) {
                break;
            }
        }
    }

    // ダウンロードスレッド
    // ダウンロードスレッドの状態管理
    // 1. ready が設定されているかどうか
    // 2. paused が設定されているかどうか
    // 3. ネットワークが許可されているかどうか
    @Override
    public final void run() {
        Thread.currentThread().getId();

        final Context context = this.context;

        // 設定の変更を監視するためにリスナーを登録
        context.getSharedPreferences("DownloadMaster",
            Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // ネットワークの変更を監視するためにレシーバーを登録
        final IntentFilter filter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver gets this object as its listener. Like the preference listener on the
        // DownloadMaster file, it stays registered only while the loop runs.
        connectivityReceiver = new DownloadReceiver(this);
        context.registerReceiver(connectivityReceiver, filter);

        // DownloadService.onDestroy clears running and then joins this thread, so the service's
        // destroy waits until run returns.
        while (DownloadState.running) {
            try {
                // 準備ができている場合
                if (DownloadState.ready) {
                    // 待機中のコンテンツダウンロードを開始する
                    startPendingDownloads();

                    // ダウンロード待機状態にあるコンテンツの数を通知する
                    broadcastDownloadCount();

                    // 待機の必要があれば
                    if (shouldWait()) {
                        // continue skips the 500 ms sleep below, because shouldWait already sleeps
                        // in its paused, no-network and no-Wi-Fi branches.
                        continue;
                    }

                    // The settings and the network allow downloads: a stop asked for earlier is over.
                    DownloadState.stopRequested = false;

                    // ダウンロードの数を制限する
                    updateQueueLimit();
                }

                // 500 ミリ秒待つ
                OfflineUtil.sleep(500);

            } catch (Exception e) {
                // Other errors are logged and recorded, and the loop keeps going. The string
                // concatenation turns a null message into the text null.
                e.printStackTrace();

                final String what = "" + e.getLocalizedMessage();

                DownloadState.errorMessages.add(what);

                // Only the two-minute timeout thrown by shouldWait escapes this handler, and it
                // ends the thread.
                if (e instanceof IllegalStateException) {
                    // ダウンロードメインループがタイムアウトした場合
                    if (e.getMessage().equals("error_out_of_control")) {
                        throw new IllegalStateException(e); // タイムアウトならエラーにする
                    }
                }
            }
        }

        // 設定の変更を監視しないのでリスナー解除
        context.getSharedPreferences("DownloadMaster",
            Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

        // ネットワークの変更を監視しないので登録解除
        context.unregisterReceiver(connectivityReceiver);

        Thread.currentThread().getId();
    }

    @Override
    public final boolean isNetworkAllowed(Context context) {
        final int type = OfflineUtil.getNetworkType(context);
        // This is the same rule shouldWait applies: never for type 1, always for type 3, and
        // otherwise only when mobile downloads are allowed.
        return 1 != type && (3 == type || DownloadNetwork.isMobileNetworkAllowed(context));
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Three keys change state. stop copies the stop setting into paused.
        // download.simultaneously and 3g pause and set recheck, so shouldWait waits for status-2
        // rows to clear before it reloads paused. Any other key changes nothing.
        boolean paused = false;

        // ダウンロード停止設定の変更を検知した場合
        if (key.equals("stop")) {
            final OfflineSettingsReader instance =
                OfflineSettingsReader.getInstance(context);
            paused = instance.isStopped();

        } else if (key.equals("download.simultaneously")
                || key.equals("3g")) {
            paused = true;

            // 再確認が必要
            DownloadState.recheck = true;

        } else {
            return;
        }

        DownloadState.paused = paused;
    }
}
