/*
 * Manages the log sender from the client side. The constructor reads the newest settings JSON
 * stored in pool.db. The first start() starts and binds SenderService and registers a local
 * broadcast receiver for its state notifications. After binding, the service shares the same
 * LogSettings and is told to run its task at once, and later start() calls go straight to its
 * startTask. stop() unbinds and stops the service and drops the receiver.
 */
package jp.co.ixnerex.cencplayerlib.player.logger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import params.SenderStateHandler;

public final class LogSenderManager {
    public final Context context;
    /**
     * The constructor replaces this object. onServiceConnected hands the same instance to the
     * service, so both sides then read one set of values.
     */
    public LogSettings settings = null;
    public final LogWriter logWriter = new LogWriter();
    
    /**
     * 送信状態通知のリスナ.
     */
    public interface SenderListener extends SenderStateHandler {
    }

    /**
     * 送信処理サービス.Context.bindServiceからのコールバックで処理を実行.
     */
    public SenderService service = null;
    /**
     * These callbacks answer the bindService in start(). onServiceConnected arrives after start()
     * has already returned 2, so service stays null until then.
     */
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            LogSenderManager.this.service = ((SenderService.LocalBinder) binder).getService();
            LogSenderManager.this.service.settings = LogSenderManager.this.settings;
            LogSenderManager.this.service.logWriter.loadSettings(LogSenderManager.this.settings);
            // Passing true quits any waiting task thread and posts a new SendDataTask with zero
            // delay.
            LogSenderManager.this.service.startTask(true);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// After an unexpected disconnect the receiver is dropped as well. No state
        	// notifications arrive until a later start() registers a new receiver.
        	LogSenderManager.this.service = null;
            LocalBroadcastManager.getInstance(LogSenderManager.this.context)
                    .unregisterReceiver(LogSenderManager.this.receiver);
        }
    };
    
    public SenderListener listener;
    
    /**
     * SenderServiceからの通知を受け取るレシーバー.
     */
    public final class SenderStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The listener is called with no null check, so it must be set before the service's
            // first broadcast arrives.
            SenderStateHandler handler = LogSenderManager.this.listener;
            try {
                handler.onSenderState();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SenderService service = LogSenderManager.this.service;
            if (service != null) {
                service.startDelay = 0;
            }
        }
    }
    /**
     * SenderServiceからの通知を受け取るためのレシーバー.
     */
    public SenderStateReceiver receiver;

    /******************************************************/
    /*************  コンストラクタ   **************/
    /******************************************************/
    /**
     * インスタンス生成時の処理.
     * 設定の読み込み実行.
     * @param context context
     */
    public LogSenderManager(Context context) {
        this.context = context;
        this.settings = new LogSettings();
        // When m_settings is empty or the newest row's settings column is null, this falls back to
        // an empty JSON object, and every getter then returns its default.
        String json = "{}";
        SQLiteDatabase db = LogDatabase.open(context);
        try {
            String sql = "select * from m_settings order by id desc limit 1;";
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                String wrapSettings = cursor.getString(cursor.getColumnIndex("settings"));
                if (wrapSettings != null) {
                    json = wrapSettings;
                }
            }
            cursor.close();
            // The settings are logged with Password masked. This writer still has logToDb false
            // and keepDays -1 because loadSettings has not run yet, so this call inserts and
            // deletes nothing.
            logWriter.write(db, "GetSettings", "%s", maskSecrets(json));
        } finally {
        	db.close();
        }
        // If the JSON is invalid, values keeps the empty object set by LogSettings and
        // loadSettings is skipped. The writer then keeps its defaults.
        try {
            this.settings.values = new JSONObject(json);
            logWriter.loadSettings(settings);
            if (this.service != null) {
                this.service.settings = this.settings;
                this.service.logWriter.loadSettings(this.settings);
            }
        } catch (JSONException parseIgnore) {
        }
    }

    /**
     * ログ出力用にパスワードを伏せた設定文字列を返す.
     * @param json 設定
     * @return 伏せた設定
     */
    private static String maskSecrets(String json) {
        // Only a top-level Password key is replaced, and nested objects keep their values. Text
        // that is not a JSON object yields the fixed placeholder rather than the raw string.
        try {
            JSONObject masked = new JSONObject(json);
            if (masked.has("Password")) {
                masked.put("Password", "***");
            }
            return masked.toString();
        } catch (JSONException e) {
            return "(invalid settings)";
        }
    }

    /**
     * 送信停止.SenderService接続解除,Manager側のBroadcastレシーバー停止.
     */
    public final void stop() {
        // With no bound service this does nothing, even while a bind from start() is still
        // pending. In that case the receiver registered by that start() stays registered.
        if (this.service != null) {
            Context context = LogSenderManager.this.context;
            SQLiteDatabase db = LogDatabase.open(context);
            try {
                // Both unbindService and stopService are needed because start() both started and
                // bound the service.
                logWriter.write(db,"StopService", "");
                context.unbindService(this.connection);
                final Intent senderService = new Intent(context, SenderService.class);
                context.stopService(senderService);
                this.service = null;
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
            } finally {
            	db.close();
            }
        }
    }

    /**
     * 送信実行.
     * @param isReschedule タスクを時間を置かずにリスケするとき
     * @return サービス起動時 = 2, それ以外はSenderService.startTaskの戻り値
     */
    public final int start(boolean isReschedule) {
        // The first call returns 2 as soon as the bind is requested. The task itself is started
        // later by onServiceConnected.
        if (this.service == null) {
            IntentFilter filter = new IntentFilter("SenderService");
            // A receiver of an earlier start whose bind has not completed yet goes first.
            if (this.receiver != null) LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
            this.receiver = new SenderStateReceiver();
            Context context = this.context;
            LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, filter);
            final Intent senderService = new Intent(context, SenderService.class);
            context.startService(senderService);
            // The service is started before it is bound, so it keeps running after an unbind until
            // stopService is called.
            context.bindService(senderService, this.connection, Context.BIND_AUTO_CREATE);
            return 2;
        } else {
            return this.service.startTask(isReschedule);
        }
    }
    
    /**
     * Typed reader over a JSONObject. Each lookup returns the given default for a missing key, a
     * JSON null (JSONObject.NULL matches no requested type), or a value of another type.
     */
    public static final class LogSettings {
        public JSONObject values = new JSONObject();
        /**
         * 設定値を返す.
         * @param key 定数
         * @param defaultValue デフォルト値
         * @return 設定値(キャスト不可の値と例外発生時は既定値)
         */
        public final Number getNumber(String key, Integer defaultValue) {
            return (Number) this.getValue(defaultValue, key, Number.class);
        }

        /**
         * 指定した設定値を指定した型で返す.
         * @param defaultValue : object
         * @param key : key
         * @param type : type
         * @return : 指定した型の設定値(無いときは既定値)
         */
        public final Object getValue(Object defaultValue, String key, Class type) {
            JSONObject values = this.values;
            Object result = defaultValue;
            if (values != null) {
                try {
                    // get throws JSONException for a missing key. The empty catch then keeps the
                    // default.
                    Object value = values.get(key);
                    if (value != null && type.isInstance(value)) {
                        result = value;
                    }
                } catch (JSONException parseIgnore) {
                }
            }
            return result;
        }
    }

    /**
     * ログの書き込み.
     */
    public static final class LogWriter {
        // 設定
        public int keepDays = -1;
        /**
         * With keepDays -1 and logToDb false, a new writer neither inserts nor prunes until
         * loadSettings runs.
         */
        public boolean logToDb = false;

        /**
         * 書き込み.
         * @param db db
         * @param action action
         * @param format format
         * @param args args
         */
        public final void write(SQLiteDatabase db, String action, String format, Object... args) {
            String message = String.format(format, args);
            if (this.logToDb) {
                // Dates are stored as text in this pattern, and the delete below compares that
                // text. The comparison follows time order only while every row shares one zone
                // offset and digit style.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z", Locale.getDefault());
                String dateString = formatter.format(new Date());
                String sql = "insert into t_log (date,action,desc) values (?,?,?);";
                String[] params = { dateString, action, message };
                db.execSQL(sql, params);
            }
            if (this.keepDays > 0) {
                Calendar calendar = Calendar.getInstance();
                long currentMillis = calendar.getTimeInMillis();
                // For example, keepDays 1 gives 86,400,000 ms, so each write deletes rows stamped
                // more than one day before now. The 1000L keeps the product in long arithmetic.
                long t = 1000L * 60 * 60 * 24 * this.keepDays;
                Date keepLimit = new Date(currentMillis - t);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z", Locale.getDefault());
                String dateString = formatter.format(keepLimit);
                String sql = "delete from t_log where date<?;";
                String[] params = { dateString };
                db.execSQL(sql, params);
            }
        }

        /**
         * 設定読み込み.
         * @param settings settings
         */
        public final void loadSettings(LogSettings settings) {
            // A missing logDays gives 1, so by default each write prunes rows older than a day. A
            // missing logToDB gives true.
            this.keepDays = settings.getNumber("logDays", 1).intValue();
            this.logToDb = (Boolean) settings.getValue(Boolean.TRUE, "logToDB", Boolean.class);
            // 現在未使用
            ((Boolean) settings.getValue(Boolean.TRUE, "logToOS", Boolean.class)).booleanValue();
        }
    }

    /**
     * DB接続.
     */
    public static final class LogDatabase {

        /**
         * DB接続.
         * @param context context
         * @return 書き込み可能なDB
         */
        public static SQLiteDatabase open(Context context) {
            return new LogDatabaseHelper(context)
                    .getWritableDatabase();
        }
        /**
         * DB作成用ヘルパー.
         */
        public static final class LogDatabaseHelper extends SQLiteOpenHelper {

            /**
             * コンストラクタ.
             * @param context
             */
            public LogDatabaseHelper(Context context) {
                super(context, "pool.db", null, 1);
            }

            @Override
            public final void onUpgrade(SQLiteDatabase db, int lastVersion, int newVersion) {
            }

            @Override
            public final void onCreate(SQLiteDatabase db) {
                // t_notify holds queued notifications with the sending flag that SenderService
                // uses. m_settings holds settings JSON rows, read by highest id. t_log takes
                // LogWriter rows.
                String[] sql = {"CREATE TABLE IF NOT EXISTS t_notify (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,notify TEXT,sending INTEGER)",
                        "CREATE TABLE IF NOT EXISTS m_settings (id INTEGER PRIMARY KEY AUTOINCREMENT,settings TEXT)",
                        "CREATE TABLE IF NOT EXISTS t_log (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,action TEXT,desc TEXT)"
                };
                for (String soh : sql) {
                    db.execSQL(soh);
                }
            }
        }
    }
}
