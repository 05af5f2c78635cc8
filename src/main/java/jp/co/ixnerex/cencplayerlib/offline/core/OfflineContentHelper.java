/*
 * Static helpers for the offline library: they read download rows from the library table through
 * DatabaseHelper, resolve storage folders from OfflineUtil's volume map, check file sizes, decode
 * thumbnails and start playback of a downloaded entry. startPlayback is the main path: it looks up
 * a row by id, loads its MediaParcel, resolves the media file, and fills AppParams and a
 * MediaDescriptor before handing both to PlayerLauncher. getOfflineDir and getVideoDir build on
 * findStorageRoot, and loadThumbnail on decodeScaledBitmap. The chosen sort order is kept in
 * default SharedPreferences by ordinal.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import jp.co.rapidplayer.R;

import util.PathBuilder;

import app.offline.DatabaseHelper;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;

import app.params.AppParams;
import app.params.MediaDescriptor;
import app.params.PlayerLauncher;

public final class OfflineContentHelper {

    /**
     * Sums total_size minus downloaded_size over library rows at the given location whose status
     * is 1 or 2, giving the bytes still to fetch; the aggregate query returns a single row, read
     * as a long.
     */
    public static long getRemainingDownloadBytes(Context context, String deviceId) {
        long result = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("select sum(total_size)-sum(downloaded_size)" +
            " from library where status in(1, 2) and location=?;", new String[]{deviceId});
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the first volume path from OfflineUtil.getStorageVolumes whose mapped value is 0
     * when retrievalOption is 0, or whose value is 1 for any other option. If several match, map
     * iteration order decides which wins; if none does, root stays empty.
     */
    public static String findStorageRoot(Context context, int retrievalOption) {
        String root = "";
        if (retrievalOption == 0) {
            for (Map.Entry<String, Integer> storage : OfflineUtil.getStorageVolumes(context).entrySet()) {
                if (storage.getValue().equals(0)) {
                    root = storage.getKey();
                    break;
                }
            }
        } else {
            for (Map.Entry<String, Integer> storage : OfflineUtil.getStorageVolumes(context).entrySet()) {
                if (storage.getValue().equals(1)) {
                    root = storage.getKey();
                    break;
                }
            }
        }
        return root;
    }

    /**
     * フォルダ内のファイルサイズを確認する.
     * 4294967295バイトを超えるファイルがあれば4、2147483647バイトを超えるファイルがあれば2、それ以外は0を返す。
     */
    public static int checkFileSizeLimit(String targetFolder, String licenseFilePath) {
        // Walks the folder depth first and returns at the first file over a limit, so the result
        // reflects the first oversized file met in listFiles order, not the largest. For example,
        // a 3,000,000,000-byte file met before a 5,000,000,000-byte one yields 2.
        File directory = new File(targetFolder);
        for (File item : directory.listFiles()) {
            String path = PathBuilder.concat(targetFolder, "/").append(item.getName()).toString();
            if (item.isDirectory()) {
                // Subfolders are checked with a null license path so the license file is tested
                // only once, at the top level.
                int result = checkFileSizeLimit(path, null);
                if (result != 0) {
                    return result;
                }
            } else {
                // 4294967295 is 2^32 − 1 and 2147483647 is Integer.MAX_VALUE; the larger bound is
                // tested first so a file over both returns 4.
                if (4294967295L < (new File(path)).length()) {
                    return 4;
                } else if (2147483647L < (new File(path)).length()) {
                    return 2;
                }
            }
        }
        if (licenseFilePath != null) {
            if (4294967295L < (new File(licenseFilePath)).length()) {
                return 4;
            } else if (2147483647L < (new File(licenseFilePath)).length()) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Starts the player for the library row with the given _id; it returns without any message
     * when the row, the playlist file, the media file, the media type or the license URL is
     * missing.
     */
    public static void startPlayback(Context context, int downloadId) {
        long bookmark = 0;
        byte[] keySetId = null;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("select universal_name, revision, path, location, start_position from library where _id=?;",
                new String[]{String.valueOf(downloadId)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String entryId = cursor.getString(0);
        String revision = cursor.getString(1);
        // Column 3 picks the storage volume and column 2 is the playlist path relative to that
        // volume's offline folder.
        String playlistFile = getOfflineDir(context, cursor.getInt(3)) + "/" + cursor.getString(2);
        bookmark = cursor.getLong(4);
        cursor.close();
        final MediaParcel mediaParcel = new MediaParcel();
        if (!mediaParcel.load(playlistFile)) {
            return;
        }
        String mediaUri = mediaParcel.getMediaUrl();
        if (TextUtils.isEmpty(mediaUri)) {
            return;
        }
        File mediaFile = new File(mediaUri);
        // A relative media URL is resolved with the playlist path as its parent, then
        // canonicalised before the existence check.
        if (!mediaFile.isAbsolute()) {
            mediaFile = new File(playlistFile, mediaUri);
        }
        mediaFile = new File(OfflineUtil.getCanonicalPath2(mediaFile.toString()));
        if (!mediaFile.exists()) {
            return;
        }
        String mediaType = mediaParcel.getMediaType();
        // A null type stops playback, but an empty one is later replaced by video/mp4.
        if (mediaType == null) {
            return;
        }
        String licenseUri = mediaParcel.getLicenseUrl();
        if (licenseUri == null) {
            return;
        }
        keySetId = OfflineLicenseUtils.loadKeySetId(context, entryId, revision);
        AppParams params = new AppParams();
        params.setStreamUrl(licenseUri);
        params.url = mediaFile.toURI().toString();
        // The default type is refined from the file name by resolveMimeType, then mapped to the
        // stream type code set on params.
        String typeName = TextUtils.isEmpty(mediaType) ? "video/mp4" : mediaType;
        typeName = OfflineUtil.resolveMimeType(mediaFile.toString(), typeName);
        int typeCode = OfflineUtil.getStreamTypeCode(typeName);
        params.setType(typeCode);
        params.setDrmUuid(OfflineUtil.getDrmUuid(licenseUri));
        String extraTitle = mediaParcel.getMetadataString("title");
        int mediaCategory = OfflineUtil.resolveMediaType(context, mediaParcel.getMediaUrl(), mediaParcel.getMediaType());
        ContentMetadataStore.ContentMetadata metadata = null;
        // Stored metadata is loaded only when resolveMediaType returns 2, and it supplies the
        // title only when the parcel has none.
        if (2 == mediaCategory) {
            metadata = ContentMetadataStore.loadMetadata(context, downloadId);
        }
        extraTitle = TextUtils.isEmpty(extraTitle) && metadata != null ? metadata.describe() : extraTitle;
        if (!TextUtils.isEmpty(extraTitle) && TextUtils.isEmpty(params.metadata.title)) {
            params.metadata.title = extraTitle;
        }
        // The license entry's media_url, media_type and license_url each fill a params field only
        // while that field is still empty (for bitrate, still 4; for altDrmUuid, still UUID_NIL),
        // so values already in params are kept.
        String mediaUrl = mediaParcel.loadLicenseEntry() ? mediaParcel.licenseEntry
                .optString("media_url") : null;
        if (!TextUtils.isEmpty(mediaUrl)) {
            if (TextUtils.isEmpty(params.label)) {
                params.label = mediaUrl;
            }
            mediaType = mediaParcel.loadLicenseEntry() ? mediaParcel.licenseEntry
                    .optString("media_type") : null;
            mediaType = TextUtils.isEmpty(mediaType) ? "video/mp4" : mediaType;
            mediaType = OfflineUtil.resolveMimeType(mediaUrl, mediaType);
            if (TextUtils.isEmpty(params.extra)) {
                params.extra = mediaType;
            }
            int bitrate = OfflineUtil.getStreamTypeCode(mediaType);
            if (params.bitrate == 4) {
                params.bitrate = bitrate;
            }
            licenseUri = mediaParcel.loadLicenseEntry() ? mediaParcel.licenseEntry
                    .optString("license_url") : null;
            if (!TextUtils.isEmpty(licenseUri)) {
                if (TextUtils.isEmpty(params.title)) {
                    params.title = licenseUri;
                }
                UUID drmUuid = OfflineUtil.getDrmUuid(licenseUri);
                if (params.altDrmUuid.equals(C.UUID_NIL)) {
                    params.altDrmUuid = drmUuid;
                }
            }
            if (mediaParcel.loadLicenseExtra() && mediaParcel.licenseExtra != null) {
                String releaseDate = mediaParcel.getLicenseString("release_date");
                if (!TextUtils.isEmpty(releaseDate) && TextUtils.isEmpty(params.metadata.releaseDate)) {
                    params.metadata.releaseDate = releaseDate;
                }
                String subTitle = mediaParcel.getLicenseString("subtitle");
                if (!TextUtils.isEmpty(subTitle) && TextUtils.isEmpty(params.metadata.subtitle)) {
                    params.metadata.subtitle = subTitle;
                }
                String thumbnail = mediaParcel.getLicenseString("thumbnail_url");
                if (!TextUtils.isEmpty(thumbnail)) {
                    // parseMediaUri yields the URL, width and height; a null width or height is
                    // parsed as 0, and the size is written even when a URL was already set.
                    String[] uri = OfflineUtil.parseMediaUri(thumbnail);
                    if (!TextUtils.isEmpty(uri[0])) {
                        if (TextUtils.isEmpty(params.metadata.thumbnailUrl)) {
                            params.metadata.thumbnailUrl = uri[0];
                        }
                        params.metadata.thumbnailWidth = Integer.parseInt(uri[1] != null ? uri[1] : "0");
                        params.metadata.thumbnailHeight = Integer.parseInt(uri[2] != null ? uri[2] : "0");
                    }
                }
                String poster = mediaParcel.getLicenseString("poster_url");
                if (!TextUtils.isEmpty(poster)) {
                    String[] uri = OfflineUtil.parseMediaUri(poster);
                    if (!TextUtils.isEmpty(uri[0])) {
                        if (TextUtils.isEmpty(params.metadata.posterUrl)) {
                            params.metadata.posterUrl = uri[0];
                        }
                        params.metadata.posterWidth = Integer.parseInt(uri[1] != null ? uri[1] : "0");
                        params.metadata.posterHeight = Integer.parseInt(uri[2] != null ? uri[2] : "0");
                    }
                }
                String vender = mediaParcel.getLicenseString("content_vendor");
                if (!TextUtils.isEmpty(vender) && TextUtils.isEmpty(params.metadata.contentVendor)) {
                    params.metadata.contentVendor = vender;
                }
                String description = mediaParcel.getLicenseString("content_description");
                if (!TextUtils.isEmpty(description) && TextUtils.isEmpty(params.metadata.contentDescription)) {
                    params.metadata.contentDescription = description;
                }
                // 再生時間は読み込むのみで反映しない
                Long runningTime = mediaParcel.loadLicenseExtra() && mediaParcel.licenseExtra != null
                        && mediaParcel.licenseExtra.has("running_time") ?
                        mediaParcel.licenseExtra.optLong("running_time") : null;
            }
        }
        // The JSON form of loadCastle(1) is set as the content id before buildPlayerParams is
        // called.
        String castleId = mediaParcel.loadCastle(1).toJsonString();
        params.contentId = castleId;
        MediaDescriptor descriptor = params.buildPlayerParams(context);
        descriptor.selectionFlags = downloadId;
        descriptor.trackId = entryId;
        // The key set id is cloned so the descriptor holds its own array.
        descriptor.initData = keySetId != null ? keySetId.clone() : null;
        // The download notification for this id is cancelled before the player is launched with
        // the stored start_position as the bookmark.
        OfflineUtil.cancelNotification(context, downloadId);
        PlayerLauncher.startPlayerActivity(context, params, descriptor, bookmark);
    }

    /**
     * Sort orders are saved by ordinal, so reordering or inserting constants changes how stored
     * values are read back.
     */
    public static enum SortType {
        DATE,
        TITLE,
        SIZE;
        SortType() {
        }
    }

    /**
     * Both folder helpers append a fixed subfolder to the volume from findStorageRoot with the
     * same option.
     */
    public static String getOfflineDir(Context context, int retrievalOption) {
        return findStorageRoot(context, retrievalOption) + "/offline";
    }

    public static String getVideoDir(Context context, int retrievalOption) {
        return findStorageRoot(context, retrievalOption) + "/video";
    }

    public static Bitmap loadThumbnail(Context context, int inWidth, int inHeight, String targetFolder, String thumbnail) {
        // An empty thumbnail name gives an empty path, which makes decodeScaledBitmap fall back to
        // the asset named by offline_no_image.
        String path = TextUtils.isEmpty(thumbnail) ? "" : targetFolder + "/" + thumbnail;
        return decodeScaledBitmap(context, path, inWidth, inHeight, R.string.offline_no_image);
    }

    /**
     * Decodes an image scaled down toward the smaller of the requested width and height, using the
     * file at path or, if the path is empty or cannot be opened, the asset whose name is the
     * string resource resID.
     */
    public static Bitmap decodeScaledBitmap(Context context, String path, int inWidth, int inHeight, int resID) {
        float scaleFactor = 2.0F;
        int minSize = Math.min(inWidth, inHeight);
        Bitmap result = null;
        // 1回目で画像サイズを取得し、2回目で縮小率を決めて読み込む
        for (int phase = 0; phase < 2; phase++) {
            // The stream is reopened in each phase because the bounds-only decode consumes it.
            InputStream stream = null;
            if (!TextUtils.isEmpty(path)) {
                try {
                    stream = new FileInputStream(path);
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            try {
                if (stream == null) {
                    stream = context.getResources().getAssets().open(context.getString(resID));
                }
                if (phase == 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    // The parameters are overwritten with the image's real size, while minSize
                    // keeps the requested minimum.
                    inWidth = options.outWidth;
                    inHeight = options.outHeight;
                } else {
                    float factorW = inWidth / (float) minSize;
                    float factorH = inHeight / (float) minSize;
                    // Subsampling is used only when both sides exceed twice the target.
                    // inSampleSize becomes the largest power of two not above the floor of the
                    // smaller factor: a 100x200 request on an 800x600 image gives factors 8 and 6,
                    // the loop sets 2 then 4 and stops at 8, so the image decodes at 200x150.
                    if (scaleFactor < factorW && scaleFactor < factorH) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        int expectation = (int) Math.floor(Math.min(factorW, factorH));
                        int sockets = 2;
                        while (sockets <= expectation) {
                            options.inSampleSize = sockets;
                            sockets *= 2;
                        }
                        result = BitmapFactory.decodeStream(stream, null, options);
                    } else {
                        result = BitmapFactory.decodeStream(stream);
                    }
                }
            } catch (IOException exception) {
                // Failures are only printed; result stays null if the second phase fails.
                exception.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stores the ordinal under pref_key_offline_sort_type with apply, which writes asynchronously.
     */
    public static void saveSortType(Context context, SortType sort) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String preferenceKey = context.getString(R.string.pref_key_offline_sort_type);
        editor.putInt(preferenceKey, sort.ordinal());
        editor.apply();
    }
}
