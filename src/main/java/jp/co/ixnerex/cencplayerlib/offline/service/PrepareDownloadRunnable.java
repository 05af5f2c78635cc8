/*
 * Prepares one offline download up to the point where its files can be fetched. It builds or
 * reloads a content description, works out the media kind, name, revision and storage location,
 * and checks the library table for conflicts. It then inserts a library row, stages metadata and
 * images in a cache folder, measures every file to fetch with HEAD requests and checks disk space
 * and size limits. Last, it moves the staged folder into the content directory. execute runs these
 * steps in a fixed order and stops at the first that returns false; every step reports its own
 * failure through reportMessage, which both broadcasts and updates the library row. The public
 * fields carry state from one step to the next, so each step relies on the ones before it having
 * run.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import app.offline.DatabaseHelper;
import app.offline.DownloadBroadcaster;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.LibraryEntries;
import app.offline.MediaParcel;
import app.offline.OfflineUtil;

import app.params.AppParams;
import app.params.ManifestLoader;
import app.stream.DcfHeader;
import app.stream.StreamLoader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepareDownloadRunnable extends Runner {

    /**
     * Holds one completed library row (id, folder name, stored size) that may be overwritten; the
     * private constructor means only this class builds it, in confirmOverwriteOrPlay.
     */
    public static class CursorData {

        private CursorData() {
        }

        public int id;
        public String path;
        public long totalSize;
    }

    public final Context context;

    /**
     * Set only by the request constructor; createManifest reads launchParam, uri, stream URL, open
     * mode and contentId from it.
     */
    public AppParams request = null;

    /**
     * Parsed content description; createManifest fills it, and later steps read media URL parts,
     * title, revision, icon and image parts and the embedded JSON from it.
     */
    public ManifestLoader castle = null;

    public final SQLiteDatabase database;

    /**
     * Metadata of a type 2 source, built in resolveSource; stays null for type 1 and supplies the
     * fallback title and the row's extra metadata.
     */
    public ContentMetadataStore.ContentMetadata wsdcfPackage = null;

    /**
     * Media kind from resolveMediaType: 1 takes the manifest-transforming path, 2 the single-file
     * path, and 3 is rejected by checkMediaType, so the default 3 means not yet resolved.
     */
    public int sourceType = 3;

    public String tempDir = "";

    public JSONObject manifest = null;

    /**
     * Maps each file to fetch to its byte size; -1 marks a size not yet known until
     * fetchContentSizes replaces every entry with the Content-Length it got.
     */
    public HashMap<DownloadNetwork.DownloadItem, Long> downloadSizes = null;

    public String universalName = "";

    public String path = "";

    public String revision = "";

    public String location = "";

    /**
     * Root of the chosen storage; contentDir is normally this root plus "/offline/" plus path, and
     * the free-space check in execute reads this root.
     */
    public String storageRoot = "";

    public String contentDir = "";

    /**
     * -1 means unknown; fetchContentSizes sets the sum of all file sizes and loadExistingLibrary
     * reads it back from the row.
     */
    public long totalSize = -1;

    /**
     * Stored size of the completed entry the user chose to overwrite; execute adds it back to free
     * space because that entry's folder is deleted first.
     */
    public long existingSize = 0;

    /**
     * Set when any single file is larger than Integer.MAX_VALUE bytes; the 4 GB flag below uses a
     * wider bound.
     */
    public boolean exceeds2GbLimit = false;

    public boolean exceeds4GbLimit = false;

    public String title = "";

    /**
     * -1 means no library row belongs to this run yet, and reportMessage then only broadcasts and
     * writes nothing to the database.
     */
    public int libraryId = -1;

    /**
     * Id of the completed row being replaced; 0 means none, which deleteContentDirectory checks
     * before removing an entry.
     */
    public int overwriteId = 0;

    /**
     * True for the resume constructor, which makes execute skip straight to loadExistingLibrary
     * instead of the full preparation.
     */
    public boolean fromLibrary = false;

    /**
     * Starts a fresh preparation from a request; libraryId stays -1 until insertLibraryRecord
     * creates the row.
     */
    public PrepareDownloadRunnable(Context context, AppParams request) {

        this.request = request;
        downloadSizes = new HashMap<>();
        this.context = context;

        // The writable database is opened once here and shared by every query and update in this
        // class.
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Resumes an existing library row; downloadSizes is not created here, so only the steps on the
     * fromLibrary branch of execute may run with this constructor.
     */
    public PrepareDownloadRunnable(Context context, int libraryId) {

        this.libraryId = libraryId;
        this.context = context;

        database = DatabaseHelper.getInstance(context).getWritableDatabase();

        fromLibrary = true;
    }

    /**
     * Applies the size limits only when the destination is location "1" and getStorageStatus
     * returns 2; every other case passes. The 4 GB check comes first, so a file over both bounds
     * gets a hard error (status 4, cause 13) rather than the pending state. The pending case
     * passes libraryId, so the broadcast carries the row id, and reportMessage stores the size
     * with cause 12 but leaves the row in preservedIds.
     */
    public final boolean checkFileSizeLimit() {

        if (location.equals("1")) {
            if (OfflineUtil.getStorageStatus(context) == 2) {
                if (exceeds4GbLimit) {
                    // オーバー ＞ 4GB制限
                    reportMessage("message_error_4gb_limit");
                    return false;
                }
                if (exceeds2GbLimit) {
                    // オーバー ＞ 2GB総量制限
                    reportMessage("message_pending_2gb_limit", libraryId);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rejects an empty media URL, then resolves sourceType and rejects type 3, and type 2 when the
     * offline_support_wsdcf resource flag is false. The && binds tighter than ||, so type 3 is
     * always rejected whatever the flag says.
     */
    public final boolean checkMediaType() {

        final String mediaUrl = castle.mediaUrlParts[0];

        if (TextUtils.isEmpty(mediaUrl)) {
            final String m = context.getResources().getString(R.string.offline_error_get_media_url);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        // The resolved type picks the branch in resolveSource, confirmOverwriteOrPlay,
        // insertLibraryRecord and execute, so it must be set before any of them run.
        sourceType = OfflineUtil.resolveMediaType(context, mediaUrl, castle.mediaType);

        if (3 == sourceType
                || 2 == sourceType && !context.getResources().getBoolean(R.bool.offline_support_wsdcf)) {
            final String m = context.getResources().getString(R.string.offline_error_media_type_is_not_supported);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Fails if any row with the same universal name and status 3 or 4 has an entry in
     * DownloadState.moving. The local libraryId shadows the field, so the field stays -1 and
     * reportMessage only broadcasts.
     */
    public final boolean checkNotMoving() {

        final String qry = "select _id from library where status in(3, 4) and universal_name=?;";
        final String[] args = {universalName};
        final Cursor cursor = database.rawQuery(qry, args);

        while (cursor.moveToNext()) {
            final int libraryId = cursor.getInt(0);
            if (null != DownloadState.moving.get(libraryId)) {
                // コンテントの移動中は、ダウンロードできない。
                reportMessage("message_now_moving");
                cursor.close();
                return false;
            }
        }
        cursor.close();

        return true;
    }

    /**
     * Looks for earlier completed rows (status 3) in the same location. An exact match on name and
     * revision stops the run and offers playback. Otherwise, if rows with the same name but any
     * revision exist, it asks the user to overwrite or play and blocks until answered. On return
     * true, path, contentDir, existingSize and overwriteId describe either the new entry or the
     * one chosen for overwrite.
     */
    public final boolean confirmOverwriteOrPlay() {

        int sourceTypePart = sourceType;

        // Only type 1 content has a revision; type 2 keeps the empty default, so its exact-match
        // query compares against "".
        if (1 == sourceTypePart) {
            if (null == (revision = castle.revision)) {
                revision = "";
            }
        }

        if (!TextUtils.isEmpty(castle.title)) {
            title = castle.title;
        }

        // Type 2 falls back to the package description only when castle gave no title.
        if (2 == sourceType) {
            if (TextUtils.isEmpty(title)) {
                if (null != wsdcfPackage) {
                    title = wsdcfPackage.describe();
                }
            }
        }

        // このユニバーサル名、revision の組み合わせで
        // ステータスダウンロード完了をチェック
        final String qry = "select _id from library where status=3 and universal_name=? and revision=? and location=?;";
        final String[] args = {universalName, revision, location};
        final Cursor cursor = database.rawQuery(qry, args);

        if (cursor.moveToFirst()) {
            // The local libraryId shadows the field, so the id goes out in the broadcast while the
            // field stays -1 and no row is touched.
            final int libraryId = cursor.getInt(0);

            reportMessage("message_confirm_play", libraryId);

            cursor.close();
            return false;
        }
        cursor.close();

        // このユニバーサル名、保存先の組み合わせで
        // ステータスダウンロード完了をチェック

        final String qry2 = "select _id, path, total_size from library where status=3 and universal_name=? and location=?;";
        final String[] args2 = {universalName, location};
        final Cursor cursor2 = database.rawQuery(qry2, args2);
        ArrayList<CursorData> cursorDataList = new ArrayList<>();

        while (cursor2.moveToNext()) {
            CursorData cursorData = new CursorData();

            cursorData.id = cursor2.getInt(0);
            cursorData.path = cursor2.getString(1);

            // An empty stored path is replaced by a random folder name in memory only; the row
            // itself is not updated here.
            if (TextUtils.isEmpty(cursorData.path)) {
                cursorData.path = UUID.randomUUID().toString();
            }

            cursorData.totalSize = cursor2.getLong(2);
            cursorDataList.add(cursorData);
        }
        cursor2.close();

        int listSize = cursorDataList.size();
        if (0 < listSize) {

            int[] libraryData = new int[listSize];
            CursorData cursorData;

            for (int i = 0; i < listSize; i++) {
                cursorData = cursorDataList.get(i);
                libraryData[i] = cursorData.id;
            }

            final String confirmTitle = title;
            // The broadcast is sent while holding the DownloadBroadcaster.instance lock, keeping
            // it apart from other broadcasts that synchronize on that object.
            synchronized (DownloadBroadcaster.instance) {
                final Intent intent = new Intent("offline_broadcast_message");
                intent.putExtra("message_broadcast", "message_confirm_overwrite_or_play");
                intent.putExtra("param_broadcast_ids", libraryData);
                intent.putExtra("param_broadcast_title", confirmTitle);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // ユーザーの選択を待つ
            DownloadState.selectionState = 1;

            // Polls every 100 ms until another component changes selectionState from 1; this
            // blocks the thread that runs this Runner.
            while (1 == DownloadState.selectionState) {
                OfflineUtil.sleep(100L);
            }

            // Only the value 2 continues with an overwrite; any other answer clears the preserved
            // id through reportMessage(null) and stops.
            if (2 != DownloadState.selectionState) {
                reportMessage(null);
                return false;
            }

            // If selectedId matches none of the listed ids, the fields keep the values from
            // resolveSource, so the download goes to a new folder with no overwrite.
            for (CursorData cursorData2 : cursorDataList) {
                if (cursorData2.id == DownloadState.selectedId) {
                    overwriteId = cursorData2.id;
                    path = cursorData2.path;
                    contentDir = storageRoot + "/offline/" + path;
                    existingSize = cursorData2.totalSize;
                    break;
                }
            }

            OfflineUtil.cancelNotification(context, DownloadState.selectedId);

            // Resets the shared selection state so the next prompt starts from a clean value.
            DownloadState.selectionState = 0;
            DownloadState.selectedId = -1;
        }
        return true;
    }

    /**
     * Produces castle either from a small JSON built out of the request or by parsing
     * request.contentId, then fails unless castle.isValid().
     */
    public final boolean createManifest() {

        final String launchParam = request.launchParam;
        // Maps launchParam to a code: "plain" gives 2, "fancy" gives 3, anything else (null
        // included) gives 1.
        final int openModeCode = "plain".equals(launchParam) ? 2 : "fancy".equals(launchParam) ? 3 : 1;

        final Resources resources = context.getResources();

        // The built JSON is used for mode 2, or for open mode 6 when the
        // offline_allow_wsdcf_download_scheme flag is set; every other case parses contentId.
        if (2 == openModeCode

                || resources.getBoolean(R.bool.offline_allow_wsdcf_download_scheme) && 6 == request.getOpenModeCode()) {

            String mediaUrl = null;
            final URI uri = request.uri;

            if (!TextUtils.isEmpty(uri != null ? uri.toString() : null)) {
                if (null != request.uri) {
                    mediaUrl = request.uri.toString();
                }
            }

            String licenseUrl = null;

            if (!TextUtils.isEmpty(request.getStreamUrl())) {
                licenseUrl = request.getStreamUrl();
            }

            String mediaType = null;
            if (6 == request.getOpenModeCode()) {
                mediaType = "application/x.ixnerex.wsdcf";
            }

            castle = new ManifestLoader();
            try {
                final JSONObject jsonObject = new JSONObject();
                // putOpt leaves out a key whose value is null, so for example a request without a
                // stream URL yields no license_url entry.
                jsonObject.putOpt("media_url", mediaUrl);
                jsonObject.putOpt("license_url", licenseUrl);
                jsonObject.putOpt("media_type", mediaType);

                final JSONArray jsonObjectArray = new JSONArray();
                jsonObjectArray.put(jsonObject);

                final JSONObject jsonObject2 = new JSONObject();
                jsonObject2.putOpt("media_sources", jsonObjectArray);

                // The result has the shape {"media_sources":[{...}]}; any exception is only
                // printed, and the isValid check below turns a bad result into an error.
                castle.parse(jsonObject2.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            castle = new ManifestLoader();
            castle.parse(request.contentId);
        }

        if (!castle.isValid()) {
            final String m = context.getResources().getString(R.string.offline_error_api_error);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Writes a parcel to tempDir that lists embedded.json and general.json, so writeCastleFiles
     * must have run first, as execute orders it.
     */
    public final boolean createPmParcel() {

        final MediaParcel mediaParcel = new MediaParcel();
        final JSONArray jsonArray = new JSONArray();

        jsonArray.put("embedded.json");
        jsonArray.put("general.json");

        if (!mediaParcel.initialize(false, jsonArray) || !mediaParcel.save(tempDir)) {
            final String m = context.getResources().getString(R.string.offline_error_create_pmparcel);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * Needs universalName from resolveSource. Creates the shared temp root, then deletes and
     * recreates the per-name subfolder, so files from an earlier attempt for the same name are
     * dropped. On success tempDir points at the subfolder.
     */
    public final boolean createTempDirectory() {

        final Resources resources = context.getResources();

        // loadExistingLibrary rebuilds this same path plus the universal name, so the folder name
        // must stay the same in both places.
        tempDir = context.getCacheDir().getPath() + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D";
        if (!OfflineUtil.makeDirectories(tempDir)) {
            final String m = resources.getString(R.string.offline_error_create_temp_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        tempDir += "/" + universalName;
        if (!OfflineUtil.deleteFile(tempDir)) {
            final String m = resources.getString(R.string.offline_error_delete_temp_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        if (!OfflineUtil.makeDirectories(tempDir)) {
            final String m = resources.getString(R.string.offline_error_create_temp_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * Downloads the icon given by castle, or, when castle has none, the icon from the stored
     * metadata of libraryId, which insertLibraryRecord has set by then. Part [0] is the URL and
     * part [1] the file name under tempDir/images/. Download results are ignored, so a missing
     * icon does not stop the run.
     */
    public final void downloadDefaultImages() {

        final String[] iconUriParts = castle.iconUriParts;
        String[] downloadUriParts = iconUriParts;

        if (downloadUriParts == null) {
            ContentMetadataStore.ContentMetadata metadata = ContentMetadataStore.loadMetadata(context, libraryId);
            if (null != metadata) {
                downloadUriParts = metadata.getIconUriParts();
            }
        }

        if (downloadUriParts != null) {
            // ダウンロードイメージ格納先
            final String downloadPart = "/images/";

            final String storageFolder = tempDir + downloadPart;
            OfflineUtil.makeDirectories(storageFolder);

            final String defaultImageFolder = storageFolder + downloadUriParts[1];

            final String defaultImageUri = downloadUriParts[0];

            DownloadNetwork.downloadFile(context, defaultImageUri, defaultImageFolder);
        }
    }

    /**
     * Same as downloadDefaultImages but for castle.imageUriParts, with no metadata fallback; does
     * nothing when castle has no image parts.
     */
    public final void downloadImages() {

        if (null != castle.imageUriParts) {

            // ダウンロードイメージ格納先
            final String downloadPart = "/images/";

            final String storageFolder = tempDir + downloadPart;
            OfflineUtil.makeDirectories(storageFolder);

            final String defaultImageFolder = storageFolder + castle.imageUriParts[1];

            final String defaultImageUri = castle.imageUriParts[0];

            DownloadNetwork.downloadFile(context, defaultImageUri, defaultImageFolder);
        }
    }

    /**
     * Replaces every placeholder size with the Content-Length from a HEAD request and sums them
     * into totalSize. If any request throws, or any response lacks Content-Length, the result map
     * is smaller than downloadSizes, totalSize stays -1 and the step fails. The downloadSizes map
     * is only replaced when every size is known.
     */
    public final boolean fetchContentSizes() {

        totalSize = -1;

        final HashMap<DownloadNetwork.DownloadItem, Long> downloadMap = downloadSizes;

        HashMap<DownloadNetwork.DownloadItem, Long> resultMap = new HashMap<>();
        long resultSize;

        for (Map.Entry<DownloadNetwork.DownloadItem, Long> entry : downloadMap.entrySet()) {
            DownloadNetwork.DownloadItem downloadPart = entry.getKey();
            String downloadUrl = downloadPart.srcUrl;
            long downloadSize;

            try {
                final URL httpUrl = new URL(downloadUrl);
                final HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
                urlConnection.setRequestMethod("HEAD");

                final String userAgent = OfflineUtil.getDownloadUserAgent(context);
                urlConnection.setRequestProperty("User-Agent", userAgent);

                urlConnection.connect();

                // Walks the response headers by index; getHeaderField returns null past the last
                // one, which ends the loop when no Content-Length is found.
                for (int num = 0; true; ++num) {
                    String fieldValue = urlConnection.getHeaderField(num);
                    if (fieldValue == null) {
                        break;
                    }
                    if ("Content-Length".equalsIgnoreCase(urlConnection.getHeaderFieldKey(num))) {
                        downloadSize = Long.parseLong(fieldValue.toLowerCase());
                        resultMap.put(downloadPart, downloadSize);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // One failure clears all sizes gathered so far and stops asking, so the size
                // comparison below fails.
                resultMap.clear();
                break;
            }
        }

        if (downloadMap.size() == resultMap.size()) {
            downloadMap.clear();
            downloadMap.putAll(resultMap);

            resultSize = 0;
            for (Map.Entry<DownloadNetwork.DownloadItem, Long> entry : resultMap.entrySet()) {
                long sizeValue = entry.getValue();

                // Limits apply per file, not to the sum: a 3,000,000,000 byte file is above
                // Integer.MAX_VALUE (2,147,483,647) and sets the 2 GB flag, but not above
                // 4,294,967,295, so the 4 GB flag stays false.
                if (Integer.MAX_VALUE < sizeValue) {
                    exceeds2GbLimit = true;
                }
                if (Integer.MAX_VALUE * 2L + 1 < sizeValue) {
                    exceeds4GbLimit = true;
                }
                resultSize += sizeValue;
            }
            totalSize = resultSize;
        }

        if (-1 == totalSize) {
            final String m = context.getResources().getString(R.string.offline_error_get_download_size);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * Sends the media URL to the manifest-transforming API and keeps the returned JSON in
     * manifest. The reply must have meta, request, relocations and content. Its request.src must
     * equal the URL as sent, after the encoding step below, or the step fails.
     */
    public final boolean fetchManifest() {

        String mediaUrl = castle.mediaUrlParts[0];

        if (TextUtils.isEmpty(mediaUrl)) {
            final String m = context.getResources().getString(R.string.offline_error_get_media_url);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        // 空白または非ASCII文字を含むURLは、
        // '&' '=' ':' '/' '?' を除いてエンコードします。
        if (TextUtils.isEmpty(mediaUrl) || -1 != mediaUrl.indexOf(' ')) {
            // A URL with a space is encoded whole, then &, =, :, / and ? are restored so the query
            // and path structure survive.
            mediaUrl = OfflineUtil.encodeForUrl(mediaUrl)//
                    .replace("%26", "&").replace("%3D", "=").replace("%3A", ":")//
                    .replace("%2F", "/").replace("%3F", "?");
        } else {
            final String str = mediaUrl;

            boolean encodeRequired = false;

            try {
                if (!TextUtils.isEmpty(str)) {
                    // A byte count differing from the char count means non-ASCII text; for example
                    // "café" is 4 chars but 5 UTF-8 bytes, so it gets the same encoding as a URL
                    // with a space.
                    encodeRequired = str.length() != str.getBytes(StandardCharsets.UTF_8).length;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (encodeRequired) {
                mediaUrl = OfflineUtil.encodeForUrl(mediaUrl)//
                        .replace("%26", "&").replace("%3D", "=").replace("%3A", ":")//
                        .replace("%2F", "/").replace("%3F", "?");
            }
        }

        // The already prepared URL is encoded again as a whole, so it travels as one value of the
        // s parameter.
        final String queryUrl = context.getResources().getString(R.string.offline_manifest_transforming_api) + "?s=" + OfflineUtil.encodeForUrl(mediaUrl);

        JSONObject jSONObject;

        JSONObject resultObject = null;

        try {
            final URL httpUrl = new URL(queryUrl);
            final HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setRequestMethod("GET");

            final String userAgent = OfflineUtil.getDownloadUserAgent(context);
            urlConnection.setRequestProperty("User-Agent", userAgent);

            urlConnection.connect();

            final InputStream inputStream = urlConnection.getInputStream();
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192/*bufferSize*/];

            int bytesRead = 0;
            while (true) {
                bytesRead = inputStream.read(buffer, 0, 8192);
                if (-1 == bytesRead) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }

            // The whole response is read into memory and decoded as UTF-8 before JSON parsing; any
            // network or parse exception leaves resultObject null.
            final String rstr = outputStream.toString("UTF-8");
            outputStream.close();
            inputStream.close();
            resultObject = new JSONObject(rstr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        manifest = resultObject;

        if (manifest == null) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }
        if (!manifest.has("meta") || !manifest.has("request") || !manifest.has("relocations") || !manifest.has("content")) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        // optJSONObject returns null when request is present but not an object, which the null
        // check catches.
        jSONObject = this.manifest.optJSONObject("request");

        if (jSONObject == null) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        } else if (!mediaUrl.equals(jSONObject.optString("src"))) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Inserts a new library row and takes its id from last_insert_rowid(). For type 2 it also
     * stores the package metadata, and deletes the row again if that fails. On success the id is
     * added to preservedIds and the download page is told to refresh.
     */
    public final boolean insertLibraryRecord() {

        String[] args;

        // overwrite_id links the new row to the completed row being replaced, or 0 when there is
        // none.
        args = new String[]{universalName, revision, path, location, title, String.valueOf(overwriteId), OfflineUtil.formatTimestamp(new Date())};

        final String qry = "insert into library(universal_name, revision, path, location, title, overwrite_id, create_date) values(?, ?, ?, ?, ?, ?, ?);";

        database.execSQL(qry, args);

        final String qry2 = "select last_insert_rowid();";
        final String[] args2 = {};
        final Cursor cursor = database.rawQuery(qry2, args2);

        if (cursor.moveToFirst()) {
            libraryId = cursor.getInt(0);
        }
        cursor.close();

        // libraryId is still -1 only if the rowid query gave no row; reportMessage then skips the
        // database update.
        if (-1 == libraryId) {
            final String m = context.getResources().getString(R.string.offline_error_save_database);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        if (2 == sourceType) {
            if (!ContentMetadataStore.insertMetadata(context, libraryId, wsdcfPackage)) {
                final String qry3 = "delete from library where _id=?;";
                final String[] args3 = {String.valueOf(libraryId)};
                database.execSQL(qry3, args3);

                final String m = context.getResources().getString(R.string.offline_error_save_database);
                DownloadState.errorMessages.add(m);

                reportMessage("message_system_error");
                return false;
            }
        }

        // The id stays in preservedIds until reportMessage removes it on finish or failure; the 2
        // GB pending case keeps it.
        DownloadState.preservedIds.add(libraryId);

        DownloadBroadcaster.instance.broadcast(context, true, "message_to_download_page");

        return true;
    }

    /**
     * Resume path: reads the row's name, folder, location, size and overwrite id, checks that the
     * staged temp folder still exists, and loads its parcel for the title. It then points
     * contentDir at the final folder, so delete and move can run as in a fresh preparation.
     */
    public final boolean loadExistingLibrary() {

        final String qry = "select universal_name, path, location, total_size, overwrite_id from library where _id=?";
        final String[] args = {String.valueOf(libraryId)};
        final Cursor cursor = database.rawQuery(qry, args);

        if (!cursor.moveToFirst()) {
            cursor.close();

            final String m = context.getResources().getString(R.string.offline_error_parameter_error);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        final String universalNamePart = cursor.getString(0);
        final String pathPart = cursor.getString(1);
        // Location is read as an int here because getOfflineDir takes the numeric storage type.
        final int locationPart = cursor.getInt(2);
        totalSize = cursor.getLong(3);
        overwriteId = cursor.getInt(4);

        cursor.close();

        tempDir = context.getCacheDir().getPath() + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D/" + universalNamePart;
        if (!new File(tempDir).exists()) {
            final String m = context.getResources().getString(R.string.offline_error_parameter_error);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        final MediaParcel mediaParcel = new MediaParcel();
        if (!mediaParcel.load(tempDir)) {
            final String m = context.getResources().getString(R.string.offline_error_parameter_error);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        // Title falls back to the stored metadata description and then to "", so it is never null
        // after this step.
        title = mediaParcel.getMetadataString("title");

        if (TextUtils.isEmpty(title)) {
            final ContentMetadataStore.ContentMetadata metadata = ContentMetadataStore.loadMetadata(context, libraryId);
            if (null != metadata) {
                title = metadata.describe();
            }
        }

        if (null == title) {
            title = "";
        }

        contentDir = OfflineContentHelper.getOfflineDir(context, locationPart) + "/" + pathPart;

        return true;
    }

    /**
     * Moves tempDir to contentDir by copying and then deleting the source. Equal paths, a missing
     * source, or a failed create, copy or delete all count as failure, because dirMoved is only
     * set by a successful delete.
     */
    public final boolean moveDownloadDirectory() {

        final String sourceDir = tempDir;
        final String targetDir = contentDir;

        boolean dirMoved = false;

        if (!sourceDir.equals(targetDir)) {
            File sourceFile = new File(sourceDir);
            if (sourceFile.isDirectory()) {
                if (OfflineUtil.makeDirectories(targetDir)) {
                    if (OfflineUtil.copyDirectory(sourceFile, targetDir)) {
                        dirMoved = OfflineUtil.deleteFile(sourceDir);
                    }
                }
            }
        }

        if (!dirMoved) {
            final String m = context.getResources().getString(R.string.offline_error_move_download_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Turns every relocations entry into a file to fetch: src becomes the URL and media/ plus dest
     * the relative target. An absent or empty array, a non-object entry, a missing key, or a dest
     * outside the media folder fails the whole step.
     */
    public final boolean parseRelocations() {

        final JSONArray jSONArray = manifest.optJSONArray("relocations");

        if (jSONArray == null) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        final int length = jSONArray.length();

        if (length == 0) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        for (int i = 0; i < length; i++) {
            JSONObject jSONObject = jSONArray.optJSONObject(i);

            if (jSONObject == null) {
                final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
                DownloadState.errorMessages.add(m);

                reportMessage("message_system_error");
                return false;
            }

            DownloadNetwork.DownloadItem downloadPart = new DownloadNetwork.DownloadItem();
            String dest;

            try {
                downloadPart.srcUrl = jSONObject.getString("src");
                dest = jSONObject.getString("dest");
            } catch (Exception e) {
                final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
                DownloadState.errorMessages.add(m);

                reportMessage("message_system_error");
                return false;
            }

            // Checked against tempDir/media before any file exists there, so a dest like
            // "../general.json" is rejected before it can point outside the media folder.
            if (!isInsideDirectory(new File(tempDir, "media"), dest)) {
                final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
                DownloadState.errorMessages.add(m);

                reportMessage("message_system_error");
                return false;
            }

            downloadPart.dstPath = "media/" + dest;

            // -1 is the unknown-size placeholder that fetchContentSizes replaces.
            downloadSizes.put(downloadPart, -1L);
        }

        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator stops
     * a sibling such as base "/x/media" against "/x/media2/a" from passing, and also rejects
     * relative paths that resolve to base itself. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, String relative) {
        try {
            final String basePath = base.getCanonicalPath();
            final String targetPath = new File(base, relative).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Type 2 fetches one file: the media URL itself, stored under media/ with the name from part
     * [1].
     */
    public final boolean prepareMediaDirectory() {

        DownloadNetwork.DownloadItem downloadPart = new DownloadNetwork.DownloadItem();

        downloadPart.srcUrl = castle.mediaUrlParts[0];
        downloadPart.dstPath = "media/" + castle.mediaUrlParts[1];
        downloadSizes.put(downloadPart, -1L);

        if (!OfflineUtil.makeDirectories(tempDir + "/media/")) {
            final String m = context.getResources().getString(R.string.offline_error_create_media_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Deletes the final content folder before the staged folder is moved in, so an overwritten
     * entry's old files do not mix with the new ones. A non-zero overwriteId also removes that
     * older library entry.
     */
    public final boolean deleteContentDirectory() {

        if (!OfflineUtil.deleteFile(contentDir)) {
            // Content ディレクトリの削除に失敗しました。
            final String m = context.getResources().getString(R.string.offline_error_delete_content_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        if (0 != overwriteId) {
            LibraryEntries.remove(context, overwriteId);
        }

        return true;
    }

    /**
     * Sets universalName and path from castle for type 1, or from the parsed stream's cache key
     * for type 2. It then picks the storage location and builds storageRoot and contentDir. Other
     * types leave the name and path as they were.
     */
    public final boolean resolveSource() {

        String _universalName = "";
        Uri uri = null;
        DcfHeader parsed = null;

        switch (sourceType) {
            case 1: {

                _universalName = castle.universalName;
                path = _universalName;
                universalName = _universalName;
            }
            break;
            case 2: {

                uri = Uri.parse(castle.mediaUrlParts[0]);

                boolean opened = false;
                try {
                    final StreamLoader parser = new StreamLoader();
                    // Opening the stream can throw; opened stays false then and the step fails
                    // with the package error.
                    parsed = parser.open(context, uri);
                    opened = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                wsdcfPackage = opened ? ContentMetadataStore.fromParsed(parsed) : null;
                if (null != wsdcfPackage) {
                    String cacheKey = wsdcfPackage.getCacheKey();

                    path = cacheKey;
                    universalName = cacheKey;
                } else {
                    final String m = context.getResources().getString(R.string.offline_error_get_wsdcf_package_urn);
                    DownloadState.errorMessages.add(m);

                    reportMessage("message_system_error");
                    return false;
                }
            }
            break;
        }

        // Location is kept as a string because the library queries and reportMessage bind it as a
        // text parameter.
        location = String.valueOf(OfflineUtil.getDestinationStorageType(context));

        // Removable storage ("1") falls back to "0" when none is present, so storageRoot always
        // comes from an existing volume type.
        if (location.equals("1") && !OfflineUtil.hasRemovableStorage(context)) {
            location = "0";
        }

        storageRoot = OfflineContentHelper.findStorageRoot(context, Integer.parseInt(location));
        contentDir = storageRoot + "/offline/" + path;

        return true;
    }

    /**
     * Writes every file to fetch with its URL, relative target and size into downloadinfo.json
     * under a work folder keyed by location and name. A failed mkdirs, JSON error or write error
     * all leave fileSaved false and fail the step.
     */
    public final boolean saveDownloadInfo() {

        // Location and name are joined with no separator: location "0" and name "abc" give the
        // folder "0abc".
        String folderPath = context.getCacheDir().getPath() + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/" + location + universalName;
        boolean fileSaved = false;

        HashMap<DownloadNetwork.DownloadItem, Long> downloadMap = downloadSizes;

        File infoDir = new File(folderPath);

        if (infoDir.exists() || infoDir.mkdirs()) {
            String filePath = folderPath + "/downloadinfo.json";

            JSONArray jSONArray = new JSONArray();

            try {
                for (Map.Entry<DownloadNetwork.DownloadItem, Long> entry : downloadMap.entrySet()) {
                    DownloadNetwork.DownloadItem downloadPart = entry.getKey();
                    JSONObject jSONObject = new JSONObject();

                    jSONObject.put("src_url", downloadPart.srcUrl);
                    jSONObject.put("dst_path", downloadPart.dstPath);
                    jSONObject.put("size", entry.getValue());

                    jSONArray.put(jSONObject);
                }

                // Pretty-printed with an indent of 2; the bytes use the platform default charset.
                String jSONString = jSONArray.toString(2);
                byte[] writeBytes = jSONString.getBytes();

                try (FileOutputStream writeStream = new FileOutputStream(filePath)) {
                    writeStream.write(writeBytes);

                    fileSaved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!fileSaved) {
            final String m = context.getResources().getString(R.string.offline_error_save_download_info);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * Writes general.json through castle and embedded.json from castle.embedded into tempDir;
     * createPmParcel later lists both names, so both must exist first.
     */
    public final boolean writeCastleFiles() {

        String castleFilePath = tempDir + "/general.json";

        if (!castle.writeGeneral(castleFilePath)) {
            final String m = context.getResources().getString(R.string.offline_error_create_general_castle);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        castleFilePath = tempDir + "/embedded.json";

        final JSONObject embedded = castle.embedded;
        if (null == embedded || !ManifestLoader.writeJson(embedded, castleFilePath)) {
            final String m = context.getResources().getString(R.string.offline_error_create_embedded_castle);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Type 1 only: writes manifest content.body as the main media file tempDir/media/ plus
     * mediaUrlParts[1]. A missing content object, empty body, empty file name or write error fails
     * the step.
     */
    public final boolean writeManifestBody() {

        JSONObject jSONObject = manifest.optJSONObject("content");

        if (jSONObject == null) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        String body = jSONObject.optString("body");

        if (TextUtils.isEmpty(body)) {
            final String m = context.getResources().getString(R.string.offline_error_manifest_transforming_api);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        String outputPath = tempDir + "/media/";

        if (!OfflineUtil.makeDirectories(outputPath)) {
            final String m = context.getResources().getString(R.string.offline_error_create_media_directory);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        String mediaPart = castle.mediaUrlParts[1];

        if (TextUtils.isEmpty(mediaPart)) {
            final String m = context.getResources().getString(R.string.offline_error_get_media_url);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        outputPath += mediaPart;

        try (FileOutputStream write = new FileOutputStream(outputPath)) {
            write.write(body.getBytes());
        } catch (Exception e) {
            final String m = context.getResources().getString(R.string.offline_error_save_manifest);
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
            return false;
        }

        return true;
    }

    /**
     * Broadcasts the message, with an id when exactly one int is passed, then updates the row when
     * libraryId is set. A null message broadcasts and writes nothing. Every call except the 2 GB
     * pending one drops the id from preservedIds, and a successful preparation also starts the
     * next queued download.
     */
    public final void reportMessage(String broadcastMessage, int... libraryData) {

        if (null != broadcastMessage) {
            if (1 == libraryData.length) {
                DownloadBroadcaster.instance.broadcast(context, true, broadcastMessage, libraryData[0]);
            } else {
                DownloadBroadcaster.instance.broadcast(context, true, broadcastMessage);
            }
        }

        if (-1 != libraryId) {
            if (null != broadcastMessage) {
                String[] args;
                String qry;

                // Default arguments give error rows a fresh random path value alongside the id;
                // the done and pending cases replace them with the total size.
                args = new String[]{UUID.randomUUID().toString(), String.valueOf(libraryId)};

                // Each message maps to one update: done sets status 1 and the size; pending only
                // sets size and cause 12; 4 GB, disk-space and system errors set status 4 with
                // causes 13, 11 and 10; anything else sets status 4 with cause 999.
                switch (broadcastMessage) {
                    case "message_prepare_download_done": {
                        args = new String[]{String.valueOf(totalSize), String.valueOf(libraryId)};
                        qry = "update library set status=1, total_size=? where _id=?;";
                        break;
                    }
                    case "message_pending_2gb_limit": {
                        args = new String[]{String.valueOf(totalSize), String.valueOf(libraryId)};
                        qry = "update library set total_size=?, cause=12 where _id=?;";
                        break;
                    }
                    case "message_error_4gb_limit": {
                        qry = "update library set path=?, status=4, cause=13, downloaded_date=create_date where _id=?;";
                        break;
                    }
                    case "message_error_out_of_disk_space": {
                        qry = "update library set path=?, status=4, cause=11, downloaded_date=create_date where _id=?;";
                        break;
                    }
                    case "message_system_error": {
                        qry = "update library set path=?, status=4, cause=10, downloaded_date=create_date where _id=?;";
                        break;
                    }
                    default: {
                        qry = "update library set path=?, status=4, cause=999, downloaded_date=create_date where _id=?;";
                        break;
                    }
                }

                database.execSQL(qry, args);
            }
            if (null == broadcastMessage || !broadcastMessage.equals("message_pending_2gb_limit")) {
                // Passing a boxed Integer selects remove(Object), so the id is removed as a value
                // and not taken as an index.
                DownloadState.preservedIds.remove(Integer.valueOf(libraryId));

                if (null != broadcastMessage) {
                    if (broadcastMessage.equals("message_prepare_download_done")) {
                        DownloadService.enqueueNext(context.getApplicationContext());
                    }
                }
            }
        }
    }

    /**
     * Runs the whole preparation. A fresh request first checks the network, then builds the
     * manifest, checks the type and resolves the source. It then checks for moves, active
     * downloads and earlier copies before inserting the row and staging and measuring files. A
     * resumed row only reloads its state. Both paths then clear the content folder, move the
     * staged folder in and report success. Any exception is reported as a system error.
     */
    @Override
    public final void execute() {

        String[] args;
        String qry;
        boolean rslt;

        try {
            if (!fromLibrary) {
                int networkType = OfflineUtil.getNetworkType(context);
                rslt = true;

                // Network type 1 stops the run; without mobile permission only network type 3 may
                // continue.
                if (1 == networkType) {
                    // ネットワークに接続されていません。
                    reportMessage("message_error_no_network");
                    rslt = false;
                } else if (!DownloadNetwork.isMobileNetworkAllowed(context) && 3 != networkType) {
                    // WI-FI ネットワークに接続されていません。
                    reportMessage("message_error_no_wifi");
                    rslt = false;
                }

                if (!rslt) {
                    return;
                }

                rslt = createManifest();
                if (!rslt) {
                    return;
                }

                rslt = checkMediaType();
                if (!rslt) {
                    return;
                }

                rslt = resolveSource();
                if (!rslt) {
                    return;
                }

                rslt = checkNotMoving();
                if (!rslt) {
                    return;
                }

                args = new String[]{universalName, location};

                // Any row of this name and location with status 2 or lower blocks a second
                // download.
                qry = "select _id from library where status<=2 and universal_name=? and location=?;";

                Cursor cursor = database.rawQuery(qry, args);

                if (cursor.moveToFirst()) {
                    // このコンテンツは、すでにダウンロード中です。
                    reportMessage("message_now_downloading");
                    cursor.close();
                    rslt = false;
                } else {
                    cursor.close();
                }

                if (!rslt) {
                    return;
                }

                rslt = confirmOverwriteOrPlay();
                if (!rslt) {
                    return;
                }

                // The row is inserted before any files are staged, so every later failure is
                // recorded on it through reportMessage.
                rslt = insertLibraryRecord();
                if (!rslt) {
                    return;
                }

                rslt = createTempDirectory();
                if (!rslt) {
                    return;
                }

                rslt = writeCastleFiles();
                if (!rslt) {
                    return;
                }

                downloadDefaultImages();
                downloadImages();

                rslt = createPmParcel();
                if (!rslt) {
                    return;
                }

                // Type 1 fetches and writes the transformed manifest and takes its file list from
                // it; type 2 has one media file.
                int i = sourceType;

                if (1 == i) {
                    rslt = fetchManifest();
                    if (!rslt) {
                        return;
                    }

                    rslt = parseRelocations();
                    if (!rslt) {
                        return;
                    }

                    rslt = writeManifestBody();
                    if (!rslt) {
                        return;
                    }
                } else if (2 == i) {
                    rslt = prepareMediaDirectory();
                    if (!rslt) {
                        return;
                    }
                }

                rslt = fetchContentSizes();
                if (!rslt) {
                    return;
                }

                rslt = saveDownloadInfo();
                if (!rslt) {
                    return;
                }

                // Space is counted as usable bytes plus the overwritten entry's size minus bytes
                // other downloads still need; for example 10 GB usable, 1 GB existing and 4 GB
                // pending leave 7 GB, so 8 GB of content fails.
                long requiredSpace = OfflineContentHelper.getRemainingDownloadBytes(context, location);
                if (new File(storageRoot).getUsableSpace() + existingSize - requiredSpace < totalSize) {
                    reportMessage("message_error_out_of_disk_space");
                    rslt = false;
                }

                if (!rslt) {
                    return;
                }

                // The size limit is checked after the disk check, so lack of space is reported
                // first.
                rslt = checkFileSizeLimit();
                if (!rslt) {
                    return;
                }
            } else {

                rslt = loadExistingLibrary();
                if (!rslt) {
                    return;
                }
            }

            // Reached by both branches; the resume branch relies on loadExistingLibrary for
            // contentDir, tempDir and overwriteId.
            rslt = deleteContentDirectory();
            if (!rslt) {
                return;
            }

            rslt = moveDownloadDirectory();
            if (!rslt) {
                return;
            }

            reportMessage("message_prepare_download_done");
        } catch (Exception e) {
            e.printStackTrace();

            // Appending "" turns a null message into the text "null", so the error list always
            // gets an entry.
            final String m = e.getLocalizedMessage() + "";
            DownloadState.errorMessages.add(m);

            reportMessage("message_system_error");
        }
    }
}
