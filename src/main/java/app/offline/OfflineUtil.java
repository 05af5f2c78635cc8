/*
 * Static helpers for an offline-download feature. They cover finding app storage volumes and
 * classifying a removable card, sizing, deleting and copying trees (the copy skips files with
 * equal MD5), classifying the active network, and parsing and formatting timestamps. They also map
 * MIME types and URIs to stream and media types, post notifications with throttling, and read or
 * write a few preferences. getStorageStatus, hasRemovableStorage and canDelete all build on
 * getStorageVolumes, and copyDirectory relies on makeDirectories and computeMd5. The one piece of
 * shared mutable state is lastNotifyTime, which postNotificationThrottled reads and writes under
 * notifyLock, so posts and cancels from every thread are spaced against each other.
 */
package app.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.exoplayer2.C;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import androidx.core.app.NotificationManagerCompat;
import jp.co.rapidplayer.R;
import useragent.HeaderResolver;
import useragent.UserAgentProvider;
import util.DeviceUtil;
import util.PathBuilder;

public final class OfflineUtil {
    /**
     * Patterns parseTimestamp tries below API 24 for values containing 'T'. Their 'Z' zone letter
     * is why a trailing "Z" in the input is rewritten to "UTC" first. Within each date shape the
     * order runs from seconds to hours, so the most detailed time pattern is tried first.
     */
    public static final String[] dateTimeZFormats = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HHZ", "yyyyMMdd'T'HH:mm:ssZ",
            "yyyyMMdd'T'HH:mmZ", "yyyyMMdd'T'HHZ",
            "yyyy-MM'T'HH:mm:ssZ", "yyyy-MM'T'HH:mmZ",
            "yyyy-MM'T'HHZ", "yyyy'T'HH:mm:ssZ",
            "yyyy'T'HH:mmZ", "yyyy'T'HHZ"
    };

    /**
     * Patterns parseTimestamp uses from API 24 up for values containing 'T'. The ISO 8601 'X'
     * letter accepts a literal "Z" as well as offsets such as +09, +0900 or +09:00, so no
     * rewriting is needed on this path.
     */
    public static final String[] dateTimeXFormats = {
            "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mmX",
            "yyyy-MM-dd'T'HHX", "yyyyMMdd'T'HH:mm:ssX",
            "yyyyMMdd'T'HH:mmX", "yyyyMMdd'T'HHX",
            "yyyy-MM'T'HH:mm:ssX", "yyyy-MM'T'HH:mmX",
            "yyyy-MM'T'HHX", "yyyy'T'HH:mm:ssX",
            "yyyy'T'HH:mmX", "yyyy'T'HHX"
    };

    /**
     * Patterns for values without 'T', selected by exact length. A 10-character value only reaches
     * "yyyy-MM-dd", 8 characters only "yyyyMMdd", 7 only "yyyy-MM" and 4 only "yyyy".
     */
    public static final String[] dateOnlyFormats = {
            "yyyy-MM-dd",
            "yyyyMMdd",
            "yyyy-MM",
            "yyyy"
    };

    /**
     * Milliseconds from System.nanoTime of the last post or cancel, so it follows a monotonic
     * clock rather than wall time. It starts at 0 and in this class is only touched while holding
     * notifyLock.
     */
    public static long lastNotifyTime = 0;
    public static final Object notifyLock = new Object();

    /**
     * Maps each app-specific external files directory to 0 (not removable) or 1 (removable and
     * usable); null entries for unavailable volumes are skipped. The map is a HashMap, so callers
     * that scan it get no defined order.
     */
    public static HashMap<String, Integer> getStorageVolumes(Context context) {
        File[] fileDirs;
        HashMap<String, Integer> volumeList = new HashMap<>();
        fileDirs = context.getExternalFilesDirs(null);
        for (File fileDir : fileDirs) {
            if (null != fileDir) {
                String dir = fileDir.getAbsolutePath();
                Integer status = 0;
                // A removable directory is dropped when primary external storage is not
                // MEDIA_MOUNTED or when the directory itself is gone, so a listed 1 always named
                // an existing directory at call time.
                if (Environment.isExternalStorageRemovable(fileDir)) {
                    String mountedStatus = Environment.getExternalStorageState();
                    if (!mountedStatus.equals(Environment.MEDIA_MOUNTED)
                            || !new File(dir).exists()) {
                        continue;
                    }
                    status = 1;
                }
                volumeList.put(dir,status);
            }
        }
        return volumeList;
    }

    /**
     * True whenever getStorageStatus finds at least one removable volume, whatever kind of
     * filesystem it has.
     */
    public static boolean hasRemovableStorage(Context context) {
        return 0 != getStorageStatus(context);
    }

    /**
     * Returns 0 when no removable volume is listed, otherwise 1 or 2. Internally 1 means the
     * removable dir lies under primary external storage, 2 means no kept mount matched, 3 means
     * the match also passes DeviceUtil.hasFileSystem with "vfat", and 4 means any other match.
     */
    public static int getStorageStatus(Context context) {
        String dir = null;
        Map.Entry entrySet;
        int status = 0;
        // Takes the first removable (value 1) volume seen. With several cards present, which one
        // is picked depends on HashMap iteration order.
        HashMap<String, Integer> volumeList = getStorageVolumes(context);
        Iterator iteratorEntrySet = volumeList.entrySet().iterator();
        while (iteratorEntrySet.hasNext()){
            entrySet = (Map.Entry)iteratorEntrySet.next();
            if(entrySet.getValue().equals(1)){
                dir = (String)entrySet.getKey();
                status = 1;
                break;
            }
        }
        if(status == 0){
            return status;
        }
        // A removable directory whose path contains the primary external storage path is treated
        // as status 1 without reading the mount table.
        if (!dir.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            MountInfo mount = null;
            File mntDir = null;
            // Finds the files directory that the chosen path contains. mntDir ends as the match,
            // or as the last array entry if nothing matches.
            File[] fileDirs = context.getExternalFilesDirs(null);
            // Without a match the last entry is kept
            for (File file : fileDirs) {
                mntDir = file;
                if ((null != file) && dir.contains(file.getAbsolutePath())) {
                    break;
                }
            }
            status = 4;
            // The single-pass do/while lets a null mntDir break straight to the status decision,
            // which leaves mount null and so yields status 2.
            do {
                if (null == mntDir) {
                    break;
                }
                ArrayList<MountInfo> mounts = new ArrayList<>();
                String s;
                try {
                    // Each /proc/mounts line is whitespace-separated; fields 1, 2 and 3 hold the
                    // mount point, filesystem type and options. Only entries that
                    // DeviceUtil.hasFileSystem accepts for "vfat" or "exfat" are kept as
                    // candidates.
                    FileReader reader = new FileReader("/proc/mounts");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    while ((s = bufferedReader.readLine()) != null) {
                        // Fields are split on single spaces or tabs. A line with fewer than 4
                        // fields yields a null MountInfo, which is still passed to
                        // DeviceUtil.hasFileSystem.
                        String[] info = s.split("[ \t]");
                        MountInfo mountInfo = (info.length < 4) ? null :
                                new MountInfo(info[1], info[2], info[3]);
                        if (DeviceUtil.hasFileSystem(mountInfo, "vfat", "exfat")) {
                            mounts.add(mountInfo);
                        }
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    // Go on with the mounts read so far
                }
                String mntDirPath = mntDir.getPath();
                File dir1 = new File(mntDirPath);
                // Walk up until a FAT mount point matches a path component
                search:
                while (!dir1.getPath().equals("/") &&
                        !dir1.getPath().equals("/storage") && !dir1.getPath().equals("/mnt")) {
                    String vol = dir1.getName();
                    Iterator iteratorMounts = mounts.iterator();
                    while (iteratorMounts.hasNext()){
                        MountInfo candidate = (MountInfo) iteratorMounts.next();
                        if (candidate.mountPoint.contains(vol)) {
                            mount = candidate;
                            break search;
                        }
                    }
                    String parent = dir1.getParent();
                    dir1 = new File(parent);
                }
            } while (false);
            // A FAT-style mount that also passes the "vfat" check gives 3. An exfat or other
            // accepted mount leaves the status at 4.
            if (null == mount) {
                status = 2;
            } else if (DeviceUtil.hasFileSystem(mount, "vfat")) {
                status = 3;
            }
        } else {
            status = 1;
        }
        // Collapses the internal codes: 2 or 3 become 2, and 1 or 4 become 1. A card under primary
        // storage or on an exfat mount therefore reports 1, while a vfat card or one with no
        // matched mount reports 2.
        return ((2 == status) || (3 == status)) ? 2 : 1;
    }

    /**
     * Resolves "." and ".." and, where the platform allows, symbolic links. Returns "" if the
     * filesystem query throws.
     */
    public static String getCanonicalPath2(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        }catch (IOException e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sums the byte lengths of all regular files below directoryPath, recursing into
     * subdirectories. The path must name a listable directory, because the listFiles result is
     * iterated directly.
     */
    public static long directorySize(String directoryPath) {
        long length = 0;
        File file = new File(directoryPath);
        File[] fList = file.listFiles();
        for (File f : fList) {
            String fPath = PathBuilder.concat(directoryPath, "/").append(f.getName()).toString();
            if(f.isDirectory()) {
                length += directorySize(fPath);
            }else {
                length += new File(fPath).length();
            }
        }
        return length;
    }

    /**
     * Returns true when the tree is gone or never existed. Returns false on the first undeletable
     * entry, by which point earlier entries may already be removed.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        try {
            deleteRecursive(file);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes depth-first, so each directory is empty by the time its own delete runs. A missing
     * path is a silent no-op, and the first failed delete throws, leaving the remaining siblings
     * in place.
     */
    public static void deleteRecursive(File fileOrDirectory) throws Exception {
        if (!fileOrDirectory.exists()){
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        if (!fileOrDirectory.delete()) {
            throw new Exception();
        }
    }

    /**
     * Collapses the active connection into the NETWORK_TYPE_* codes. All mobile flavours give LTE
     * or, for any other subtype including 2G, the 3G code. Wi-Fi and WiMAX have their own codes,
     * while other transports, a disconnected state and exceptions all give NETWORK_TYPE_NONE.
     */
    public static int getNetworkType(Context context) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return NETWORK_TYPE_NONE;
        }
        try {
            NetworkInfo networkActiveInfo = connectivityManager.getActiveNetworkInfo();
            if (null == networkActiveInfo || !networkActiveInfo.isConnected()) {
                return NETWORK_TYPE_NONE;
            }
            switch (networkActiveInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    if (TelephonyManager.NETWORK_TYPE_LTE == networkActiveInfo.getSubtype()) {
                        return NETWORK_TYPE_FRAMEWORKS_LTE;
                    } else {
                        return NETWORK_TYPE_MOBILE_3G;
                    }
                case ConnectivityManager.TYPE_WIFI:
                    return NETWORK_TYPE_WIFI;
                case ConnectivityManager.TYPE_WIMAX:
                    return NETWORK_TYPE_WIMAX;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return NETWORK_TYPE_NONE;
    }

    /**
     * Returns epoch milliseconds. The sentinels are Long.MAX_VALUE for null input and
     * Long.MIN_VALUE for blank or unparseable text, so callers can tell "missing" apart from
     * "bad".
     */
    public static long parseTimestamp(String timestamp, String... optionalTimeZones) {
        if (null == timestamp) {
            return Long.MAX_VALUE;
        }
        String trimmedTimestamp = timestamp.trim();
        if (trimmedTimestamp.isEmpty()) {
            return Long.MIN_VALUE;
        }
        int tIndex = trimmedTimestamp.indexOf('T');
        SimpleDateFormat format;
        String[] formatsToApply = dateOnlyFormats;
        if (Build.VERSION.SDK_INT < 24) {
            if (-1 != tIndex) {
                formatsToApply = dateTimeZFormats;
            }
            if (trimmedTimestamp.endsWith("Z")) {
                trimmedTimestamp = trimmedTimestamp.substring(0, trimmedTimestamp.length() - 1) + "UTC";
            }
        } else {
            if (-1 != tIndex) {
                formatsToApply = dateTimeXFormats;
            }
        }
        for (String formatPattern : formatsToApply) {
            // Date-only values must equal the pattern length. For date-time values, the quoted 'T'
            // in a pattern sits one index after the T in the input because of the opening quote.
            // For example, an input with T at index 10 selects the "yyyy-MM-dd'T'..." patterns,
            // whose T is at index 11, while T at index 8 selects "yyyyMMdd'T'...".
            if (((-1 == tIndex) && (formatPattern.length() != trimmedTimestamp.length()))
                    || ((-1 != tIndex) && (formatPattern.indexOf('T') != tIndex + 1))) {
                continue;
            }
            try {
                format = new SimpleDateFormat(formatPattern, Locale.getDefault());
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                continue;
            }
            // A caller-supplied zone applies only to date-only input and only when exactly one
            // zone is given. Otherwise the formatter's default zone stays in force, and date-time
            // input brings its own offset.
            if ((-1 == tIndex) && (1 == optionalTimeZones.length)) {
                String optionalTimeZone = optionalTimeZones[0];
                format.setTimeZone(TimeZone.getTimeZone(optionalTimeZone));
            }
            try {
                // SimpleDateFormat.parse may stop before the end of the text. The first pattern
                // that parses successfully wins, which is why patterns with more time fields come
                // first.
                return format.parse(trimmedTimestamp).getTime();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Returns numerator/denominator as a percentage capped at 100, and 0 when the denominator is
     * 0. For example, 3 of 4 gives 75.0 and 5 of 4 gives 100.0. Negative results are not raised to
     * 0.
     */
    public static double calculatePercent(long numerator, long denominator) {
        if (0 == denominator) {
            return 0;
        }
        double n = numerator;
        double d = denominator;
        double p = n / d * 100.0;
        if (100.0 < p) {
            p = 100.0;
        }
        return p;
    }

    /**
     * Uses binary units. KB is always rounded half-up to a whole number, MB to hlevel decimals,
     * and GB to hlevel decimals but at least one. For example, 1536 gives "2KB", 1572864 with
     * hlevel 1 gives "1.5MB", and 1610612736 with hlevel 0 gives "1.5GB". Building the BigDecimal
     * from the decimal string keeps binary fractions from skewing the half-up rounding, and sizes
     * below 1024 are printed unscaled.
     */
    public static String formatByteSize(int hlevel, long size) {
        if (size < 1024.0) {
            return size + "B";
        } else if (size < 1048576.0) {
            return new BigDecimal(String.valueOf(size / 1024.0)).setScale(0, RoundingMode.HALF_UP).toPlainString() + "KB";
        } else if (size < 1073741824.0) {
            return new BigDecimal(String.valueOf(size / 1048576.0)).setScale(hlevel, RoundingMode.HALF_UP).toPlainString() + "MB";
        } else {
            return new BigDecimal(String.valueOf(size / 1073741824.0)).setScale(0 == hlevel ? 1 : hlevel, RoundingMode.HALF_UP).toPlainString() + "GB";
        }
    }

    /**
     * A non-empty legacy path preference takes precedence: 0 when it equals the primary external
     * storage path, and 1 otherwise. Without it, the newer preference is read as a numeric string
     * defaulting to "0", and Integer.parseInt throws on non-numeric text.
     */
    public static int getDestinationStorageType(Context context) {
        String oldKey = context.getString(R.string.preference_key_path);
        String oldPath = PreferenceManager.getDefaultSharedPreferences(context).getString(oldKey, "");
        if(!TextUtils.isEmpty(oldPath)) {
            oldPath = PreferenceManager.getDefaultSharedPreferences(context).getString(oldKey, "");
            String oldExtPath = Environment.getExternalStorageDirectory().getPath();
            return !oldPath.equals(oldExtPath) ? 1 : 0;
        }else {
            String key = context.getString(R.string.pref_key_offline_destination_storage);
            String valueStr = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0");
            return Integer.parseInt(valueStr);
        }
    }

    /**
     * Normalises Smooth Streaming and HLS aliases to one canonical type each, then falls back to
     * the URI. A ".mpd" anywhere in the URI means DASH, but ".ism", ".m3u8" and ".mp4" must be
     * suffixes, so "a.m3u8?x=1" keeps the given type. givenMimeType must be non-null because the
     * switch dereferences it.
     */
    public static String resolveMimeType(String mediaUri, String givenMimeType) {
        String resolvedMimeType = null;
        switch (givenMimeType) {
            case "application/vnd.ms-ss":
            case "application/vnd.ms-sstr+xml":
                resolvedMimeType = "application/vnd.ms-sstr+xml";
                break;

            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
                resolvedMimeType = "application/vnd.apple.mpegurl";
                break;

            case "application/dash+xml":
                resolvedMimeType = givenMimeType;
                break;

            default:
                String lcMediaUri = mediaUri.toLowerCase();
                if (lcMediaUri.contains(".mpd")) {
                    resolvedMimeType = "application/dash+xml";
                } else if (lcMediaUri.endsWith(".ism")) {
                    resolvedMimeType = "application/vnd.ms-sstr+xml";
                } else if (lcMediaUri.endsWith(".m3u8")) {
                    resolvedMimeType = "application/vnd.apple.mpegurl";
                } else if (lcMediaUri.endsWith(".mp4")) {
                    resolvedMimeType = "video/mp4";
                } else {
                    resolvedMimeType = givenMimeType;
                }
                break;
        }
        return resolvedMimeType;
    }

    /**
     * Expects canonical strings as produced by resolveMimeType. An alias such as
     * "application/x-mpegurl" passed straight in yields C.TYPE_OTHER, and a null argument throws
     * from the string switch.
     */
    public static int getStreamTypeCode(String resovledMimeType) {
        int streamTypeCode = C.TYPE_OTHER;
        switch (resovledMimeType) {
            case "application/dash+xml":
                streamTypeCode = C.TYPE_DASH;
                break;

            case "application/vnd.ms-sstr+xml":
                streamTypeCode = C.TYPE_SS;
                break;

            case "application/vnd.apple.mpegurl":
                streamTypeCode = C.TYPE_HLS;
                break;

            default:
                streamTypeCode = C.TYPE_OTHER;
                break;
        }
        return streamTypeCode;
    }

    // Returns 1 for MPD, 2 for WSDCF and 3 for an unknown media type
    public static int resolveMediaType(Context context, String mediaUri, String mimeType) {
        // The initial 2 is overwritten on every path that reaches a return.
        int mediaType = 2;
        if (TextUtils.isEmpty(mimeType)) {
            String mediaExt = "";
            if (TextUtils.isEmpty(mediaUri)) {
                return 3;
            }
            Uri	lcMediaUri =  Uri.parse(mediaUri);
            String segment = lcMediaUri.getLastPathSegment();
            if (null == segment) {
                segment = "";
            }
            // Takes the text after the last dot of the last path segment. For example, "movie.MPD"
            // gives "MPD", which is matched case-insensitively as "mpd", giving 1. A segment
            // without a dot gives "".
            int extPos = segment.lastIndexOf('.');
            if (0 > extPos) {
                mediaExt = "";
            } else {
                mediaExt = segment.substring(extPos + 1);
            }
            if (null != mediaExt) {
                switch (mediaExt.toLowerCase()) {
                    case "mpd":
                        mediaType = 1;
                        break;

                    case "wsdcf":
                        mediaType = 2;
                        break;

                    default:
                        mediaType = 3;
                        break;
                }
            } else {
                mediaType = 3;
            }
            if (3 != mediaType) {
                return mediaType;
            }
            // A remote URI with an unknown extension gets no default type
            if (!TextUtils.isEmpty(mediaExt)
                    && (null != lcMediaUri.getScheme()) && !"file".equals(lcMediaUri.getScheme())) {
                return mediaType;
            }
            // Reached for local or scheme-less URIs and for URIs with no extension. A configured
            // extension string takes precedence over the boolean resource, and when neither is set
            // the result stays 3.
            String defaultMediaExt = context.getResources().getString(R.string.offline_default_media_type_ext);
            if (!TextUtils.isEmpty(defaultMediaExt)) {
                mediaExt = defaultMediaExt;
            } else if (context.getResources().getBoolean(R.bool.offline_default_media_type_mpd)) {
                mediaExt = "mpd";
            } else {
                mediaExt = null;
            }
            if (null != mediaExt) {
                switch (mediaExt.toLowerCase()) {
                    case "mpd":
                        mediaType = 1;
                        break;

                    case "wsdcf":
                        mediaType = 2;
                        break;

                    default:
                        mediaType = 3;
                        break;
                }
            } else {
                mediaType = 3;
            }
            return mediaType;
        } else {
            // With a MIME type present the URI is ignored entirely, and only these two exact
            // strings count as known types.
            switch (mimeType) {
                case "application/dash+xml":
                    mediaType = 1;
                    break;

                case "application/x.ixnerex.wsdcf":
                    mediaType = 2;
                    break;

                default:
                    mediaType = 3;
                    break;
            }
        }
        return mediaType;
    }

    /**
     * Keeps posts and cancels at least 100 ms apart across all threads, sleeping while holding
     * notifyLock so other callers wait behind it. When skipOnTooQuick is set, a call within 50 ms
     * of the previous one is dropped. For example, at 30 ms since the last post it returns without
     * posting, while at 70 ms it sleeps 30 ms and then posts.
     */
    public static void postNotificationThrottled(Context context, int id, Notification notification, boolean skipOnTooQuick) {
        final long MIN_INTERVAL = 100;
        final long MIN_SKIP_INTERVAL = MIN_INTERVAL / 2;
        synchronized (notifyLock) {
            long now = System.nanoTime() / 1000000;
            long elapseTime = now - lastNotifyTime;
            if (elapseTime < MIN_INTERVAL) {
                long sleepTime = MIN_INTERVAL - elapseTime;
                if (skipOnTooQuick && (elapseTime < MIN_SKIP_INTERVAL)) {
                    return;
                }
                sleep(sleepTime);
            }
            // A null notification means cancel, and both branches use the application context.
            if (null != notification) {
                context =  context.getApplicationContext();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(id, notification);
            } else {
                context =  context.getApplicationContext();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.cancel(id);
            }
            // The time is taken after the post or cancel completes, so the next interval is
            // measured from when this one finished.
            lastNotifyTime = System.nanoTime() / 1000000;
        }
    }

    /**
     * Routed through the throttle with skipping off, so a cancel is never dropped but may wait up
     * to 100 ms.
     */
    public static void cancelNotification(Context context, int id) {
        postNotificationThrottled(context, id, null, false);
    }

    public static void createNotificationChannel(int version, Context context, String channelId, String channelName) {
        // Channels exist only from Android O. On older versions nothing is created and
        // notifications need no channel.
        if(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationApi.noOp();
            NotificationChannel channel = NotificationApi.createChannel(channelId, channelName, version);
            // The channel is passed to NotificationApi.disableVibration before registration
            // because the system fixes most channel settings once a channel is created.
            NotificationApi.disableVibration(channel);
            NotificationManager notificationManager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Truncates to whole minutes and then splits into days, hours and minutes. For example, 3725 s
     * becomes 62 min, shown as 1 h 2 min, and 90000 s becomes 1500 min, shown as 1 day 1 h 0 min.
     * Anything under 60 s shows 0 minutes.
     */
    public static String formatRemainingTime(Context context, long seconds) {
        long minutes = seconds / 60;
        if (minutes < 60) {
            return String.format(context.getString(R.string.offline_status_remaining_minutes), minutes);
        }
        long hours = minutes / 60;
        minutes = minutes % 60;
        if (hours < 24) {
            return String.format(context.getString(R.string.offline_status_remaining_hours_minutes), hours, minutes);
        }
        long days = hours / 24;
        hours = hours % 24;
        return String.format(context.getString(R.string.offline_status_remaining_days_hours_minutes), days, hours, minutes);
    }

    public static String getShortDate(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return "";
        }
        // Same pattern as formatTimestamp, so only strings in that shape pass the parse check
        // below.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault());

        try {
            fmt.parse(timestamp);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }

        Date now = new Date();
        String today = fmt.format(now);
        // Compares the first 10 characters, the yyyy-MM-dd part, with today formatted in the
        // default zone. Today's entries return "HH:mm" and older ones the date part.
        if (timestamp.regionMatches(0, today, 0, 10)) {
            return timestamp.substring(11, 16);
        } else {
            return timestamp.substring(0, 10);
        }
    }

    /**
     * Writes the "yyyy-MM-dd HH:mm:ss.SSS Z" form that parseDate and getShortDate read back.
     */
    public static String formatTimestamp(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault()).format(d);
    }

    public static Spanned toSpanned(String text) {
        // Carriage returns are dropped and newlines become <br />, so a CRLF pair gives one break.
        // Any other '<' or '&' in the text is read as HTML.
        String html = text.replace("\r", "").replace("\n", "<br />");
        return Build.VERSION_CODES.N <= Build.VERSION.SDK_INT ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Inverse of formatTimestamp. Returns null for empty or unparseable text instead of throwing.
     */
    public static Date parseDate(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault()).parse(timestamp);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String getDownloadUserAgent(Context context) {
        String key = context.getString(R.string.pref_key_offline_user_agent);
        // The stored value is the one saveUserAgent writes, with the resource string as the
        // default before it has run. The result is whatever HeaderResolver returns for this value
        // in the "download" context.
        String userAgent =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        key, context.getString(R.string.offline_user_agent));
        UserAgentProvider baseUa = UserAgentProvider.getInstance(context);
        String userAgentHeader = baseUa.getConfig();
        String rewriteUa = new HeaderResolver(context, userAgentHeader).resolve(userAgent, "download");
        return rewriteUa;
    }

    /**
     * An interrupt ends the sleep early and is only printed, so the thread's interrupted flag is
     * left cleared and the caller is not told.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recursively copies source into destinationPath, overwriting existing files unless their MD5
     * digests match. Returns false on the first copy failure, leaving the files already copied in
     * place. source must be a listable directory.
     */
    public static boolean copyDirectory(File source, String destinationPath) {
        for (File srcFile : source.listFiles()) {
            String dstTarget = PathBuilder.concat(destinationPath, "/").append(srcFile.getName()).toString();
            if (srcFile.isDirectory()) {
                makeDirectories(dstTarget);
                if (!copyDirectory(srcFile, dstTarget)) {
                    return false;
                }
            } else {
                File dstFile = new File(dstTarget);
                if (dstFile.exists()) {
                    String srcFileMd5 = computeMd5(srcFile.getAbsolutePath());
                    String dstFileMd5 = computeMd5(dstFile.getAbsolutePath());
                    if (srcFileMd5.equals(dstFileMd5)) {
                        continue;
                    }
                }
                try (FileInputStream is = new FileInputStream(srcFile);
                     FileOutputStream os = new FileOutputStream(dstTarget, false)) {
                    byte[] buf = new byte[65536];
                    int length;
                    while (-1 != (length = is.read(buf, 0 , 65536))) {
                        os.write(buf, 0 , length);
                    }
                    os.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a directory exists at path afterwards, whether it was just created or
     * already there. Returns false if a plain file occupies the path, if creation fails, or on a
     * SecurityException.
     */
    public static boolean makeDirectories(String path) {
        File dir = new File(path);
        boolean result = false;
        try {
            if (!dir.exists()) {
                result = dir.mkdirs();
            }
            if (dir.isDirectory()) {
                result = true;
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean isDateTimeSettingsRequired(Context context) {
        // Defaults to true when the preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_offline_require_date_and_time_settings), true);
    }

    /**
     * Creates missing parent directories and an empty file; a new file keeps its creation time. An
     * existing file gets timestamp as its modification time, so timestamp must be non-null in that
     * case.
     */
    public static void touchFile(String path, Date timestamp) {
        boolean isNewFile = false;
        File target = new File(path);
        if (!target.exists()) {
            if (!makeDirectories(target.getParent())) {
                return;
            }
            try {
                if (!target.createNewFile()) {
                    return;
                } else {
                    isNewFile = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        if (!isNewFile) {
            target.setLastModified(timestamp.getTime());
        }
    }

    public static void saveUserAgent(Context context) {
        // Builds a WebView only to read the platform's default user agent, so this must run on a
        // thread where a WebView may be created. The value is stored under the key
        // getDownloadUserAgent reads, and apply() writes it asynchronously.
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        String ua = settings.getUserAgentString();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getString(R.string.pref_key_offline_user_agent), ua);
        editor.apply();
    }

    public static String encodeForUrl(String input) {
        String encoded = "";
        try {
            // URLEncoder produces form encoding, and the replacements turn it into
            // percent-encoding. "+" becomes %20, "*" becomes %2A, and "%7E" returns to "~", so "a
            // b*~" yields "a%20b%2A~". Returns "" on failure.
            encoded = java.net.URLEncoder.encode(input, "UTF-8");
            encoded = encoded.replace("+", "%20");
            encoded = encoded.replace("*", "%2A");
            encoded = encoded.replace("%7E", "~");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return encoded;
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex characters, or "" on any error.
     */
    public static String computeMd5(String path) {
        final char[] hex = "0123456789abcdef".toCharArray();
        final int BUFFER_SIZE = 4096;
        String hex_sum = "";
        try {
            FileInputStream stream = new FileInputStream(path);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            MessageDigest md = MessageDigest.getInstance("MD5");
            while((read=stream.read(buffer)) != -1){
                md.update(buffer, 0, read);
            }
            stream.close();
            byte[] md5_bytes = md.digest();
            StringBuilder hex_md5 = new StringBuilder(32);
            for(int i=0; i < md5_bytes.length; i++){
                // The mask after the shift undoes sign extension. For example, byte 0xFF (-1)
                // shifted right by 4 is still -1, and & 0x0F turns it into 15, giving "f".
                hex_md5.append(hex[(md5_bytes[i] >> 4) & 0x0F]);
                hex_md5.append(hex[md5_bytes[i] & 0x0F]);
            }
            hex_sum = hex_md5.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hex_sum;
    }

    public static UUID getDrmUuid(String licenseUrl) {
        if (!TextUtils.isEmpty(licenseUrl)) {
            // The check is case-sensitive and looks at the URL text only. Every other URL,
            // including null or empty, maps to UUID_NIL.
            if (licenseUrl.contains("/wv/") || licenseUrl.contains("widevine")) {
                return C.WIDEVINE_UUID;
            } else {
                return C.UUID_NIL;
            }
        } else {
            return C.UUID_NIL;
        }
    }

    public static String[] parseMediaUri(String uri) {
        // Returns {URI without fragment, w, h}. All three are null for empty input, and w or h
        // stays null when the fragment lacks that parameter.
        String[] mediaInfo = new String[3];
        if(!TextUtils.isEmpty(uri)) {
            Uri	lcMediaUri =  Uri.parse(uri);
            // Width and height are read from the ';'-separated parameters of the fragment
            mediaInfo[0] = lcMediaUri.getSchemeSpecificPart();
            if (!TextUtils.isEmpty(lcMediaUri.getScheme())) {
                mediaInfo[0] = lcMediaUri.getScheme() + ":" + mediaInfo[0];
            }
            String query = lcMediaUri.getFragment();
            if (null != query) {
                // ';' separators are turned into '&' so Uri can read "w" and "h" as query
                // parameters.
                String compatibilityFixedQuery = query.replaceAll(";", "&");
                Uri	intQuery =  Uri.parse(compatibilityFixedQuery);
                mediaInfo[1] = intQuery.getQueryParameter("w");
                mediaInfo[2] = intQuery.getQueryParameter("h");
            }
        }
        return mediaInfo;
    }

    /** A content at path may be deleted while its storage (location 0 built-in, 1 SD card) is mounted and writable. */
    public static boolean canDelete(Context context, int location, String path) {
        // location is compared against the 0/1 values from getStorageVolumes, and the first volume
        // whose path prefixes path decides. The write check is made on the volume directory, not
        // on path itself.
        for (Map.Entry<String, Integer> volume : getStorageVolumes(context).entrySet()) {
            if (volume.getValue() == location && path.startsWith(volume.getKey())) {
                return new File(volume.getKey()).canWrite();
            }
        }
        return false;
    }

    /**
     * Codes returned by getNetworkType; NETWORK_TYPE_NONE also covers unsupported transports and
     * errors.
     */
    static final int NETWORK_TYPE_NONE = 1;
    static final int NETWORK_TYPE_FRAMEWORKS_LTE = 5;
    static final int NETWORK_TYPE_MOBILE_3G = 2;
    static final int NETWORK_TYPE_WIFI = 3;
    static final int NETWORK_TYPE_WIMAX = 4;
}
