/*
 * Builds the display model for one row of the library table. The constructor sets a shared
 * placeholder thumbnail, queries the row by id, and for statuses 1 to 4 loads the media parcel
 * from the download directory to fill path, media type, titles, browse id and a cached thumbnail.
 * A status 3 row whose media is missing or unstable is then rewritten as status 4 with a cause.
 * Status and cause map to a status message plus the flags that OfflineItemClickListener reads, and
 * the constructor finally formats the size and progress text, preferring live byte counts from
 * DownloadState for rows still downloading.
 */
package app.offline2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import jp.co.rapidplayer.R;

import util.PathBuilder;
import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.offline.ImageCache;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

public final class OfflineLibraryItem {
    public final int libraryId;
    /**
     * Stays 3 unless a parcel loads and its media type resolves; the click listener treats
     * anything but 1 or 2 as unsupported.
     */
    public int type = 3;
    public String universalName = "";
    public String revision = "";
    public String path = "";
    public String title = "";
    public String subtitle = "";
    public String date = "";
    public String statusMessage = "";
    public Bitmap thumbnail;
    public String contentId = "";
    public boolean preparing = false;
    /**
     * True for status 3, status 5 and every status outside 0, 1, 2, 3 and 5, including status 4
     * and rows rewritten to it.
     */
    public boolean finished = false;
    public boolean failed = false;
    public boolean deleted = false;
    /**
     * Set only for status 0 with cause 12.
     */
    public boolean limitPending = false;
    public boolean limit2gbCanceled = false;
    public boolean limit4gbExceeded = false;
    /**
     * Computed only for statuses 1 to 4; type 2 is always false, and type 1 is true when the time
     * left is 0 or -9223372036854775807L.
     */
    public boolean playable = false;
    public String sizeText = "";
    /**
     * Whole-number part of the percentage, truncated; progressText keeps one decimal.
     */
    public int progressPercent = 0;
    public String progressText = "";
    public boolean selected;
    /**
     * The shared placeholder; thumbnail starts as it and keeps it when no per-content bitmap
     * loads.
     */
    public final Bitmap defaultThumbnail;

