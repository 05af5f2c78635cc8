/*
 * Helpers for offline downloads: a network rule taken from the download preferences, reads of a
 * library row's sizes and playback flag, and the size accounting of a download's files.
 * getSegments reads the expected files and sizes from downloadinfo.json, calcDownloaded measures
 * the same files on disk, and sumSegments totals either map, so the two totals can be compared.
 * downloadFile fetches one file, and the two static lists are shared across the process.
 */
package app.offline;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Download network policy and the bookkeeping of a download's files (downloadinfo.json in the
 * work folder: src_url, dst_path and size of each file).
 */
public final class DownloadNetwork {
    /**
     * Copy-on-write lists: each add or remove copies the array and iterators work on a snapshot,
     * so a listener removed during a notification loop still gets that one call.
     */
    public static final CopyOnWriteArrayList<DownloadItem> downloadQueue = new CopyOnWriteArrayList<>();
    public static final CopyOnWriteArrayList<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();

    public interface ProgressListener {
        void onProgress(int id, long downloaded, long total);
    }

    /** One file of a download: where it comes from and where it goes under the content folder. */
    public static final class DownloadItem {
        public String srcUrl;
        public String dstPath;

        @Override
        public final boolean equals(Object o) {
            // String.valueOf turns null into "null", so a null field equals another null field but
            // also the text "null"; hashCode uses the same mapping, so equal items hash alike.
            return o instanceof DownloadItem && String.valueOf(srcUrl).equals(String.valueOf(((DownloadItem) o).srcUrl))
                    && String.valueOf(dstPath).equals(String.valueOf(((DownloadItem) o).dstPath));
        }

        @Override
        public final int hashCode() {
            return String.valueOf(srcUrl).hashCode() * 31 + String.valueOf(dstPath).hashCode();
        }
    }

    public static final class PlaybackInfo {
        public boolean allowPlayback;
        public long downloadedSize;
        public long totalSize;
    }

    public static final class ProgressInfo {
        public long modifiedTime;
        public long downloaded;
        public long total;
    }

    /** Downloads may use the mobile network: setting "3g" of the download settings. */
    public static boolean isMobileNetworkAllowed(Context context) {
        // Defaults to false when the key was never saved, so mobile downloads stay off until the
        // setting is turned on.
        return context.getSharedPreferences(OfflineSetting.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(OfflineSetting.NET_3G.key, false);
    }

    /** Whether library row id may be played while it downloads, with its sizes. */
    public static PlaybackInfo getPlaybackInfo(Context context, int id) {
        PlaybackInfo info = new PlaybackInfo();
        // A missing row leaves the defaults, playback not allowed and both sizes 0; allow_playback
        // counts only when it is exactly 1.
        Cursor cursor = DatabaseHelper.getInstance(context).getWritableDatabase().rawQuery(
                "select allow_playback, downloaded_size, total_size from library where _id=?;", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            info.allowPlayback = 1 == cursor.getInt(0);
            info.downloadedSize = cursor.getLong(1);
            info.totalSize = cursor.getLong(2);
        }
        cursor.close();
        return info;
    }

    /** The sizes of library row id, and the time its content folder last changed. */
    public static ProgressInfo getProgressInfo(Context context, int id) {
        ProgressInfo info = new ProgressInfo();
        Cursor cursor = DatabaseHelper.getInstance(context).getWritableDatabase().rawQuery(
                "select downloaded_size, total_size, path, location from library where _id=?;", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            info.downloaded = cursor.getLong(0);
            info.total = cursor.getLong(1);
            // The content folder is the offline folder for the row's location joined with its path
            // column; File.lastModified gives 0 when that folder does not exist.
            info.modifiedTime = new File(jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper.getOfflineDir(
                    context, cursor.getInt(3)) + "/" + cursor.getString(2)).lastModified();
        }
        cursor.close();
        return info;
    }

    /** The files listed in workDir/downloadinfo.json with their sizes; empty when unreadable. */
    public static HashMap<DownloadItem, Long> getSegments(String workDir) {
        HashMap<DownloadItem, Long> map = new HashMap<>();
        try {
            FileInputStream input = new FileInputStream(workDir + "/downloadinfo.json");
            // The whole file is parsed as a JSON array such as
            // [{"src_url":"u","dst_path":"a/b","size":123}]. Any failure, e.g. a missing file or
            // key, returns an empty map rather than the entries read so far, and a repeated
            // src_url and dst_path pair keeps its last size.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            JSONArray array = new JSONArray(new String(buffer));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                DownloadItem item = new DownloadItem();
                item.srcUrl = object.getString("src_url");
                item.dstPath = object.getString("dst_path");
                map.put(item, object.getLong("size"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            map.clear();
        }
        return map;
    }

    public static long sumSegments(Map<DownloadItem, Long> map) {
        long sum = 0L;
        for (Long size : map.values()) {
            // An empty map gives 0; sizes 100 and 250 give 350.
            sum += size;
        }
        return sum;
    }

    /** The size each file of map has on disk under dir (0 when it is missing). */
    public static HashMap<DownloadItem, Long> calcDownloaded(Map<DownloadItem, Long> map, String dir) {
        HashMap<DownloadItem, Long> result = new HashMap<>();
        for (DownloadItem item : map.keySet()) {
            // File.length gives 0 for a missing file, so a file not yet fetched counts as 0 bytes;
            // the keys are the same items as in map, so the two maps line up entry for entry.
            result.put(item, new File(dir + "/" + item.dstPath).length());
        }
        return result;
    }

    /** GETs url into the file path; false on any failure. */
    public static boolean downloadFile(Context context, String url, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", OfflineUtil.getDownloadUserAgent(context));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Only 2xx codes count: 200/100 is 2, while 304 gives 3 and 404 gives 4, and both
            // return false before any file is created.
            if (2 != connection.getResponseCode() / 100) {
                connection.disconnect();
                return false;
            }
            File file = new File(path);
            // Parent folders are made first so a dst_path with subfolders can be opened.
            if (null != file.getParentFile()) {
                file.getParentFile().mkdirs();
            }
            InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB blocks until end of stream, replacing any existing file; any
            // exception, including a connect or read that waits over 30 seconds, returns false.
            for (int n; -1 != (n = input.read(buffer)); ) {
                output.write(buffer, 0, n);
            }
            output.close();
            input.close();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
