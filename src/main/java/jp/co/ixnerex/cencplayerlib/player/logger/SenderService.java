/*
 * Service that sends queued rows from t_notify in pool.db as one JSON POST with Basic
 * authentication. startTask puts each run on its own HandlerThread and posts a SendDataTask after
 * a delay. That delay comes from lastRun and lastFailed. postPending flags up to a configured
 * number of rows, loads them, posts them to the configured URL, and deletes them only after a 200
 * reply. settings, lastRun and lastFailed are shared by these steps, and each step is logged
 * through LogWriter.
 */
package jp.co.ixnerex.cencplayerlib.player.logger;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;

import org.json.JSONObject;

import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager.LogSettings;
import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager.LogWriter;

import sender.SendDataTask;

/**
 * 送信機能を持つServiceクラス.
 * bindで使用.
 */
public class SenderService extends Service {
    /**
     * The writer starts with defaults and is set up by LogSenderManager on connect, so log calls
     * made before that write no rows.
     */
    public final LogWriter logWriter = new LogWriter();
    public LogSettings settings = new LogSettings();
    public boolean lastFailed = false;
    /**
     * lastRun starts at creation time, so a first non-rescheduled startTask waits the interval
     * minus the time since creation.
     */
    public Date lastRun = new Date();
    public final LocalBinder binder = new LocalBinder();

    public HandlerThread taskThread;
    public int startDelay = 100;

    /**
     * local binderクラス.
     */
    public final class LocalBinder extends Binder {
        /**
         * バインド先のサービスを返す.
         * @return service
         */
        public SenderService getService() {
            return SenderService.this;
        }
    }
    /* Service */
    @Override
    public final void onCreate() {
        this.log("create");
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        this.log("onUnbind");
        return true;
    }

    @Override
    public final void onDestroy() {
        this.log("onDestroy");
        if (taskThread != null) {
            taskThread.quit();
            taskThread = null;
            this.log("stop task");
        }

        this.stopSelf();
    }

    @Override
    public final void onRebind(Intent intent) {
        this.log("onRebind");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        this.log("onBind");
        return this.binder;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.log("onStartCommand");
        // START_STICKY lets the system recreate the service with a null intent after its process
        // is killed. This method ignores the intent.
        return Service.START_STICKY;
    }

    /**
     * DB書き込み.
     * @param message message
     * @param args args
     */
    public final void log(String message, Object... args) {
        SQLiteDatabase db = LogSenderManager.LogDatabase.open(getApplicationContext());
        try {
            this.logWriter.write(db, "SenderService", message, args);
        } finally {
            db.close();
        }
    }

    /**
     * タスクを開始する.すでにタスクが動いていたらリスケ.
     * @param isReschedule 時間を置かずにリスケジュールする true
     *                     実行時間を見計らって後ほど実行=リトライ時間を考慮 false.
     * @return 次の実行時間が0以下なので始動した = 2<br>
     *          時間を置いてタスクスケジュールした = 0<br>
     *          タスクが実行中 = 3<br>
     */
    public final int startTask(final boolean isReschedule) {
        // rescheduleが有効な場合タスクをキャンセル.
        if (isReschedule && taskThread != null) {
            // Quitting the looper discards a SendDataTask still waiting in its queue, so the task
            // posted below replaces it.
            taskThread.quit();
            taskThread = null;
            this.log("stop task");
        }

        if (taskThread != null) {
            return 3;
        } else {
            // 次回のタスク起動時間を計算する.
            long nextDelay = isReschedule ? 0 : this.computeDelay();
            // 時刻チェック
            boolean taskRun = nextDelay <= 0;
            // The return value only reports whether the delay was already due: 2 for a nextDelay
            // of 0 or less, otherwise 0. A task is posted in both cases.
            final int retValue;
            if (taskRun) {
                // 始動
                retValue = 2;
            } else {
                retValue = 0;
            }
            // 次に起動するタスクをスケジューリングする.
            taskThread = new HandlerThread("taskThread");
            taskThread.start();
            Handler taskHandler = new Handler(taskThread.getLooper());
            // postDelayed treats a negative delay as 0. The task gets this service and the handler
            // of its own thread.
            taskHandler.postDelayed(new SendDataTask(this, taskHandler), nextDelay);
            this.log("start task");
            return retValue;
        }
    }

