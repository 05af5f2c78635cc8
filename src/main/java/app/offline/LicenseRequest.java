/*
 * Reads one library row's name, revision and folder, loads the media parcel stored in that folder,
 * downloads a licence for its media file and writes the key set id and remaining times into the
 * license table. The instance must also be an IdRequest, which supplies the row id.
 * IdRequest.enabled stays raised for the whole load. A missing row, a parcel that will not load
 * and a missing key set id each become an exception caught at the end.
 */
package app.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.Date;

import app.loader2.AsyncContentLoader;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.rapidplayer.R;

/**
 * Acquires the offline licence of library row requestId in the background, as the download does,
 * and records it. The result is the row id, or -1 with the error left in DownloadState.
 */
public abstract class LicenseRequest<D> extends AsyncContentLoader<D> {

    public LicenseRequest(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final D loadInBackground() {
        // The cast sits before the try, so an instance that is not an IdRequest throws
        // ClassCastException instead of returning -1, and the flag is never raised.
        final int id = ((IdRequest) this).requestId;
        IdRequest.enabled = true;
        try {
            SQLiteDatabase database = DatabaseHelper.getInstance(appContext).getWritableDatabase();
            // The column order fixes the indexes read below: 0 name, 1 revision, 2 path, 3
            // location.
            Cursor cursor = database.rawQuery("select universal_name, revision, path, location from library where _id=?;",
                    new String[]{String.valueOf(id)});
            if (!cursor.moveToFirst()) {
                // The cursor is closed here because the catch below does not close it.
                cursor.close();
                throw new IllegalStateException("no content " + id);
            }
            String universalName = cursor.getString(0);
            String revision = cursor.getString(1);
            String dir = OfflineContentHelper.getOfflineDir(appContext, cursor.getInt(3)) + "/" + cursor.getString(2);
            cursor.close();
            MediaParcel parcel = new MediaParcel();
            if (!parcel.load(dir)) {
                throw new IllegalStateException(appContext.getString(R.string.offline_message_broken_data));
            }
            String licenseUrl = parcel.getLicenseUrl();
            // As the download does: the licence URL is asked only while its expiry has not passed.
            Long expiredAt = parcel.getLicenseExpiresAt();
            // A null expiry or one already past skips the download and leaves keySetId null, which
            // becomes the acquisition-failure error below.
            String keySetId = null == expiredAt || expiredAt < new Date().getTime() ? null
                    : OfflineLicenseUtils.downloadLicense(appContext, OfflineUtil.getCanonicalPath2(dir + "/" + parcel.getMediaUrl()), licenseUrl);
            if (null == keySetId) {
                throw new IllegalStateException(appContext.getString(R.string.offline_status_acquisition_failure));
            }
            // first is stored as remaining_time and second as purchase_time.
            Pair<Long, Long> pair = OfflineLicenseUtils.getRemainingSeconds(appContext, licenseUrl, keySetId);
            String now = OfflineUtil.formatTimestamp(new Date());
            // licensed_date and update_date get the same timestamp, taken once in now.
            database.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?, ?);",
                    new String[]{universalName, revision, keySetId, now, String.valueOf(pair.first), String.valueOf(pair.second), now});
            return (D) Integer.valueOf(id);
        } catch (Exception e) {
            e.printStackTrace();
            // Prefixing "" turns a null message into the text "null", so the list never holds null
            // for getLastError to join.
            DownloadState.errorMessages.add("" + e.getLocalizedMessage());
            return (D) Integer.valueOf(-1);
        } finally {
            // The flag is lowered on success and on failure alike.
            IdRequest.enabled = false;
        }
    }
}
