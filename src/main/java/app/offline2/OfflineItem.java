/*
 * Builds one offline library entry from its row in the library table, the media parcel stored in
 * its content folder and, for media type 2, its content metadata. The constructor runs everything
 * at once: it fills defaults, loads or reuses cached thumbnails, queries the row by id, rechecks a
 * status-3 row against its media file, then sets statusMessage, unavailable and hasError from
 * license data or from the stored cause code. Thumbnails are shared through ImageCache, the
 * default one under "no_thumbnail" and each item's own under universalName_revision.
 * OfflineLibraryAdapter reads the public fields directly to draw a row.
 */
package app.offline2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import jp.co.rapidplayer.R;

import app.offline.DatabaseHelper;
import app.offline.ImageCache;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;
import util.PathBuilder;
import util.TextHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore.ContentMetadata;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

public final class OfflineItem {

    /* Members */
    public final int rowId;
    /**
     * Placeholder bitmap shared by every item through the cache; the library adapter shows it in
     * place of thumbnail while the item is checked.
     */
    public final Bitmap defaultThumbnail;
    public Bitmap thumbnail;
    /**
     * Boxed, and set to 0 by the constructor before the query, so it is never null after
     * construction even when no row is found.
     */
    public Long downloadedSize;

    public boolean checked;
    public int mediaType;
    public String filePath;
    public String title;
    public String subtitle;
    public String detail;
    public String fullPath;
    public boolean unavailable;
    /**
     * hasError is only set in the non-3 status branch, where unavailable is set as well;
     * unavailable alone can also come from the license check for media type 1.
     */
    public boolean hasError;

    public boolean limit2gbCanceled;
    public boolean limit4gbReached;

    public String statusMessage;
    public String locationText;
    public String sizeText;

    public String downloadedDateText;
    public String universalName;
    public String revision;

    public int location;

