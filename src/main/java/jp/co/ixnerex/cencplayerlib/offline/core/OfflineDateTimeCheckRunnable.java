/*
 * Checks the device clock against the Date header of a HEAD request to a fixed host and stores in
 * default SharedPreferences whether date and time settings need attention. Up to three attempts
 * are made, 500 ms apart, unless OfflineUtil.getNetworkType returns 1, in which case no request is
 * sent. The flag is false only when a server time was parsed and lies within 15 minutes of the
 * device time; otherwise it is true.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.rapidplayer.R;

import app.offline.OfflineUtil;

/**
 * {@link Thread}経由で起動されるスレッド処理.
 * 現在時刻を補正する必要がある場合には、その旨をSharedPreferencesに登録する。
 */
public class OfflineDateTimeCheckRunnable implements Runnable {
    public final Context context;

    public OfflineDateTimeCheckRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Date serverTime = null;
        int i = 0;
        if (1 != OfflineUtil.getNetworkType(context)) {
            do {
                StringBuilder sb = new StringBuilder();
                String serverUrl = sb.append("https://").append(context.getString(R.string.offline_trustworthy_host))
                    .toString();
                try {
                    HttpURLConnection httpConnection = (HttpURLConnection) (new URL(serverUrl)).openConnection();
                    httpConnection.setRequestMethod("HEAD");
                    httpConnection.setRequestProperty("User-Agent", OfflineUtil.getDownloadUserAgent(context));
                    httpConnection.connect();
                    // サーバの時刻を取得
                    String serverTimeString = "";
                    // Header fields are scanned by index until getHeaderField returns null; a
                    // response without a Date header leaves the string empty, so parsing throws
                    // and the attempt counts as failed.
                    for (int index = 0; ; index++) {
                        String currentInfo = httpConnection.getHeaderField(index);
                        if (currentInfo == null) {
                            break;
                        }
                        if ("Date".equalsIgnoreCase(httpConnection.getHeaderFieldKey(index))) {
                            serverTimeString = currentInfo;
                            break;
                        }
                    }
                    // Parses the RFC 1123 form used by HTTP Date headers, in GMT with US day and
                    // month names.
                    SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss Z", Locale.US);
                    serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    serverDateFormat.setCalendar(new GregorianCalendar());
                    serverTime = serverDateFormat.parse(serverTimeString);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (serverTime != null) {
                    break;
                }
                // The pause runs after every failed attempt, including the last.
                OfflineUtil.sleep(500);
            } while ((++i) < 3);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
            .edit();
        if (serverTime != null) {
            Date systemTime = new Date();
            long diff = systemTime.getTime() - serverTime.getTime();
            // 端末時刻とサーバ時刻の差が15分未満なら設定不要
            if (-900000L < diff && diff < 900000L) {
                editor.putBoolean(context.getString(R.string.pref_key_offline_require_date_and_time_settings), false);
            } else {
                editor.putBoolean(context.getString(R.string.pref_key_offline_require_date_and_time_settings), true);
            }
        } else {
            editor.putBoolean(context.getString(R.string.pref_key_offline_require_date_and_time_settings), true);
        }
        editor.apply();
    }
}
