/*
 * Manages Widevine offline licenses for downloaded DASH content, together with the license table
 * rows keyed by universal_name and revision. downloadLicense reads a manifest file and fetches a
 * license for its first video or audio format through ExoPlayer's OfflineLicenseHelper. It returns
 * the keyset id encrypted by KeyStoreCipher and Base64-encoded, and loadKeySetId reverses that for
 * a stored row. updateLicenseRecord asks the helper how long a stored license has left and writes
 * those seconds back. getRemainingTimes and getPlaybackTimeLeft turn the stored values into
 * remaining seconds, using Long.MIN_VALUE, Long.MAX_VALUE, zero and negative values as markers.
 */
package app.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import useragent.UserAgentBuilder;
import useragent.HeaderResolver;
import useragent.UserAgentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import jp.co.rapidplayer.R;

import util.DeviceUtil;

public final class OfflineLicenseUtils {
    /**
     * Builds the HTTP factory that every license request in this class uses, so each request
     * carries the user agent chosen here.
     */
    public static DefaultHttpDataSource.Factory createDataSourceFactory(final Context context) {
        final HeaderResolver headerResolver = new HeaderResolver(context, UserAgentProvider.getInstance(context).getConfig());
        final String string = "Android";
        // The stored preference, or the resource default, is passed through HeaderResolver; this
        // value is kept only when keep_old_user_agent is true.
        final String a = headerResolver.resolve(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_offline_user_agent), context.getString(R.string.offline_user_agent)), null);
        String userAgent = a;
        if (!context.getResources().getBoolean(R.bool.keep_old_user_agent)) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            String s;
            // Otherwise a generated user agent replaces it, with platform "AndroidTV" on a
            // television device and "Android" elsewhere.
            if (DeviceUtil.isTelevision(context)) {
                s = "AndroidTV";
            }
            else {
                s = string;
            }
            hashMap.put("platform", s);
            userAgent = new UserAgentBuilder(context, UserAgentProvider.getInstance(context).getConfig()).build(null, hashMap);
        }
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }
    
    /**
     * Returns null in any of these cases: the file cannot be opened or parsed, it has no period,
     * or it lacks a video or audio set with a representation. It also returns null when the
     * license request, the duration query or the encryption fails, or when the license is empty.
     */
    public static String downloadLicense(final Context context, final String manifestPath, final String licenseUrl) {
        final File file = new File(manifestPath);
        final Uri fromFile = Uri.fromFile(file);
        String encoded = null;
        final FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        final DashManifest dashManifest;
        try {
            dashManifest = new DashManifestParser().parse(fromFile, fileInputStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (dashManifest.getPeriodCount() < 1) {
            return null;
        }
        final Period period = dashManifest.getPeriod(0);
        // ExoPlayer track type 2 is video and 1 is audio, so a video set is preferred and audio is
        // the fallback; -1 means no such set.
        int n = period.getAdaptationSetIndex(2);
        if (n == -1) {
            n = period.getAdaptationSetIndex(1);
            if (n == -1) {
                return null;
            }
        }
        final AdaptationSet adaptationSet = period.adaptationSets.get(n);
        if (adaptationSet.representations.isEmpty()) {
            return null;
        }
        // Only the first representation is used; its format supplies the DRM init data that the
        // license request needs.
        final Format format = adaptationSet.representations.get(0).format;
        byte[] downloadLicense;
        try {
            downloadLicense = OfflineLicenseHelper.newWidevineInstance(licenseUrl, false, createDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher()).downloadLicense(format);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        Pair<Long, Long> licenseDurationRemainingSec;
        try {
            // A second helper queries the new keyset id. If that query throws, the license is
            // discarded and null is returned.
            licenseDurationRemainingSec = OfflineLicenseHelper.newWidevineInstance(licenseUrl, false, createDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher()).getLicenseDurationRemainingSec(downloadLicense);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            return null;
        }
        Objects.toString(licenseDurationRemainingSec.first);
        Objects.toString(licenseDurationRemainingSec.second);
        final String[] formats = OfflineUtil.dateOnlyFormats;
        if (downloadLicense.length == 0) {
            return null;
        }
        try {
            // The keyset id is encrypted with the keystore RSA key. Flag 0 is Base64.DEFAULT, the
            // same flag the decode calls in this class use.
            encoded = Base64.encodeToString(new KeyStoreCipher(context).encrypt(downloadLicense), 0);
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
        return encoded;
    }
    
    /**
     * Folds the pair from getRemainingTimes into one value. A zero on either side means expired
     * and gives 0. (MIN, MIN) means no record and stays MIN_VALUE. (MIN, MAX) means a record
     * without a licensed date and gives -Long.MAX_VALUE. MAX on both sides means unlimited.
     */
    public static long getPlaybackTimeLeft(final Context context, final String universalName, final String revision) {
        final Pair<Long, Long> remainingTimes = getRemainingTimes(context, universalName, revision);
        final long remainingSec = remainingTimes.first;
        final long purchaseSec = remainingTimes.second;
        if (0L != remainingSec && 0L != purchaseSec) {
            if (Long.MIN_VALUE == remainingSec && Long.MIN_VALUE == purchaseSec) {
                return Long.MIN_VALUE;
            }
            if (Long.MIN_VALUE == remainingSec && Long.MAX_VALUE == purchaseSec) {
                return -9223372036854775807L;
            }
            if (Long.MAX_VALUE == remainingSec && Long.MAX_VALUE == purchaseSec) {
                return Long.MAX_VALUE;
            }
            // When one side is unlimited, the other side is returned as it is, so a negative
            // purchase value passes through.
            if (Long.MAX_VALUE != remainingSec && Long.MAX_VALUE == purchaseSec) {
                return remainingSec;
            }
            if (Long.MAX_VALUE == remainingSec) {
                return purchaseSec;
            }
            // When both sides are finite, the smaller of remainingSec and |purchaseSec| wins, and
            // the result is negated when it comes from the purchase side. Example: (100, -50)
            // gives -50, (30, -50) gives 30, and (100, 50) gives -50.
            if (remainingSec <= Math.abs(purchaseSec)) {
                return remainingSec;
            }
            return -Math.abs(purchaseSec);
        }
        return 0L;
    }
    
    /**
     * Decrypts a Base64 keyset id and asks the license helper for its remaining license and
     * playback seconds. If decryption fails, the helper is called with a null id, and if the
     * helper call throws, the result stays (0, 0).
     */
    public static Pair<Long, Long> getRemainingSeconds(final Context context, final String licenseUrl, final String encryptedKeySetId) {
        byte[] decrypt = null;
        try {
            decrypt = new KeyStoreCipher(context).decrypt(Base64.decode(encryptedKeySetId, 0));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        Pair<Long, Long> create = Pair.create(0L, 0L);
        try {
            create = OfflineLicenseHelper.newWidevineInstance(licenseUrl, false, createDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher()).getLicenseDurationRemainingSec(decrypt);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return create;
    }
    
    // Without a record both values are Long.MIN_VALUE
    public static Pair<Long, Long> getRemainingTimes(final Context context, final String universalName, final String revision) {
        // Only the first matching row is read. An empty licensed_date gives (MIN, MAX), an
        // unparsable update_date gives (0, 0), and Long.MAX_VALUE in both time columns passes
        // through unchanged.
        final Cursor rawQuery = DatabaseHelper.getInstance(context).getWritableDatabase().rawQuery("select licensed_date, remaining_time, purchase_time, played_date, update_date from license where universal_name=? and revision=?;", new String[] { universalName, revision });
        final boolean found = rawQuery.getCount() != 0;
        String licensedDate;
        long remainingTime;
        long purchaseTime;
        String playedDate;
        String updateDate;
        if (rawQuery.moveToFirst()) {
            licensedDate = rawQuery.getString(0);
            remainingTime = rawQuery.getLong(1);
            purchaseTime = rawQuery.getLong(2);
            playedDate = rawQuery.getString(3);
            updateDate = rawQuery.getString(4);
        }
        else {
            licensedDate = "";
            playedDate = "";
            updateDate = "";
            remainingTime = 0L;
            purchaseTime = 0L;
        }
        rawQuery.close();
        long first;
        long second;
        if (!found) {
            first = Long.MIN_VALUE;
            second = Long.MIN_VALUE;
        }
        else if (TextUtils.isEmpty(licensedDate)) {
            first = Long.MIN_VALUE;
            second = Long.MAX_VALUE;
        }
        else {
            final Date updated = OfflineUtil.parseDate(updateDate);
            if (updated != null) {
                // The update time is cut to whole seconds before the stored seconds are added; for
                // example, 12345 ms becomes 12000 ms.
                final long updatedMillis = (long) Math.floor(updated.getTime() / 1000.0) * 1000L;
                if (Long.MAX_VALUE != remainingTime || Long.MAX_VALUE != purchaseTime) {
                    if (Long.MAX_VALUE != remainingTime) {
                        // remaining_time counts from update_date. Example: 3600 s stored and an
                        // update 20 minutes ago give max(0, 3600 - 1200) = 2400 s.
                        remainingTime = Math.max(0L, (new Date(remainingTime * 1000L + updatedMillis).getTime() - new Date().getTime()) / 1000L);
                    }
                    if (Long.MAX_VALUE != purchaseTime) {
                        if (playedDate.isEmpty()) {
                            // Not played yet: the playback period is returned negated
                            if (Long.MAX_VALUE != remainingTime) {
                                // When remainingTime is Long.MAX_VALUE, the unplayed purchase
                                // value is left positive.
                                purchaseTime *= -1L;
                            }
                        }
                        else {
                            // Once the content has been played, the playback period counts from
                            // played_date. An unparsable date makes the period 0, which expires
                            // the pair below.
                            final Date played = OfflineUtil.parseDate(playedDate);
                            if (played == null) {
                                purchaseTime = 0L;
                            }
                            else {
                                purchaseTime = Math.max(0L, (new Date(purchaseTime * 1000L + played.getTime()).getTime() - new Date().getTime()) / 1000L);
                            }
                        }
                    }
                    // Either side reaching 0 marks the whole license as expired.
                    if (0L == remainingTime || 0L == purchaseTime) {
                        first = 0L;
                        second = 0L;
                    }
                    else {
                        first = remainingTime;
                        second = purchaseTime;
                    }
                }
                else {
                    // Both values are Long.MAX_VALUE, meaning no limit, so no date arithmetic is
                    // done.
                    first = remainingTime;
                    second = purchaseTime;
                }
            }
            else {
                first = 0L;
                second = 0L;
            }
        }
        return Pair.create(first, second);
    }
    
    /**
     * Returns the decrypted keyset id, or null when no row exists or keyset_id is empty. If a
     * stored id fails to decrypt, its row is deleted after the cursor is closed, so later calls
     * find no record.
     */
    public static byte[] loadKeySetId(final Context context, final String universalName, final String revision) {
        boolean b = false;
        final SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
        byte[] decrypt = null;
        final Cursor rawQuery = writableDatabase.rawQuery("select keyset_id from license where universal_name=? and revision=?;", new String[] { universalName, revision });
        if (rawQuery.moveToFirst()) {
            final String string = rawQuery.getString(0);
            if (!string.isEmpty()) {
                try {
                    decrypt = new KeyStoreCipher(context).decrypt(Base64.decode(string, 0));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (decrypt == null) {
                    b = true;
                }
            }
        }
        rawQuery.close();
        if (b) {
            writableDatabase.execSQL("delete from license where universal_name=? and revision=?;", new String[] { universalName, revision });
        }
        return decrypt;
    }
    
    /**
     * Does nothing when no keyset id can be loaded. The helper is released on both paths, and a
     * failure to release during an error is attached as suppressed, so the original exception
     * still propagates.
     */
    public static void updateLicenseRecord(final Context context, final String universalName, final String revision, final String licenseUrl) throws DrmSession.DrmSessionException {
        final byte[] loadKeySetId = loadKeySetId(context, universalName, revision);
        if (loadKeySetId == null) {
            return;
        }
        final OfflineLicenseHelper instance = OfflineLicenseHelper.newWidevineInstance(licenseUrl, false, createDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher());
        final Pair<Long, Long> licenseDurationRemainingSec;
        try {
            licenseDurationRemainingSec = instance.getLicenseDurationRemainingSec(loadKeySetId);
        }
        catch (Throwable t) {
            try {
                instance.release();
            }
            catch (Throwable suppressed) {
                t.addSuppressed(suppressed);
            }
            throw t;
        }
        instance.release();
        final Date date = new Date();
        final SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Both updates use one timestamp, so update_date and a newly set played_date match.
        writableDatabase.execSQL("update license set remaining_time=?, update_date=? where universal_name=? and revision=?;", new String[] { String.valueOf(licenseDurationRemainingSec.first), OfflineUtil.formatTimestamp(date), universalName, revision });
        // purchase_time and played_date change only when the reported playback seconds differ from
        // the stored value, so played_date moves only when that value changes.
        writableDatabase.execSQL("update license set purchase_time=?, played_date=? where purchase_time<>? and universal_name=? and revision=?;", new String[] { String.valueOf(licenseDurationRemainingSec.second), OfflineUtil.formatTimestamp(date), String.valueOf(licenseDurationRemainingSec.second), universalName, revision });
    }
    
    /**
     * Every instance posts to the same HandlerThread, so work queued through any OfflineThread
     * runs one item at a time.
     */
    public static final class OfflineThread
    {
        /**
         * The thread is started once in the static initializer; priority 10 is
         * Process.THREAD_PRIORITY_BACKGROUND.
         */
        public static final HandlerThread thread;
        public final Handler handler;
        
        static {
            (thread = new HandlerThread("OfflineLicenseUtils", 10)).start();
        }
        
        public OfflineThread() {
            this.handler = new Handler(OfflineThread.thread.getLooper());
        }
    }
    
    public interface Marker<T>
    {
    }
}