    /* Constructor */
    public OfflineItem(Context context, int rowId, boolean showLocationType) {
        // Defaults stay in place when the query finds no row: an empty title, the placeholder
        // thumbnail, an empty status and both flags false.
        mediaType = 3;
        filePath = "";
        title = "";
        subtitle = "";
        detail = "";
        fullPath = "";
        statusMessage = "";
        sizeText = "";
        downloadedDateText = "";
        universalName = "";
        revision = "";
        location = 0;
        locationText = null;
        downloadedSize = 0L;
        unavailable = hasError = false;
        limit2gbCanceled = false;
        limit4gbReached = false;

        this.rowId = rowId;
        checked = false;

        // The placeholder is built only on a cache miss; the same bitmap then serves both row
        // layouts, so each dimension is the smaller of the library and download row sizes.
        Bitmap storedBitmap = ImageCache.getBitmap("no_thumbnail");
        if (null == storedBitmap) {
            final Resources resources = context.getResources();
            storedBitmap = OfflineContentHelper.loadThumbnail(context,
                    Math.min(
                            resources.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                            resources.getDimensionPixelSize(R.dimen.offline_download_row_image_width)),
                    Math.min(
                            resources.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                            resources.getDimensionPixelSize(R.dimen.offline_download_row_image_height)),
                    "", "");

            // memoryCache is checked for null after getInstance, so a missing cache or a failed
            // load leaves the bitmap simply unstored and construction continues.
            ImageCache.getInstance(context);
            LruCache cache = ImageCache.memoryCache;
            if (null != cache && null != storedBitmap) {
                cache.put("no_thumbnail", storedBitmap);
            }
        }
        defaultThumbnail = storedBitmap;
        thumbnail = defaultThumbnail;

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Column order here fixes the indexes read below, 0 to 8; changing the select list means
        // renumbering every getter.
        Cursor cursor = database.rawQuery(
                "select universal_name, revision, path, status, location, title, downloaded_size, downloaded_date, cause"
                        + " from library where _id=?;",
                new String[]{String.valueOf(rowId)});

        if (cursor.moveToFirst()) {
            universalName = cursor.getString(0);
            revision = cursor.getString(1);
            // An empty path column is replaced by a random UUID, so canonicalPath always ends in a
            // non-empty folder name under the offline directory.
            String deliveryRoot = cursor.getString(2).trim();
            deliveryRoot = TextUtils.isEmpty(deliveryRoot) ?
                    UUID.randomUUID().toString() :
                    deliveryRoot;
            int status = cursor.getInt(3);
            location = cursor.getInt(4);
            title = cursor.getString(5);
            // Local value that shadows the field until this.downloadedSize is assigned after
            // sizeText is built.
            long downloadedSize = cursor.getLong(6);
            downloadedDateText = cursor.getString(7);

            int cause = cursor.getInt(8);

            String canonicalPath = OfflineContentHelper.getOfflineDir(
                    context, location) + '/' + deliveryRoot;
            fullPath = canonicalPath;

            // Location 0 picks the built-in storage string and any other value the SD card string;
            // when showLocationType is false locationText stays null and the library adapter hides
            // the location view.
            if (showLocationType) {
                locationText = TextHelper.appendString(context,
                        0 == location ?
                                R.string.offline_menu_builtin_storage_msg : R.string.offline_menu_sd_card,
                        new StringBuilder().append(context.getString(R.string.offline_status_location)).append(" "));
            }

            MediaParcel mediaParcel = new MediaParcel();
            // Without a parcel, filePath stays "" and mediaType stays 3, so neither license branch
            // below runs and statusMessage stays "" for a status-3 row that passes the checks.
            boolean parcelExists = mediaParcel.load(canonicalPath);
            if (parcelExists) {
                String mediaUriPath = PathBuilder.concat(canonicalPath, "/")
                        .append(mediaParcel.getMediaUrl()).toString();
                // The media URL from the parcel is joined under the content folder, canonicalized,
                // and passed with the parcel's own type to resolveMediaType.
                mediaUriPath = OfflineUtil.getCanonicalPath2(mediaUriPath);
                filePath = mediaUriPath;
                mediaType = OfflineUtil.resolveMediaType(context, mediaUriPath, mediaParcel.getMediaType());
            }

            ContentMetadata metadata = null;
            // Metadata is loaded only for media type 2 and feeds the title and thumbnail fallbacks
            // and nothing else.
            if (2 == mediaType) {
                metadata = ContentMetadataStore.loadMetadata(context, rowId);
            }

            if (parcelExists) {
                detail = mediaParcel.getLicenseRetakeUrl();
                // The parcel's title replaces the database title; an empty one falls back to
                // metadata.describe(), and a null result becomes "" so the adapter never sets a
                // null title.
                title = mediaParcel.getMetadataString("title");
                if (TextUtils.isEmpty(title) && null != metadata) {
                    title = metadata.describe();
                }
                if (null == title) {
                    title = "";
                }
                subtitle = mediaParcel.getMetadataString("subtitle");

                String thumbnailUrl = mediaParcel.getMetadataString("thumbnail_url");
                // With no thumbnail_url in the parcel, the second element of the metadata icon URI
                // parts is used under "images/"; the first element is ignored.
                if (TextUtils.isEmpty(thumbnailUrl) && null != metadata) {
                    String[] uriParts = metadata.getIconUriParts();
                    if (null != uriParts) {
                        thumbnailUrl = "images/" + uriParts[1];
                    }
                }

                // Cache key per content revision, so a new revision of the same universal name
                // loads its own thumbnail instead of reusing the old one.
                String cacheKey = universalName + '_' + revision;
                thumbnail = ImageCache.getBitmap(cacheKey);
                if (null == thumbnail) {
                    final Resources resources = context.getResources();
                    thumbnail = OfflineContentHelper.loadThumbnail(context,
                            Math.min(
                                    resources.getDimensionPixelSize(R.dimen.offline_library_row_image_width),
                                    resources.getDimensionPixelSize(R.dimen.offline_download_row_image_width)),
                            Math.min(
                                    resources.getDimensionPixelSize(R.dimen.offline_library_row_image_height),
                                    resources.getDimensionPixelSize(R.dimen.offline_download_row_image_height)),
                            canonicalPath,
                            thumbnailUrl);

                    ImageCache.getInstance(context);
                    LruCache cache = ImageCache.memoryCache;
                    if (null != cache && null != thumbnail) {
                        cache.put(cacheKey, thumbnail);
                    }
                }
            }

            // formatByteSize gets 0 as its first argument and the byte count as its second; the
            // label and number are separated by one space.
            sizeText = context.getString(R.string.offline_status_size) + ' '
                    + OfflineUtil.formatByteSize(0, downloadedSize);
            this.downloadedSize = downloadedSize;

            // A finished download whose media is missing or broken is handled as failed.
            if (3 == status) {
                // Passing needs a non-empty media URL and an existing file at filePath; failing
                // sets cause 1 (file-not-found message), and an unstable parcel sets cause 2
                // (broken-data message), both moving the row to status 4.
                boolean verified = !TextUtils.isEmpty(mediaParcel.getMediaUrl())
                        && new File(filePath).exists();
                if (!verified) {
                    cause = 1;
                    status = 4;
                }
                else if (!mediaParcel.isStable()) {
                    cause = 2;
                    status = 4;
                }
            }

            // Only status 3 reaches the license logic; every other status, including one rewritten
            // to 4 above, goes to the error branch.
            if (3 == status) {
                if (2 == mediaType) {
                    statusMessage = ContentMetadataStore.getLicenseSummary(context, filePath);
                    unavailable = false;
                }
                else if (1 == mediaType) {
                    // first is the playback time left and second the storage time left; besides
                    // ordinary counts the code treats 0, Long.MIN_VALUE and Long.MAX_VALUE as
                    // markers.
                    Pair<Long, Long> licenseTimes = OfflineLicenseUtils.getRemainingTimes(
                            context, universalName, revision);
                    long playbackRemaining = licenseTimes.first;
                    long storageRemaining = licenseTimes.second;
                    // Unavailable when either time is 0 or when playback is MIN_VALUE with storage
                    // MAX_VALUE; the other marker pairs still count as available.
                    if ((0L == playbackRemaining) || (0L == storageRemaining)
                            || (Long.MIN_VALUE == playbackRemaining && Long.MAX_VALUE == storageRemaining)) {
                        unavailable = true;
                    }

                    // Order of cases: either value 0 gives expired; both MIN_VALUE gives license
                    // not acquired; MIN_VALUE with MAX_VALUE gives acquisition failure; both
                    // MAX_VALUE gives never expire; playback MAX_VALUE alone shows storage as
                    // remaining time; storage MAX_VALUE alone shows the playback date; otherwise
                    // the sooner of the two is shown, with a negative storage value negated first
                    // and, in landscape outside multi-window mode, both shown. Playback is in
                    // seconds: playback 3600 and storage 7200 give the date one hour from now, cut
                    // to the first 16 characters of formatTimestamp's text.
                    statusMessage = 0L == playbackRemaining ?
                            (context.getString(R.string.offline_status_expiration) + ' '
                                    + context.getString(R.string.offline_status_expired)) :
                            (0L == storageRemaining ?
                                    (context.getString(R.string.offline_status_expiration) + ' '
                                            + context.getString(R.string.offline_status_expired)) :
                                    (Long.MIN_VALUE == playbackRemaining && Long.MIN_VALUE == storageRemaining ?
                                            TextHelper.appendString(context, R.string.offline_status_not_acquired,
                                                    new StringBuilder().append(context.getString(R.string.offline_status_license)).append(" ")) :
                                            (Long.MIN_VALUE == playbackRemaining && Long.MAX_VALUE == storageRemaining ?
                                                    TextHelper.appendString(context, R.string.offline_status_acquisition_failure,
                                                            new StringBuilder().append(context.getString(R.string.offline_status_license)).append(" ")) :
                                                    (Long.MAX_VALUE == playbackRemaining && Long.MAX_VALUE == storageRemaining ?
                                                            (context.getString(R.string.offline_status_expiration) + ' '
                                                                    + context.getString(R.string.offline_status_never_expire)) :
                                                            (Long.MAX_VALUE == playbackRemaining || Long.MAX_VALUE != storageRemaining ?
                                                                    (Long.MAX_VALUE == playbackRemaining ?
                                                                            (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                    OfflineUtil.formatRemainingTime(context, storageRemaining)) :
                                                                            (0 > storageRemaining) ?
                                                                                    ((24 <= Build.VERSION.SDK_INT ?
                                                                                            !((Activity) context).isInMultiWindowMode() : true) ?
                                                                                            (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) ?
                                                                                                    (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                                            OfflineUtil.formatTimestamp(new Date(new Date().getTime() + playbackRemaining * 1000L)).substring(0, 16)
                                                                                                            + " (" + OfflineUtil.formatRemainingTime(context, -1 * storageRemaining) + ")") :
                                                                                                    ((playbackRemaining <= -1 * storageRemaining) ?
                                                                                                            (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                                                    OfflineUtil.formatTimestamp(new Date(new Date().getTime() + playbackRemaining * 1000L)).substring(0, 16)) :
                                                                                                            (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                                                    OfflineUtil.formatRemainingTime(context, -1 * storageRemaining))) :
                                                                                            ((playbackRemaining <= -1 * storageRemaining) ?
                                                                                                    (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                                            OfflineUtil.formatTimestamp(new Date(new Date().getTime() + playbackRemaining * 1000L)).substring(0, 16)) :
                                                                                                    (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                                            OfflineUtil.formatRemainingTime(context, -1 * storageRemaining)))) :
                                                                            (playbackRemaining <= storageRemaining) ?
                                                                                    (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                            OfflineUtil.formatTimestamp(new Date(new Date().getTime() + playbackRemaining * 1000L)).substring(0, 16)) :
                                                                                    (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                                            OfflineUtil.formatRemainingTime(context, storageRemaining))) :
                                                                    (context.getString(R.string.offline_status_expiration) + ' ' +
                                                                            OfflineUtil.formatTimestamp(new Date(new Date().getTime() + playbackRemaining * 1000L)).substring(0, 16)))))));
                }

            } else {
                // Any non-3 status marks the item both unavailable and in error, whatever its
                // media type.
                unavailable = hasError = true;

                // cause is 1 or 2 when the file check above failed, otherwise the stored value.
                final int errorKey = cause;

                // Causes 13 and 12 also raise the 4 GB and 2 GB limit flags; any code not listed
                // here, 0 included, gets the unknown-error message.
                if (1 == errorKey) {
                    statusMessage = context.getString(R.string.offline_message_file_not_found);
                }
                else if (2 == errorKey) {
                    statusMessage = context.getString(R.string.offline_message_broken_data);
                }
                else if (13 == errorKey) {
                    statusMessage = context.getString(R.string.offline_message_4gb_limit);
                    limit4gbReached = true;
                }
                else if (12 == errorKey) {
                    statusMessage = context.getString(R.string.offline_message_2gb_limit_canceled);
                    limit2gbCanceled = true;
                }
                else if (10 == errorKey) {
                    statusMessage = context.getString(R.string.offline_message_system_error);
                } else if (11 == errorKey) {
                    statusMessage = context.getString(R.string.offline_message_out_of_disk_space);
                } else if (19 == errorKey) {
                    statusMessage = context.getString(R.string.offline_error_aborted_by_the_system);
                } else {
                    statusMessage = context.getString(R.string.offline_message_unknown_error);
                }
            }
        }

        // Closed on both paths, whether or not a row was found.
        cursor.close();
    }
}