    /**
     * タイマーを決める.
     * @return ミリ秒でタイマーを決定.
     */
    public final long computeDelay() {
        final long nextDelay;
        // For example, a failed run 300 ms ago with no RetryIntervalMilliseconds gives 1000 - 300
        // = 700 ms. A successful run 500 ms ago with the default interval gives 100 - 500 = -400,
        // which means run now.
        if (lastRun != null) {
            // 最終実行時刻からどの程度の時間が経過しているのか調べる.
            final Date now = new Date();
            final long elapsed = now.getTime() - lastRun.getTime();

            final int newDelay;
            if (lastFailed) {
                // 最後に失敗しているのでリトライ時間を利用
                newDelay = this.settings.getNumber("RetryIntervalMilliseconds", 1 * 1000).intValue();
            } else {
                // 通常のスケジュールスイープ時間を利用
                newDelay = this.settings.getNumber("DefaultIntervalMilliseconds", 100).intValue();
            }
            nextDelay = newDelay - elapsed;
        } else {
            // 最終実行時刻がなければ待たない.
            nextDelay = 0;
        }
        return nextDelay;
    }

    /**
     * 送信対象の通知に送信フラグを立て、JSONにしてHTTPでPOSTする.
     * @return 成功 = 1, データなし = 0, 失敗 = -1
     */
    public final int postPending() {
        SQLiteDatabase db = LogSenderManager.LogDatabase.open(getApplicationContext());
        try {
            // Setting lastRun here counts the interval from the start of this attempt. postJson
            // sets it again once the request ends.
            this.lastRun = new Date();
            // Rows left flagged by an earlier failed attempt keep sending=1, so they are loaded
            // again together with the newly flagged ones.
            this.sendPending(db);
            // 送信対象の通知をここで接続したDBから取得する.
            JSONObject root = loadPending(db);
            // count is the number of flagged rows whose notify text parsed as JSON. Rows that did
            // not parse are not part of the body.
            int count = root.length();
            LogWriter writer = this.logWriter;
            if (count > 0) {
                // 送信先のURLを設定から読み込む.
                String urlValue = (String) this.settings.getValue(null, "URL", String.class);
                String notify = root.toString();
                // A missing or non-string URL leaves the flagged rows in place and returns -1
                // without changing lastFailed.
                if (urlValue == null) {
                    writer.write(db, "postNotify", "error(URL == null)");
                    return -1;
                } else {
                    if (!postJson(db, urlValue, notify)) {
                        writer.write(db,"postNotify", "post failed");
                        return -1;
                    } else {
                        writer.write(db,"postNotify", "succeeded");
                        return 1;
                    }
                }
            } else {
                writer.write(db, "postNotify", "no data");
                return 0;
            }
        } finally {
            db.close();
        }
    }