    public OfflineLibraryItem(Context ct, int libraryId) {
        this.libraryId = libraryId;
        selected = false;

        // check thumbnail cache
        ImageCache.getInstance(ct);
        // One key for every item: the placeholder is loaded with an empty directory and URL, and
        // it is cached only when the memory cache exists and the bitmap is non-null, so otherwise
        // it is reloaded for each item.
        final String key = "no_thumbnail";
        Bitmap cachedThumbnail = ImageCache.getBitmap(key);
        if (null == cachedThumbnail) {
            final Resources res = ct.getResources();
            // Uses the smaller of the library-row and download-row dimensions, so one cached
            // bitmap fits both lists.
            final int width = (Math.min(
                    res.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                    res.getDimensionPixelSize(R.dimen.offline_download_row_image_width)));
            final int height = (Math.min(
                            res.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                            res.getDimensionPixelSize(R.dimen.offline_download_row_image_height)));
            cachedThumbnail = OfflineContentHelper.loadThumbnail(ct, width, height, "", "");
            // update thumbnail cache
            ImageCache.getInstance(ct);
            final LruCache<String, Bitmap> memoryCache = ImageCache.memoryCache;
            if (null != memoryCache && null != cachedThumbnail) {
                memoryCache.put(key, cachedThumbnail);
            }
        }
        defaultThumbnail = cachedThumbnail;
        thumbnail = defaultThumbnail;

        // query db
        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(ct);
        // The column order fixes the indexes 0 to 9 read below; the id is bound as a string
        // parameter.
        final String query = "select"
                + " universal_name"
                + ", revision"
                + ", path"
                + ", status"
                + ", location"
                + ", title"
                + ", total_size"
                + ", downloaded_size"
                + ", downloaded_date"
                + ", cause"
                + " from library"
                + " where _id=?;";
        final Cursor cursor = dbHelper.getWritableDatabase().rawQuery(
                query, new String[]{String.valueOf(libraryId)});
        // When no row matches, every text field stays empty and the flags stay false, and the
        // cursor is still closed at the end.
        if (cursor.moveToFirst()) {
            universalName = cursor.getString(0); // column 0
            revision = cursor.getString(1); // column 1
            final String basePath = cursor.getString(2); // column 2
            int status = cursor.getInt(3); // column 3
            final int location = cursor.getInt(4); // column 4
            title = cursor.getString(5); // column 5
            final long totalSize = cursor.getLong(6); // column 6
            long downloaded = cursor.getLong(7); // column 7
            final String downloadedDate = cursor.getString(8); // column 8
            int cause = cursor.getInt(9); // column 9
            // The directory for the row's storage location joined by "/" with the stored relative
            // path.
            final String startFilePath =
                    OfflineContentHelper.getOfflineDir(ct, location) + "/" + basePath;

            // update status message and date text etc.
            ContentMetadataStore.ContentMetadata meta = null;
            // The parcel is loaded only for statuses 1 to 4; if the load fails, path stays "" and
            // type stays 3.
            if (1 <= status && status <= 4) {
                final MediaParcel parcel = new MediaParcel();
                if (parcel.load(startFilePath)) {
                    // The media path is the canonical form of the start directory, "/", then the
                    // parcel's media URL.
                    path = OfflineUtil.getCanonicalPath2(
                            PathBuilder.concat(startFilePath, "/")
                                    .append(parcel.getMediaUrl())
                                    .toString());
                    type = OfflineUtil.resolveMediaType(ct, path, parcel.getMediaType());
                    if (2 == type) {
                        meta = ContentMetadataStore.loadMetadata(ct, libraryId);
                    }
                    contentId = parcel.getLicenseRetakeUrl();
                    title = parcel.getMetadataString("title");
                    // An empty parcel title falls back to the metadata description, and a null
                    // title still ends up as "".
                    if (TextUtils.isEmpty(title) && null != meta) {
                        title = meta.describe();
                    }
                    if (null == title) {
                        title = "";
                    }

                    subtitle = parcel.getMetadataString("subtitle");
                    if (null == subtitle) {
                        subtitle = "";
                    }

                    String thumbnailUrl = parcel.getMetadataString("thumbnail_url");
                    if (TextUtils.isEmpty(thumbnailUrl) && (null != meta)) {
                        final String[] iconParts = meta.getIconUriParts();
                        if (null != iconParts) {
                            // Takes the second icon part under "images/"; for example, parts {"a",
                            // "cover.png"} give "images/cover.png".
                            thumbnailUrl = "images/" + iconParts[1];
                        }
                    }

                    // check thumbnail cache
                    final String key2 = universalName + "_" + revision;
                    ImageCache.getInstance(ct);
                    thumbnail = ImageCache.getBitmap(key2);
                    if (null == thumbnail) {
                        final Resources res = ct.getResources();
                        final int width = (Math.min(
                                res.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                                res.getDimensionPixelSize(R.dimen.offline_download_row_image_width)));
                        final int height = (Math.min(
                                res.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                                res.getDimensionPixelSize(R.dimen.offline_download_row_image_height)));
                        final Bitmap loaded = OfflineContentHelper.loadThumbnail(
                                ct, width, height, startFilePath, thumbnailUrl);
                        thumbnail = loaded;
                        // update thumbnail cache
                        ImageCache.getInstance(ct);
                        final LruCache<String, Bitmap> memoryCache = ImageCache.memoryCache;
                        if (null != memoryCache && null != loaded) {
                            memoryCache.put(key2, loaded);
                        }
                    }
                }

                // An empty stored date shows the current time instead; rows outside statuses 1 to
                // 4 keep date "".
                date = downloadedDate.isEmpty()
                        ? OfflineUtil.formatTimestamp(new Date()) : downloadedDate;

                // a completed entry whose media is missing or broken is reported as failed
                if (3 == status &&
                        (TextUtils.isEmpty(parcel.getMediaUrl())
                                || !new File(path).exists())) {
                    status = 4;
                    cause = 1;
                } else if (3 == status &&
                        !parcel.isStable()) {
                    status = 4;
                    cause = 2;
                }
            }

            // update status message
            switch (status) {
                case 0:
                    preparing = true;
                    // Cause 12 during preparation selects the limit-pending message instead of the
                    // plain preparing one.
                    if (12 == cause) {
                        limitPending = true;
                        statusMessage = ct.getString(R.string.offline_message_2gb_limit_pending);
                    } else {
                        statusMessage = ct.getString(R.string.offline_message_preparing);
                    }
                    break;
                case 1:
                case 2:
                    statusMessage = ct.getString(R.string.offline_message_pending);
                    break;
                case 3:
                    // finished marks an ended attempt (completed, deleted or failed), not one in
                    // progress. The click listener reads it as completed.
                    finished = true;
                    statusMessage = ct.getString(R.string.offline_message_download_completed);
                    break;
                case 5:
                    finished = true;
                    failed = true;
                    deleted = true;
                    statusMessage = ct.getString(R.string.offline_message_deleted);
                    break;
                // Covers status 4 and any other unlisted value; cause picks the message, so status
                // 4 with cause 11 shows out-of-disk-space, and unlisted causes show the
                // unknown-error text.
                default:
                    finished = true;
                    failed = true;
                    switch (cause) {
                        case 1:
                            statusMessage = ct.getString(R.string.offline_message_file_not_found);
                            break;
                        case 2:
                            statusMessage = ct.getString(R.string.offline_message_broken_data);
                            break;
                        case 10:
                            statusMessage = ct.getString(R.string.offline_message_system_error);
                            break;
                        case 11:
                            statusMessage = ct.getString(R.string.offline_message_out_of_disk_space);
                            break;
                        case 12:
                            statusMessage = ct.getString(R.string.offline_message_2gb_limit_canceled);
                            limit2gbCanceled = true;
                            break;
                        case 13:
                            statusMessage = ct.getString(R.string.offline_message_4gb_limit);
                            limit4gbExceeded = true;
                            break;
                        case 19:
                            statusMessage = ct.getString(R.string.offline_error_aborted_by_the_system);
                            break;
                        default:
                            statusMessage = ct.getString(R.string.offline_message_unknown_error);
                    }
            }

            // update size text message
            if (0 == status) {
                sizeText = "";
                progressText = "0.0%";
            } else if ((3 == status) // completed
                    || (5 == status)) { // missing
                sizeText = OfflineUtil.formatByteSize(2, totalSize);
            } else {
                // Live progress from DownloadState replaces the stored byte count; its first
                // element is read as a Long, and it also feeds the percentage below.
                final Pair progress = DownloadState.progresses.get(libraryId);
                if (null != progress) {
                    downloaded = (Long) progress.first;
                }
                sizeText = OfflineUtil.formatByteSize(2, downloaded)
                        + " / "
                        + OfflineUtil.formatByteSize(2, totalSize);
            }

            // update progress text etc.
            if ((1 <= status) && (status <= 4)) {
                // A total of 0 skips this and leaves progressText empty. Otherwise, for example,
                // 45.67 gives progressPercent 45 and "45.6%"; building the BigDecimal from the
                // double's string rounds the printed digits down.
                if (0L != totalSize) {
                    final double percent = OfflineUtil.calculatePercent(downloaded, totalSize);
                    progressPercent = (int) percent;
                    progressText = new BigDecimal(String.valueOf(percent))
                            .setScale(1, RoundingMode.DOWN).toPlainString() + "%";
                }

                if (2 == type) {
                    // For type 2, the license summary for the media path replaces whatever status
                    // message the switch chose.
                    statusMessage = ContentMetadataStore.getLicenseSummary(ct, path);
                    playable = false;
                } else if (1 == type) {
                    long license = OfflineLicenseUtils.getPlaybackTimeLeft(
                            ct, universalName, revision);
                    playable = (0L == license)
                            || (-9223372036854775807L == license);
                }
            }
        }
        cursor.close();
    }
}
