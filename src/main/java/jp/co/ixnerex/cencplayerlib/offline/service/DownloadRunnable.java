/*
 * Downloads one offline library entry in the background and records its progress in the library
 * and license tables of a shared SQLite database. run waits on the shared DownloadState flags
 * until the entry is started, then runs the inherited run with this runnable's progress listener
 * registered. execute loads the entry's media info, fetches every segment through
 * downloadSegments, marks the info stable, checks the license and writes the final status.
 * downloadSegments pulls segments in percentage slices with HTTP range requests, retrying failed
 * attempts, and allows playback once enough is stored. markFailed and markPending write the failed
 * or paused state that run depends on.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import jp.co.rapidplayer.R;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import util.PathBuilder;

import app.offline.DatabaseHelper;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRunnable extends Runner {
    static public final int defaultState = 0;

    public final DownloadService service;
    public final Context context;
    public final DownloadNetwork downloadHelper;
    /**
     * Step size in percent for slicing a download; each pass in downloadSegments stops segments at
     * the next multiple of this value, and stored ratios are rounded down to it.
     */
    public final int downloadPerRatio;
    public final SQLiteDatabase database;
    public final DownloadProgressListener progressListener;
    public final int id;
    public final String universalName;
    public final String revision;
    public final String fileName;
    public final int storageId;
    public final long totalSize;
    /**
     * Set by execute from the media info file under the offline folder; checkLicense reads its
     * license URL, media URL and expiry, so it must be loaded first.
     */
    public MediaParcel downloadInfo;
    /**
     * Bytes found on disk at the last scan in downloadSegments; markPending writes it to the
     * library row, and it stays 0 until a scan has run.
     */
    public long downloadedSize;
    /**
     * Percent of the download after which playback is allowed, kept in the range 1 to 100 by the
     * constructor.
     */
    public int allowPlaybackRate;
    /**
     * Replaced in execute by the result of resolveMediaType; checkLicense only fetches or records
     * a license when it is 1.
     */
    public int licenseMode = 3;

    /**
     * Values from one library row that the constructor copies: path is the entry's folder name
     * under the offline directory, and location selects which offline directory to use.
     */
    public static class CursorData implements Serializable {
        public int id;
        public String universalName;
        public String revision;
        public String path;
        public int location;
        public long totalSize;
    }

    public DownloadRunnable(DownloadService service, CursorData cursorData) {
        this.service = service;
        this.context = service.getApplicationContext();
        this.downloadPerRatio = context.getResources().getInteger(R.integer.offline_download_per_ratio);
        // For example a resource value of 60 is kept, while 0 or 150 falls outside 1 to 100 and
        // becomes 100.
        int playbackRate = context.getResources().getInteger(R.integer.offline_allow_playback_rate);
        this.allowPlaybackRate = playbackRate;
        // 範囲外の場合は100%とする
        if (playbackRate < 1 || 100 < playbackRate) {
            this.allowPlaybackRate = 100;
        }
        this.id = cursorData.id;
        this.universalName = cursorData.universalName;
        this.revision = cursorData.revision;
        this.fileName = cursorData.path;
        this.storageId = cursorData.location;
        this.totalSize = cursorData.totalSize;
        this.downloadedSize = 0L;
        this.downloadHelper = new DownloadNetwork();
        this.progressListener = new DownloadProgressListener(this);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // One writable handle from the shared helper, used for every status, size and license
        // update below.
        this.database = databaseHelper.getWritableDatabase();
    } // DownloadRunnable

    /**
     * Runs until the download is finished, failed or canceled. Each half-second pass waits for
     * DownloadState.ready, then polls every 100 ms until the entry is canceled or its start flag
     * is true, marks the row status 2, and runs the download with the progress listener added to
     * the shared list and removed afterward so listeners do not pile up.
     */
    @Override
    public final void run() {
        service.notifyMessage(id, "message_download_pending");

        do {
            // 少し待機
            OfflineUtil.sleep(500L);

            if (DownloadState.ready) {
                do {
                    // キャンセルリクエストの場合は、ロードさせない
                    if (DownloadState.canceledIds.contains(id)) break;

                    // 少し待機
                    OfflineUtil.sleep(100L);

                    // 何か状態マップに登録されているようなら
                    Boolean entry = DownloadState.startFlags.get(id);
                    if (null != entry && true == entry) {
                        // DBの状態を更新
                        database.execSQL("update library set status=2 where _id=?;",
                                new String[]{String.valueOf(id)});
                        break;
                    }
                } while (true);

                // リスナー追加
                DownloadNetwork.progressListeners.add(progressListener);
                // ダウンロードを実行
                super.run();
                // リスナー削除
                DownloadNetwork.progressListeners.remove(progressListener);
            }

            // 状態マップから削除してスレッドを終了する
            ConcurrentSkipListMap<Integer, Boolean> statusMap = DownloadState.startFlags;
            Boolean putValue = statusMap.get(id);
            // The thread stays only while the service is running, the start flag still exists and
            // is false, and the entry is not canceled; markPending sets that false flag, so a
            // paused entry loops back and waits to be started again. Every other case removes the
            // flag and ends the thread.
            if (false == DownloadState.running || null == putValue
                    || true == putValue || DownloadState.canceledIds.contains(id)) {
                if (DownloadState.canceledIds.contains(id)) {
                    service.notifyMessage(id, "message_download_canceled");
                }
                statusMap.remove(id);
                break;
            }
        } while (true);
    } // run

    /**
     * Does the whole download of one entry. Any exception thrown along the way is logged, its
     * message queued in DownloadState.errorMessages, and the row marked failed without the network
     * check.
     */
    @Override
    public final void execute() {
        try {
            // キャンセルリクエストの場合は、ロードさせない
            if (DownloadState.canceledIds.contains(id)) return;

            // 停止リクエストの場合は、ロードさせない
            if (DownloadState.stopRequested) {
                // A stop that arrives before this entry starts leaves it pending rather than
                // failed.
                markPending();
                return;
            }

            // オフラインディレクトリ
            String offlineFolder = OfflineContentHelper.getOfflineDir(context, storageId);
            // The entry's folder in the offline directory chosen by storageId; the media info, the
            // segments and the media file all live under it.
            String bookContDataPath = offlineFolder + "/" + fileName;

            // ダウンロード情報の読み込み
            downloadInfo = new MediaParcel();
            // Without the info file there is nothing to fetch, so the row is marked failed
            // straight away.
            if (!downloadInfo.load(bookContDataPath)) {
                // 読み込み失敗
                markFailed(false);
                return;
            }

            // メディアタイプからライセンス種別を判定
            {
                // 絶対パスに変換
                String value = OfflineUtil.getCanonicalPath2(downloadInfo.getMediaUrl());
                // licenseMode is derived from the canonical media URL and the media type before
                // any segment is fetched, so checkLicense later sees the right mode.
                String mediaType = downloadInfo.getMediaType();
                // チェック
                licenseMode = OfflineUtil.resolveMediaType(context, value, mediaType);
            }

            // 作業フォルダー
            String workingDataPath = context.getCacheDir().getPath()
                    + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/"
                    + storageId + universalName;

            // リモートリソースのダウンロード
            if (false == downloadSegments(bookContDataPath, workingDataPath)) return;
            // 作業フォルダーの削除
            OfflineUtil.deleteFile(workingDataPath);
            // ステータスを stable に変更
            boolean stable = false;
            // Once all segments are stored, the info's status field is rewritten to stable and
            // saved back to its base path; a missing JSON root or base path, a JSON error or a
            // failed save leaves stable false and the row marked failed.
            JSONObject json = downloadInfo.rootJson;
            if (null != json && null != downloadInfo.basePath) {
                try {
                    json.remove("status");
                    downloadInfo.rootJson.put("status", "stable");
                    stable = downloadInfo.save(downloadInfo.basePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 失敗の場合
            if (false == stable) {
                markFailed(false);
                return;
            }
            // ライセンスのロード
            checkLicense(bookContDataPath);
            // ステータスを変更
            database.execSQL("update library set status=3, cause=0 where _id=?;",
                    new String[]{String.valueOf(id)});
            // Reached only after the stable save and the license check: the row gets status 3 with
            // cause 0 before the done message is sent.
            service.notifyMessage(id, "message_download_done");
            // Its notification stays, showing the download completed.
            DownloadState.notifyIds.add(id);
        } catch (Exception e) {
            // A throw from downloadSegments or checkLicense ends here too; markFailed(false) skips
            // the network check, so the row always becomes failed.
            e.printStackTrace();
            DownloadState.errorMessages.add("" + e.getLocalizedMessage());
            markFailed(false);
        }
    } // download

    // ダウンロード失敗として更新する
    // networkTypeNeedsChecking が有効な場合は、ネットワークの状態によって保留にする
    public final void markFailed(final boolean networkTypeNeedsChecking) {
        // Writes the failed state, or with networkTypeNeedsChecking may turn the failure into a
        // pause. On the failed path the cause is 10, or 11 when the last recorded error mentions
        // no space, and the row's downloaded_date is set to its create_date.
        if (networkTypeNeedsChecking) {
            // A network type of 1, or a disallowed mobile network with any type other than 3,
            // pauses instead of failing: networkError and the shared stopRequested are set, so
            // other downloads also see the stop at their next check.
            boolean markAsPending = false;

            // ネットワーククラスを取得
            int networkType = OfflineUtil.getNetworkType(context);

            // ネットワークの状態によっては保留にする
            if (1 == networkType || (!DownloadNetwork.isMobileNetworkAllowed(context)
                    && 3 != networkType)) {
                // ネットワークの状態を保持
                DownloadState.networkError = true;
                // 停止リクエストが発生
                DownloadState.stopRequested = true;
                // 保留にする
                markPending();
                // 処理済みフラグを更新
                markAsPending = true;
            }

            // The paused path clears the stored error and returns, leaving the row at the pending
            // status written by markPending.
            if (markAsPending) {
                // 状態値をリセット
                DownloadState.clearLastError();
                return;
            }
        }

        int cause = 10;
        // Lower-casing lets an error such as ENOSPC match the checks below regardless of case.
        String lastError = DownloadState.getLastError().toLowerCase();
        // ストレージ容量不足の場合は原因を変更
        if (lastError.contains("enospc") || lastError.contains("not enough space")) {
            cause = 11;
        }
        // 状態値をリセット
        DownloadState.clearLastError();
        // ステータスを変更
        database.execSQL("update library set status=4, cause=?, downloaded_date=create_date where _id=?;",
                new String[]{String.valueOf(cause), String.valueOf(id)});
        // A failure sends the same message as a success; only the stored status 4 differs.
        service.notifyMessage(id, "message_download_done");
    } // markFailed

    /**
     * Records or refreshes the entry's license when licenseMode is 1, guarded per id by
     * DownloadState.updatingLicenseIds so a second caller for the same id returns at once. In mode
     * 1 any path that stores no license still stamps the license row's update date through
     * updateLicenseDate, and the guard is removed at the end.
     */
    public final void checkLicense(String downloadDataPath) {
        // 他のスレッドがライセンスを更新中なら何もしない
        ConcurrentHashMap<Integer, Boolean> updatingLicenseIds = DownloadState.updatingLicenseIds;
        if (null != updatingLicenseIds.get(id)) return;

        // 他のスレッドが更新していないかフラグを立てる
        updatingLicenseIds.put(id, true);

        // ライセンスを更新できたかどうか
        boolean updated = false;

        if (1 == licenseMode) {
            // ライセンスサーバーURL
            String licenseServerUrl = downloadInfo.getLicenseUrl();
            // 永続ライセンス
            if (TextUtils.isEmpty(licenseServerUrl)) {
                // 現在の日時を処理時の日時として設定
                Date updateDate = new Date();
                // レコードの存在確認と更新
                database.execSQL("replace into license(universal_name, revision, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?);",
                        new String[]{
                                universalName, revision, OfflineUtil.formatTimestamp(updateDate),
                                String.valueOf(Long.MAX_VALUE), String.valueOf(Long.MAX_VALUE), OfflineUtil.formatTimestamp(updateDate)
                        });

                // An empty license server URL is treated as a permanent license: the row stores
                // Long.MAX_VALUE as both remaining and purchase time, with the current time as
                // licensed and update date.
                updated = true;
            } else {
                // ライセンスの再生可能時間を取得
                long remainingTimeSeconds = OfflineLicenseUtils.getPlaybackTimeLeft(context, universalName, revision);

                // 再生できなそうならライセンスを更新してみる
                if ((0L == remainingTimeSeconds)
                        || (Long.MIN_VALUE == remainingTimeSeconds)
                        || (-9223372036854775807L == remainingTimeSeconds)) {
                    // メディアファイルの絶対パス
                    String mediaFileUrl = downloadInfo.getMediaUrl();
                    // A license is fetched only when the stored remaining time is 0,
                    // Long.MIN_VALUE or the value one above it, the media file exists under the
                    // download folder, and the info's expiry is not yet past; any other remaining
                    // time counts as already licensed.
                    if (!(TextUtils.isEmpty(mediaFileUrl)) && (new File(OfflineUtil.getCanonicalPath2(downloadDataPath + '/' + mediaFileUrl)).exists())) {
                        // 絶対パスに変換
                        String value = OfflineUtil.getCanonicalPath2(downloadDataPath + '/' + mediaFileUrl);

                        // 現在時刻より有効期限が経っていないか確認
                        Long expiredAt = downloadInfo.getLicenseExpiresAt();
                        // A null expiry skips the fetch, and so does an expiry in milliseconds
                        // earlier than now; both leave updated false.
                        if (null != expiredAt && expiredAt >= (new Date()).getTime()) {
                            // ライセンス DL 中
                            service.notifyMessage(id, "message_download_checking_license");
                            // A null key set id means the fetch gave nothing to store; otherwise
                            // the remaining and purchase seconds from getRemainingSeconds are
                            // saved with the key set id.
                            String keySetId = OfflineLicenseUtils.downloadLicense(context, value, licenseServerUrl);
                            if (null != keySetId) {
                                // 残時間の取得
                                Pair<Long, Long> pair = OfflineLicenseUtils.getRemainingSeconds(context, licenseServerUrl, keySetId);
                                // 現在の日時を処理時の日時として設定
                                Date updateDate = new Date();
                                // ライセンス共通テーブルに登録/更新
                                database.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?, ?);",
                                        new String[]{universalName, revision, keySetId, OfflineUtil.formatTimestamp(updateDate), String.valueOf(pair.first), String.valueOf(pair.second), OfflineUtil.formatTimestamp(updateDate)});

                                updated = true;
                            }
                        }
                    }
                } else {
                    // すでに残り時間があるようなら、結果を true にする
                    updated = true;
                }
            }

            // Covers every mode-1 path that stored nothing, such as a missing media file or an
            // expired license.
            if (!updated) {
                // 現在の日時を処理時の日時として設定
                updateLicenseDate();
            }
        }

        // 処理完了のフラグを更新
        updatingLicenseIds.remove(id);
    } // checkLicense

    /**
     * Fetches every segment listed in the working folder into the download folder and returns true
     * once the stored sizes add up to totalSize. It returns false after marking the row failed or
     * pending itself, or with no status change on cancel, so execute only has to return. Each pass
     * brings every segment up to a percentage ceiling, rescans the disk and then raises the
     * ceiling.
     */
    public final boolean downloadSegments(String downloadDataPath, String workingDataPath) {
        // 作業フォルダーからダウンロードするファイルの情報を取得
        // このマップは全ファイル分の容量を保持
        HashMap<DownloadNetwork.DownloadItem, Long> segmentMap = DownloadNetwork.getSegments(workingDataPath);
        // ダウンロード対象ファイルなし
        if (segmentMap.isEmpty()) {
            // An empty segment list from the working folder means nothing can be fetched, which is
            // treated as a failure.
            markFailed(false);
            return false;
        }

        // 合計サイズを取得
        long loadedSize = DownloadNetwork.sumSegments(segmentMap);
        // totalはライブラリDBからのもの。サイズが異なる場合は、ダウンロードを続行しない
        if (totalSize != loadedSize) {
            // For example a library row with totalSize 1000 whose segments add up to 990 stops
            // here as failed, before any request is made.
            markFailed(false);
            return false;
        }

        // 保存されているサイズ(進捗)
        HashMap<DownloadNetwork.DownloadItem, Long> downloadedMap = DownloadNetwork.calcDownloaded(segmentMap, downloadDataPath);
        // ダウンロード済みの合計サイズを取得
        downloadedSize = DownloadNetwork.sumSegments(downloadedMap);
        // downloadedSize comes from the files already in the download folder, so a resumed
        // download starts its progress where the last run stopped.
        service.notifyProgress(id, downloadedSize, totalSize);

        // まだダウンロードが完了していない場合
        if (downloadedSize < totalSize) {
            // 再生可能状態を取得
            DownloadNetwork.PlaybackInfo playbackInfo = DownloadNetwork.getPlaybackInfo(context, id);

            // 状態マップに保存
            DownloadState.allowPlaybackMap.put(id, playbackInfo.allowPlayback);
            // The playback state from getPlaybackInfo is cached in allowPlaybackMap before
            // fetching starts, and the message is sent only if playback is already allowed.
            if (playbackInfo.allowPlayback) {
                service.notifyMessage(id, "message_download_allow_playback");
            }

            // 進捗を取得
            if (0L != playbackInfo.totalSize) {
                // Rounded down to the slice step; with a step of 10 and 47 percent stored, the
                // ratio saved is 40.
                int currentRatio = (int) OfflineUtil.calculatePercent(playbackInfo.downloadedSize, playbackInfo.totalSize) / downloadPerRatio * downloadPerRatio;
                DownloadState.ratios.put(id, currentRatio);
                DownloadState.progresses.put(id, Pair.create(playbackInfo.downloadedSize, playbackInfo.totalSize));
            }

            // Each pass sets a ceiling one step above the current rounded percent, capped at 100:
            // with a step of 10 and 37 percent stored it is 40, and with 95 percent it is 100. At
            // 100 each segment is read to the end of its response.
            while (true) {
                // 今回ダウンロードする進捗の上限(%)
                int ratio = Math.min((int) OfflineUtil.calculatePercent(downloadedSize, totalSize) / downloadPerRatio * downloadPerRatio + downloadPerRatio, 100);

                // ダウンロードファイルを巡回
                int retryCount = 0;
                // retryCount counts consecutive failed attempts within the pass; any completed
                // segment resets it to 0.
                boolean retry;
                do {
                    retry = false;
                    // A retry restarts this walk from the first entry after a disk rescan;
                    // segments already at the ceiling or complete are skipped, so only unfinished
                    // work is fetched again.
                    for (Map.Entry<DownloadNetwork.DownloadItem, Long> entry : segmentMap.entrySet()) {
                        long segmentSize = entry.getValue();
                        Long downloadedSegmentSize = downloadedMap.get(entry.getKey());
                        // 進捗状況が不明な場合
                        if (null == downloadedSegmentSize) {
                            markFailed(false);
                            return false;
                        }

                        // 既に進捗が上限を超えていたり、ダウンロードが完了している場合は、次のファイルを巡回
                        if ((ratio <= (long) OfflineUtil.calculatePercent(downloadedSegmentSize, segmentSize))
                                || (downloadedSegmentSize >= segmentSize)) continue;

                        // Each segment is stored at its dstPath under the download folder; a
                        // segment whose own percent is already at the ceiling, or whose stored
                        // size reaches its full size, was skipped just above.
                        String destFilePath = PathBuilder.concat(downloadDataPath, "/")
                                .append(entry.getKey().dstPath)
                                .toString();

                        // 1つのファイルをダウンロード
                        // 0:完了 1:リトライ 2:停止 3:キャンセル
                        int result;
                        // offset is the bytes of this segment already on disk and progressSize the
                        // whole entry's total from the last scan; both grow as bytes are written.
                        String url = entry.getKey().srcUrl;
                        long offset = downloadedSegmentSize;
                        long progressSize = downloadedSize;
                        File destFile = new File(destFilePath);
                        // A parent folder that neither exists nor can be created counts as a
                        // retryable failure; cancel and stop are checked before any connection is
                        // opened.
                        if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
                            result = 1;
                        } else if (DownloadState.canceledIds.contains(id)) {
                            result = 3;
                        } else if (DownloadState.stopRequested) {
                            result = 2;
                        } else {
                            String message = "";
                            try {
                                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                                connection.setRequestMethod("GET");
                                // The Range header asks for the rest of the segment from offset,
                                // for example bytes=4096- when 4096 bytes are stored.
                                connection.setRequestProperty("User-Agent", OfflineUtil.getDownloadUserAgent(context));
                                // 途中から再開する
                                connection.setRequestProperty("Range", "bytes=" + offset + "-");
                                connection.setInstanceFollowRedirects(true);
                                connection.setDoInput(true);
                                // Connecting may take up to 30 seconds and each read up to 5
                                // seconds; a read that times out throws an IOException, which
                                // becomes a retry.
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(5000);
                                connection.connect();
                                int responseCode = connection.getResponseCode();
                                InputStream inputStream = null;
                                FileOutputStream stream = null;
                                try {
                                    // A 4xx or 5xx status reads the error body into message so it
                                    // reaches errorMessages, and the attempt is retried.
                                    if (4 == responseCode / 100 || 5 == responseCode / 100) {
                                        inputStream = connection.getErrorStream();
                                        message = new String(Util.toByteArray(inputStream));
                                        result = 1;
                                    } else {
                                        inputStream = connection.getInputStream();
                                        // 部分レスポンスの場合は追記する
                                        boolean append = 0L != offset && 206 == responseCode;
                                        // A whole body rewrites the file from its start.
                                        if (!append) {
                                            // Only a 206 answer to a non-zero offset is appended;
                                            // otherwise this segment's old bytes are taken out of
                                            // the counts, so progressSize 5000 and offset 1000
                                            // become 4000 and 0 after a 200 answer.
                                            progressSize -= offset;
                                            offset = 0L;
                                        }
                                        stream = new FileOutputStream(destFile, append);
                                        byte[] buffer = new byte[8192];
                                        // Listeners are told at most once every 500 ms while
                                        // reading, using this entry's id and the totalSize from
                                        // the library row.
                                        long nextNotifyTime = System.currentTimeMillis() + 500L;
                                        long nextCheckTime = System.currentTimeMillis() + 500L;
                                        result = 0;
                                        while (true) {
                                            int read = inputStream.read(buffer, 0, 8192);
                                            if (-1 == read) break;
                                            stream.write(buffer, 0, read);
                                            offset += read;
                                            progressSize += read;
                                            // 進捗の通知は500ms毎
                                            if (nextNotifyTime < System.currentTimeMillis()) {
                                                nextNotifyTime = System.currentTimeMillis() + 500L;
                                                for (DownloadNetwork.ProgressListener listener : DownloadNetwork.progressListeners) {
                                                    listener.onProgress(id, progressSize, totalSize);
                                                }
                                            }
                                            if (nextCheckTime < System.currentTimeMillis()) {
                                                nextCheckTime = System.currentTimeMillis() + 500L;
                                            }
                                            // Cancel and stop are checked after every chunk
                                            // written. Below 100 percent the read also ends once
                                            // this segment's own percent reaches the ceiling,
                                            // leaving result 0 so the walk moves to the next
                                            // segment.
                                            if (DownloadState.canceledIds.contains(id)) {
                                                result = 3;
                                                break;
                                            }
                                            if (DownloadState.stopRequested) {
                                                result = 2;
                                                break;
                                            }
                                            // 上限の進捗に達したら次のファイルへ
                                            if (ratio < 100L && ratio <= (long) OfflineUtil.calculatePercent(offset, segmentSize)) break;
                                        }
                                        // A final progress report follows every read that was not
                                        // canceled, so the last bytes written are reported even
                                        // between 500 ms ticks.
                                        if (3 != result) {
                                            for (DownloadNetwork.ProgressListener listener : DownloadNetwork.progressListeners) {
                                                listener.onProgress(id, progressSize, totalSize);
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // A read or write error keeps its message and becomes a retry;
                                    // the streams are closed in finally either way.
                                    e.printStackTrace();
                                    message = e.getMessage() + "\n" + e.getLocalizedMessage();
                                    result = 1;
                                } finally {
                                    if (null != stream) {
                                        try {
                                            stream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (null != inputStream) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Errors outside the stream handling, such as a malformed URL or a
                                // failed connect, also become retries.
                                e.printStackTrace();
                                message = e.getLocalizedMessage();
                                result = 1;
                            }
                            if (null != message && !message.isEmpty()) {
                                DownloadState.errorMessages.add(message);
                            }
                        }

                        // ライブラリDBへダウンロードサイズ保存
                        database.execSQL("update library set downloaded_size=? where _id=?;", new String[]{String.valueOf(downloadedSize), String.valueOf(id)});

                        // The downloaded_size written just above is the total from the last disk
                        // scan, not this attempt's bytes. Result 0 moves on to the next segment.
                        if (0 == result) {
                            retryCount = 0;
                            continue;

                            // 通信エラーの場合は、リトライ処理
                        } else if (1 == result) {
                            // Ten failures in a row give up through markFailed(true), which may
                            // turn the failure into a pause when the network is the cause.
                            ++retryCount;

                            if (10 <= retryCount) {
                                markFailed(true);
                                return false;
                            }

                            // リトライ前のメッセージ
                            service.notifyMessage(id, "message_download_retry_waiting");

                            // 少し待機
                            OfflineUtil.sleep(3000L);

                            // After a 3 second wait the walk is broken off and, because retry is
                            // true, started again after the rescan below.
                            retry = true;
                            // リトライ処理を実施
                            break;
                        } else if (2 == result) {
                            // 停止リクエストの場合は保留にする
                            markPending();
                            // A stop leaves the row pending; a cancel returns with no status
                            // change, and run then sends the canceled message and drops the start
                            // flag.
                            return false;
                        } else if (3 == result) {
                            return false;
                        }
                    }

                    // ファイルの名前、サイズから、downloadedSizeを更新する
                    downloadedMap = DownloadNetwork.calcDownloaded(segmentMap, downloadDataPath);
                    // The rescan after each walk refreshes both the per-segment map and
                    // downloadedSize, which decide the skips and the next ceiling.
                    downloadedSize = DownloadNetwork.sumSegments(downloadedMap);
                    // 再試行が必要な場合は繰り返し
                } while (retry);

                // 現在の割合を保存(1回目しかメッセージは出さない)
                if (ratio >= allowPlaybackRate) {
                    // Once the ceiling reaches allowPlaybackRate the ratio is stored, and the
                    // first time the entry is marked playable in the map and the row and the
                    // message is sent; later passes find the map already true and send nothing.
                    DownloadState.ratios.put(id, ratio);
                    Boolean temp = DownloadState.allowPlaybackMap.get(id);
                    if (null == temp || !temp) {
                        DownloadState.allowPlaybackMap.put(id, true);
                        service.notifyMessage(id, "message_download_allow_playback");
                        // ライブラリDBへ再生可能状態を保存
                        database.execSQL("update library set allow_playback=1 where _id=?;",
                                new String[]{String.valueOf(id)});
                    }
                }

                // ファイルが未だ未完
                if (downloadedSize < totalSize) {
                    // An unfinished entry starts another pass with a higher ceiling.
                    continue;
                }

                // ダウンロード完了を保存
                Date updateDate = new Date();
                // Completion stores the current time as downloaded_date and totalSize as
                // downloaded_size.
                database.execSQL("update library set downloaded_date=?, downloaded_size=? where _id=?;",
                        new String[]{OfflineUtil.formatTimestamp(updateDate), String.valueOf(totalSize), String.valueOf(id)});
                return true;
            }
        }

        // Reached only when the files on disk already add up to at least totalSize at the start:
        // the row is written as complete and playable without any request.
        Date nowTime = new Date();
        // 作業フォルダーのdownloadinfo.jsonの日時を取得
        File downloadInfoFile = new File(PathBuilder.join(workingDataPath, "/downloadinfo.json"));
        // The modification time of downloadinfo.json in the working folder is used as the download
        // date when that file exists; otherwise the current time is used.
        Date updateDate = (downloadInfoFile.exists()) ? new Date(downloadInfoFile.lastModified()) : nowTime;
        // DBの状態を更新
        database.execSQL("update library set downloaded_date=?, downloaded_size=?, allow_playback=1 where _id=?;",
                new String[]{OfflineUtil.formatTimestamp(updateDate), String.valueOf(totalSize), String.valueOf(id)});
        return true;
    } // downloadSegments

    /**
     * Writes a license row holding only the name, revision and current update date; checkLicense
     * uses it when no license could be stored.
     */
    public final void updateLicenseDate() {
        database.execSQL("replace into license(universal_name, revision, update_date) values(?, ?, ?);", new String[]{universalName, revision, OfflineUtil.formatTimestamp(new Date())});
    } // updateLicenseDate

    /**
     * Writes the paused state, status 1 with cause 0 plus the pending message, then sets the start
     * flag to false so run keeps the thread waiting instead of ending it.
     */
    public final void markPending() {
        long downloadedSize = this.downloadedSize;

        // ステータスを変更
        if (0L == downloadedSize) {
            // With nothing scanned yet, downloaded_size is left as stored, so a pause before the
            // first scan does not overwrite an earlier count with 0.
            database.execSQL("update library set status=1, cause=0 where _id=?;",
                    new String[]{String.valueOf(id)});
        } else {
            database.execSQL("update library set status=1, downloaded_size=?, cause=0 where _id=?;",
                    new String[]{String.valueOf(downloadedSize), String.valueOf(id)});
        }

        service.notifyMessage(id, "message_download_pending");
        // replace changes the flag only if the id is still in the map; an absent flag stays
        // absent, and run then ends the thread.
        DownloadState.startFlags.replace(id, false);
    } // markPending

}