    /**
     * JSONのPOST.
     * @param db DB
     * @param url url
     * @param json json
     * @return 送信成功時 true
     */
    public final boolean postJson(SQLiteDatabase db, String url, String json) {
        // レスポンスコードが200の場合だけDB更新.
        boolean responseStatus = true;
        // A missing TimeoutSeconds gives 5, which means 5000 ms for both the connect and the read
        // timeout.
        int timeoutInSeconds = this.settings.getNumber("TimeoutSeconds", 5).intValue();
        String formatString = "{0}:{1}";
        String account = (String) this.settings.getValue(null, "Account", String.class);
        String password = (String) this.settings.getValue(null, "Password", String.class);
        // The credentials become account:password for the Basic header. MessageFormat writes a
        // missing value as the text null.
        account = MessageFormat.format(formatString, account, password);
        //接続
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            URL urlValue = new URL(url);
            conn = (HttpURLConnection) urlValue.openConnection();
            //認証付
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes(), Base64.NO_WRAP));
            //タイムアウト指定
            int timeoutInMillis = timeoutInSeconds * 1000;
            conn.setConnectTimeout(timeoutInMillis);
            conn.setReadTimeout(timeoutInMillis);
            //POST設定
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply reaches the status check as a non-200
            // code.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type", "application/json");
            // POSTデータ送信処理
            conn.connect();
            try {
                os = conn.getOutputStream();
                // An IOException while writing the body is only printed. The status check below
                // still decides the result.
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
            //レスポンスが正常か確認
            final int status = conn.getResponseCode();
            // Only 200 counts as success. Any other code, including other 2xx codes, is raised as
            // an exception and handled like a network error.
            if (status != HttpURLConnection.HTTP_OK) {
                String message = "HttpResponse{0}";
                String messageString = MessageFormat.format(message, status);
                throw new Exception(messageString);
            }
            //レスポンスを処理
            this.handleResponse(db, status);
        } catch (Exception ex) {
            LogWriter writer = this.logWriter;
            writer.write(db, "postRequest", "error:%s", ex.toString());
            // The flagged rows stay in t_notify, and the next computeDelay uses the retry
            // interval.
            this.lastFailed = true;
            // 送信失敗したので送信フラグオンのままとする.
            responseStatus = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        this.lastRun = new Date();
        return responseStatus;
    }

    /**
     * レスポンスハンドラ.300未満なら送信済みの通知を削除する.
     * @param db db
     * @param statusCode statusCode
     */
    public final void handleResponse(SQLiteDatabase db, int statusCode) {
        LogWriter writer = this.logWriter;
        writer.write(db, "postRequest", "status:%d", statusCode);
        final boolean failed = statusCode >= HttpURLConnection.HTTP_MULT_CHOICE;
        if (failed) {
            this.lastFailed = true;
        } else {
            // This deletes every row flagged sending, including rows whose notify failed to parse
            // and so were not in the posted body.
            db.execSQL("delete from t_notify where sending=1;");
            writer.write(db, "clearSendingNotify", "");
            this.lastFailed = false;
        }
    }

    /**
     * 送信対象の通知に送信フラグを立てる.
     * @param db DB
     */
    public final void sendPending(SQLiteDatabase db) {
        // This flags the oldest rows in date text order, up to MaxSendCountPerPost (100 by
        // default). Rows already flagged also count toward that limit.
        String limitString = Integer.toString(this.settings.getNumber("MaxSendCountPerPost", 100).intValue());
        db.execSQL("update t_notify set sending=1 where id in (select id from t_notify order by date limit ?);",
                new String[] { limitString });
        this.logWriter.write(db,"markSendingNotify", "");
    }

    /**
     * 送信フラグ(sending==1)が設定された通知をDB(t_notify)から取得する.
     * @param db DB接続状態
     * @return 取得できた通知のJSON
     */
    public static JSONObject loadPending(SQLiteDatabase db) {
        JSONObject root = new JSONObject();
        // Each entry's key is the row id as text, so the body maps id to notification object. Rows
        // whose notify is not a JSON object are skipped without a log entry.
        Cursor cursor = db.rawQuery("select id,notify from t_notify where sending=1;", new String[] {});
        int notifyColumnIndex = cursor.getColumnIndex("notify");
        while (cursor.moveToNext()) {
            String notify = cursor.getString(notifyColumnIndex);
            JSONObject current;
            try {
                current = new JSONObject(notify);
                root.put(cursor.getString(0), current);
            } catch (Exception ex) {
            }
        }
        cursor.close();
        return root;
    }
}
