/*
 * Rebuilds the offline library table at startup from the database and the content folders on disk.
 * execute first runs cleanStaleLibraryRows. That call moves rows in status 1, 2 or 3 to status 9
 * cause 1 and deletes status-0 rows that DownloadState.preservedIds does not keep. Then, for
 * location 0 and also location 1 when removable storage exists, it optionally builds compat marker
 * folders with createCompatMarkers and walks each content root with scanMediaFolders, which
 * inserts or updates one library row per folder. Rows still at status 9 cause 1 afterwards have
 * their notifications cancelled and are deleted, and the outcome is broadcast.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import app.offline.DatabaseHelper;
import app.offline.DownloadBroadcaster;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.MediaParcel;
import app.offline.OfflineUtil;

import app.params.ManifestLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DB初期化処理クラス
 *
 */
public class InitializeRunnable extends Runner {

    /**
     * アプリケーションコンテキスト
     */
    public final Context appContext;

    /**
     * DB
     */
    public final SQLiteDatabase db;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public InitializeRunnable(Context context) {
        appContext = context;
        // The writable database is opened once through the shared DatabaseHelper, and every method
        // below works on this same db field.
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * DB初期化
     */
    @Override
    public final void execute() {
        Context context = appContext;
        // result stays true unless some step in the try block throws; one failure abandons the
        // remaining locations and the final delete.
        boolean result = true;
        try {
            // This must run before the scan: rows it moves to status 9 cause 1 survive only if
            // scanMediaFolders finds their folder and rewrites them, otherwise the delete at the
            // end removes them.
            cleanStaleLibraryRows();
            // maxLocation is 1 with removable storage and 0 without, so the loop visits location 0
            // and, if present, location 1; the index serves both as the storage selector for
            // OfflineContentHelper and as the location column value.
            int maxLocation = OfflineUtil.hasRemovableStorage(context) ? 1 : 0;
            for (int i = 0; maxLocation >= i; i++) {
                String contentRoot = OfflineContentHelper.getOfflineDir(context, i);
                // Marker folders are built only when the offline_support_wsdcf resource flag is
                // set, and before the scan, so folders created here are picked up by
                // scanMediaFolders on the same pass.
                if (context.getResources().getBoolean(R.bool.offline_support_wsdcf)) {
                    createCompatMarkers(contentRoot, OfflineContentHelper.getVideoDir(context, i));
                }
                OfflineUtil.deleteFile(contentRoot + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");
                scanMediaFolders(i, contentRoot);
            }
            // Rows still at status 9 cause 1 here were marked by cleanStaleLibraryRows and not
            // rewritten by the scan; their ids are read for cancelNotification before the delete
            // removes them.
            Cursor rs = db.rawQuery("select _id from library where status=9 and cause=1;", new String[0]);
            while (rs.moveToNext()) {
                OfflineUtil.cancelNotification(context, rs.getInt(0));
            }
            rs.close();
            String query = "delete from library where status=9 and cause=1;";
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
            // Prefixing an empty string turns a null localized message into the text "null"
            // instead of adding a null entry.
            DownloadState.errorMessages.add("" + e.getLocalizedMessage());
            result = false;
        }
        // On failure DownloadState.ready is left untouched; on success it is set before the
        // broadcast, so receivers and InitializeService.handleIntent see it as true.
        if(!result){
            DownloadBroadcaster.instance.broadcast(appContext, true, "message_service_initialize_error", new int[0]);
        } else {
            DownloadState.ready = true;
            DownloadBroadcaster.instance.broadcast(appContext, true, "message_service_initialized", new int[0]);
        }
    }

    /**
     * Marks every row in status 1, 2 or 3 as status 9 cause 1, then deletes status-0 rows whose
     * ids are not in DownloadState.preservedIds. When that set is empty, it is first filled with
     * the ids of status-0 cause-12 rows, so those rows survive; a non-empty set is reused as is
     * and not reloaded.
     */
    public final void cleanStaleLibraryRows() {
        String query = "update library set status=9, cause=1 where status in(1,2,3);";
        db.execSQL(query);
        if (DownloadState.preservedIds.size() == 0) {
            Cursor rs = db.rawQuery("select _id from library where status=0 and cause=12", new String[0]);
            while (rs.moveToNext()) {
                DownloadState.preservedIds.add(rs.getInt(0));
            }
            rs.close();
        }
        // The exclusion is built as text: ids 4 then 7 give " and _id not in(4" and then " and _id
        // not in(4,7" before the closing parenthesis; with no ids the clause stays empty and every
        // status-0 row is deleted.
        String whereIdClause = "";
        Iterator<Integer> it = DownloadState.preservedIds.iterator();
        while (it.hasNext()) {
            int id = it.next().intValue();
            if (TextUtils.isEmpty(whereIdClause)) {
                whereIdClause = whereIdClause + " and _id not in(" + id;
            } else {
                whereIdClause = whereIdClause + "," + id;
            }
        }
        if (!TextUtils.isEmpty(whereIdClause)) {
            whereIdClause = whereIdClause + ")";
        }
        db.execSQL("delete from library where status=0" + whereIdClause + ";");
        // The fixed-name temp entry in the cache directory is deleted only when no status-0 row is
        // left and no ids are preserved.
        Cursor rs2 = db.rawQuery("select _id from library where status=0;", new String[0]);
        if (rs2.getCount() == 0 && DownloadState.preservedIds.size() == 0) {
            OfflineUtil.deleteFile(appContext.getCacheDir().getPath() + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");
        }
        rs2.close();
    }

    /**
     * Walks each subfolder of contentRoot, loads its MediaParcel and resolves the media type.
     * checkResult 1 takes the name from the identity block of the metadata entry; checkResult 2,
     * only with offline_support_wsdcf set, takes it from the catalog metadata file. Any other case
     * skips the folder. The row is then looked up by universal name, folder name and location, and
     * is inserted, updated or left alone. Folders whose parcel fails to load get no row.
     */
    public final void scanMediaFolders(int location, String contentRoot) {
        File contentRootFolder = new File(contentRoot);
        if (contentRootFolder.isDirectory()) {
            for (File entry : contentRootFolder.listFiles()) {
                // Only subdirectories are candidates; plain files at the content root are ignored.
                if (entry.isDirectory()) {
                    UpdateDBParams params = new UpdateDBParams();
                    params.location = location;
                    params.basePath = contentRoot;
                    params.folderName = entry.getName();
                    params.contentInfo = new MediaParcel();
                    if (params.contentInfo.load(contentRoot + "/" + params.folderName)) {
                        // The parcel's media URL is appended to the folder path before
                        // canonicalising, and this mediaPath is what type resolution, the catalog
                        // read and the later existence check use.
                        params.mediaPath = OfflineUtil.getCanonicalPath2(contentRoot + "/" + params.folderName + "/" + params.contentInfo.getMediaUrl());
                        params.checkResult = OfflineUtil.resolveMediaType(appContext, params.mediaPath, params.contentInfo.getMediaType());
                        if (1 == params.checkResult) {
                            MediaParcel mediaParcel = params.contentInfo;
                            boolean identityMetadataValid = false;
                            boolean metadataLoaded = mediaParcel.loadMetadataEntry();
                            if (metadataLoaded
                                    && mediaParcel.metadataEntry.optJSONObject("identity") != null) {
                                identityMetadataValid = true;
                            }
                            if (identityMetadataValid) {
                                // The name joins vendor_id and stock_id with an underscore, for
                                // example "v1" and "s9" give "v1_s9"; it is set only when the
                                // metadata entry loads and holds an identity object.
                                params.universalName = params.contentInfo.getIdentityValue("vendor_id") + "_" + params.contentInfo.getIdentityValue("stock_id");
                                params.revision = params.contentInfo.getIdentityValue("revision");
                            }
                        } else if (2 == params.checkResult
                                && appContext.getResources().getBoolean(R.bool.offline_support_wsdcf)) {
                            // For type 2 the universal name is the catalog entry's cache key, when
                            // the metadata file at mediaPath can be read.
                            params.catalogEntry = ContentMetadataStore.readMetadataFile(params.mediaPath);
                            if (params.catalogEntry != null) {
                                params.universalName = params.catalogEntry.getCacheKey();
                            }
                        } else {
                            continue;
                        }
                        // With no name from either branch the folder name becomes the key, and a
                        // null revision becomes empty, so neither value is bound as null below.
                        if (TextUtils.isEmpty(params.universalName)) {
                            params.universalName = params.folderName;
                        }
                        if (params.revision == null) {
                            params.revision = "";
                        }
                        // The default pair means no matching row: libraryId -1 later selects the
                        // insert path.
                        Pair<Integer, Long> result = Pair.create(Integer.valueOf(-1), Long.valueOf(-1L));
                        Cursor rs = db.rawQuery("select _id, status, total_size from library where universal_name=? and path=? and location=?;", new String[]{params.universalName, params.folderName, String.valueOf(location)});
                        if (rs.moveToFirst()) {
                            // status=0 の行は Long.MIN_VALUE とし、更新対象から外す
                            result = Pair.create(Integer.valueOf(rs.getInt(0)), Long.valueOf(rs.getInt(1) != 0 ? rs.getLong(2) : Long.MIN_VALUE));
                        }
                        rs.close();
                        params.libraryId = result.first;
                        params.libraryTotalSize = result.second;
                        // A matched status-0 row carries Long.MIN_VALUE, and neither it nor its
                        // folder is touched. Otherwise a row is written, except for a type-2
                        // folder with no row and no catalog entry; that folder gets no row and is
                        // deleted when its parcel reports isLocalMedia.
                        if (Long.MIN_VALUE != params.libraryTotalSize) {
                            if (!(2 == params.checkResult && -1 == params.libraryId && params.catalogEntry == null)) {
                                // The title comes from the parcel metadata. For type 2 with no
                                // title it falls back to the catalog entry, loaded from
                                // ContentMetadataStore by library id if the file read gave
                                // nothing. It ends as empty if still null.
                                params.title = params.contentInfo.getMetadataString("title");
                                if (2 != params.checkResult
                                        || !TextUtils.isEmpty(params.title)) {
                                } else {
                                    if (-1 != params.libraryId && params.catalogEntry == null) {
                                        params.catalogEntry = ContentMetadataStore.loadMetadata(appContext, params.libraryId);
                                    }
                                    if (params.catalogEntry != null) {
                                        params.title = params.catalogEntry.describe();
                                    }
                                }
                                if (params.title == null) {
                                    params.title = "";
                                }
                                if (2 != params.checkResult
                                        || params.catalogEntry == null) {
                                } else {
                                    // For type 2 with a catalog entry, index 0 of the icon URI
                                    // parts is the download URL and index 1 the file name under
                                    // images/. A fetch is tried only when that file is missing and
                                    // the folder can be made. The network type must not be 1 and
                                    // must either be 3 or DownloadNetwork.isMobileNetworkAllowed
                                    // must return true.
                                    String[] iconInfo = params.catalogEntry.getIconUriParts();
                                    if (iconInfo != null) {
                                        String iconPath = contentRoot + "/" + params.folderName + "/images/" + iconInfo[1];
                                        if (!new File(iconPath).exists()
                                                && OfflineUtil.makeDirectories(contentRoot + "/" + params.folderName + "/images/")) {
                                            String iconUrl = iconInfo[0];
                                            int networkType = OfflineUtil.getNetworkType(appContext);
                                            if (1 != networkType
                                                    && (DownloadNetwork.isMobileNetworkAllowed(appContext)
                                                    || 3 == networkType)) {
                                                // The icon is downloaded to a .part file and renamed
                                                // to its final name; the .part file is deleted only
                                                // when the download reports success but the rename
                                                // fails.
                                                String tmpPath = iconPath + ".part";
                                                if (DownloadNetwork.downloadFile(appContext, iconUrl, tmpPath)
                                                        && !new File(tmpPath).renameTo(new File(iconPath))) {
                                                    new File(tmpPath).delete();
                                                }
                                            }
                                        }
                                    }
                                }

                                // The work directory name is the location number followed directly
                                // by the universal name, for example location 1 and name "a_b"
                                // give "1a_b" under the fixed work folder in the cache directory.
                                String workDir = appContext.getCacheDir().getPath() + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/" + location + params.universalName;
                                params.hasDownloadInfo = new File(workDir + "/downloadinfo.json").exists();
                                params.workDownloadedSize = -1L;
                                params.workTotalSize = -1L;
                                // workTotalSize is the sum over all entries in downloadinfo.json,
                                // and workDownloadedSize the sum over entries under
                                // this folder's path. hasDownloadInfo stays true only when the
                                // file yields entries.
                                if (params.hasDownloadInfo) {
                                    Pair<Long, Long> sizes = Pair.create(Long.valueOf(-1L), Long.valueOf(-1L));
                                    HashMap<DownloadNetwork.DownloadItem, Long> details = DownloadNetwork.getSegments(workDir);
                                    if (!details.isEmpty()) {
                                        sizes = Pair.create(Long.valueOf(DownloadNetwork.sumSegments(details)), Long.valueOf(DownloadNetwork.sumSegments(DownloadNetwork.calcDownloaded(details, params.basePath + "/" + params.folderName))));
                                    }
                                    params.workDownloadedSize = sizes.second;
                                    params.workTotalSize = sizes.first;
                                    if (-1L == params.workDownloadedSize
                                            || -1L == params.workTotalSize) {
                                        params.hasDownloadInfo = false;
                                    }
                                }
                                File localFile = null;
                                boolean localFileExists = false;
                                // Only type 1 checks that the media file exists; for type 2
                                // localFileExists stays false, but each check below tests
                                // checkResult first, so it does not force status 4.
                                if (1 == params.checkResult) {
                                    localFile = new File(params.mediaPath);
                                    localFileExists = localFile.exists();
                                }
                                String query;
                                String[] args;
                                // A new row gets status 3, with total_size and downloaded_size
                                // both set to the measured size, when the parcel is stable, its
                                // media is present and the size is positive. Its downloaded_date
                                // is the parcel's lastModified, or now if that is null. Any other
                                // new row gets status 4 cause 2.
                                if (-1 == params.libraryId) {
                                    Date currentDate = new Date();
                                    args = new String[]{params.universalName, params.revision, params.folderName, String.valueOf(location), params.title, OfflineUtil.formatTimestamp(currentDate)};
                                    if ((1 != params.checkResult || localFileExists) && params.contentInfo.isStable()) {
                                        // downloadedSize is the media/ folder size minus the
                                        // type-1 media file, for example 500 bytes less a 200-byte
                                        // media file gives 300; for type 2 a result of 0 falls
                                        // back to the length of the file at mediaPath.
                                        long downloadedSize = OfflineUtil.directorySize(params.basePath + "/" + params.folderName + "/media/");
                                        if (localFileExists) {
                                            downloadedSize -= localFile.length();
                                        }
                                        if (2 == params.checkResult
                                                && 0 == downloadedSize) {
                                            downloadedSize = new File(params.mediaPath).length();
                                        }
                                        if (0 < downloadedSize) {
                                            // Nine bind values fill the nine placeholders, with
                                            // the size bound twice, once as total_size and once as
                                            // downloaded_size.
                                            args = new String[]{params.universalName, params.revision, params.folderName, String.valueOf(location), params.title, String.valueOf(downloadedSize), String.valueOf(downloadedSize), OfflineUtil.formatTimestamp(null == params.contentInfo.lastModified ? new Date() : params.contentInfo.lastModified), OfflineUtil.formatTimestamp(currentDate)};
                                            query = "insert into library(universal_name, revision, path, status, location, title, total_size, history, downloaded_size, downloaded_date, create_date) values (?, ?, ?, 3, ?, ?, ?, 0, ?, ?, ?);";
                                        } else {
                                            // This status-4 insert uses the six values in the args
                                            // built above.
                                            query = "insert into library(universal_name, revision, path, status, location, title, history, cause, create_date) values (?, ?, ?, 4, ?, ?, 0, 2, ?);";
                                        }
                                    } else {
                                        query = "insert into library(universal_name, revision, path, status, location, title, history, cause, create_date) values (?, ?, ?, 4, ?, ?, 0, 2, ?);";
                                    }
                                } else {
                                    // An existing row is set to status 3 when the parcel is
                                    // stable. It gets status 1 when total_size equals
                                    // workTotalSize and that differs from workDownloadedSize.
                                    // Otherwise it gets status 4, cause 2, and rows already at 4
                                    // keep their title.
                                    if (1 != params.checkResult || localFileExists) {
                                        if (params.contentInfo.isStable()) {
                                            query = "update library set status=3, cause=0, title=? where _id=?;";
                                        } else if (params.hasDownloadInfo && params.libraryTotalSize == params.workTotalSize && params.workDownloadedSize != params.workTotalSize) {
                                            query = "update library set status=1, cause=0, title=? where _id=?;";
                                        } else {
                                            query = "update library set status=4, cause=2, title=? where status<>4 and _id=?;";
                                        }
                                    } else {
                                        query = "update library set status=4, cause=2, title=? where status<>4 and _id=?;";
                                    }
                                    args = new String[]{params.title, String.valueOf(params.libraryId)};
                                }
                                db.execSQL(query, args);
                                if (2 == params.checkResult
                                        && -1 == params.libraryId) {
                                    // last_insert_rowid is read on the same database right after
                                    // the type-2 insert, so the new row id links the catalog entry
                                    // stored by ContentMetadataStore.insertMetadata; if no id
                                    // comes back, nothing is stored.
                                    rs = db.rawQuery("select last_insert_rowid();", new String[0]);
                                    int id = rs.moveToFirst() ? rs.getInt(0) : -1;
                                    rs.close();
                                    if (-1 != id) {
                                        ContentMetadataStore.insertMetadata(appContext, id, params.catalogEntry);
                                    }
                                }
                            } else if (params.contentInfo.isLocalMedia()) {
                                // The whole folder is removed, so a local type-2 folder whose
                                // catalog metadata cannot be read is not left on disk without a
                                // row.
                                OfflineUtil.deleteFile(contentRoot + "/" + params.folderName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each file in the wsdcf directory whose catalog metadata can be read, creates a
     * dot-prefixed folder under contentRoot named .COMPAT_ plus the file name, with dots turned to
     * underscores and the result upper-cased. For example movie.v1.dat becomes
     * .COMPAT_MOVIE_V1_DAT. The folder holds a media/ subfolder, general.json, embedded.json and a
     * saved MediaParcel. A marker folder that already exists is left as it is, so each file is
     * converted once.
     */
    public static void createCompatMarkers(String contentRoot, String wsdcfDir) {
        File wsdcfFolder = new File(wsdcfDir);
        if (wsdcfFolder.isDirectory()) {
            for (File entry : wsdcfFolder.listFiles()) {
                if (!entry.isDirectory()) {
                    String fileName = entry.getName();
                    if (ContentMetadataStore.readMetadataFile(wsdcfDir + "/" + fileName) != null) {
                        String markerFolderName = ".COMPAT_" + fileName.replace(".", "_").toUpperCase();
                        String markerFolderPath = contentRoot + "/" + markerFolderName;
                        // The makeDirectories calls are chained with &&, so a failure at any level
                        // skips the marker for this file.
                        if (!new File(markerFolderPath).exists() && OfflineUtil.makeDirectories(contentRoot)
                                && OfflineUtil.makeDirectories(contentRoot + "/" + markerFolderName)
                                && OfflineUtil.makeDirectories(contentRoot + "/" + markerFolderName + "/media/")) {
                            JSONObject metadataObject = null;
                            // metadataJson first holds the path of the metadata JSON file and is
                            // then replaced by its UTF-8 contents; any read error sets it to null,
                            // which leaves metadataObject null.
                            String metadataJson = ContentMetadataStore.findMetadataJson(wsdcfDir, fileName);
                            InputStream inputStream = null;
                            ByteArrayOutputStream outputStream = null;
                            try {
                                inputStream = new FileInputStream(new File(metadataJson));
                                outputStream = new ByteArrayOutputStream();
                                // The file is read in 1 MiB chunks until read returns -1, and its
                                // whole contents are held in memory.
                                byte[] buffer = new byte[1024 * 1024];
                                while (true) {
                                    int size = inputStream.read(buffer, 0, buffer.length);
                                    if (-1 == size) {
                                        break;
                                    }
                                    outputStream.write(buffer, 0, size);
                                }
                                metadataJson = outputStream.toString("UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                                metadataJson = null;
                            } finally {
                                if (outputStream != null) {
                                    try {
                                        outputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // A parse failure is only logged, and putOpt skips a null value, so
                            // the manifest is then built without a metadata key.
                            if (metadataJson != null) {
                                try {
                                    metadataObject = new JSONObject(metadataJson);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The manifest has one media source pointing at the file's URI with
                            // the wsdcf media type and an Android platform entry.
                            String mediaUrl = new File(wsdcfDir, fileName).toURI().toString();
                            ManifestLoader loader = new ManifestLoader();
                            try {
                                JSONObject mediaSource = new JSONObject();
                                mediaSource.putOpt("media_url", mediaUrl);
                                mediaSource.putOpt("media_type", "application/x.ixnerex.wsdcf");
                                JSONArray platformArray = new JSONArray();
                                String value = "Android";
                                platformArray.put(value);
                                mediaSource.put("platforms", platformArray);
                                JSONArray mediaSources = new JSONArray();
                                mediaSources.put(mediaSource);
                                JSONObject manifest = new JSONObject();
                                manifest.putOpt("media_sources", mediaSources);
                                manifest.putOpt("metadata", metadataObject);
                                manifest.toString(2);
                                loader.parse(manifest.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The && chain writes general.json only for a valid loader, and
                            // embedded.json only after that succeeds and loader.embedded is
                            // non-null; the parcel is saved only when all of these succeed.
                            boolean allSucceeded = loader.isValid() && loader.writeGeneral(contentRoot + "/" + markerFolderName + "/general.json") && (null != loader.embedded && ManifestLoader.writeJson(loader.embedded, contentRoot + "/" + markerFolderName + "/embedded.json"));
                            if (allSucceeded) {
                                MediaParcel mediaParcel = new MediaParcel();
                                // The parcel lists embedded.json and then general.json and is
                                // saved into the marker folder, where scanMediaFolders loads it.
                                mediaParcel.initialize(true, new JSONArray().put("embedded.json").put("general.json"));
                                mediaParcel.save(contentRoot + "/" + markerFolderName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-folder working state for scanMediaFolders: one instance is filled for each subfolder and
     * dropped after its row is written; the private constructor limits creation to
     * InitializeRunnable.
     */
    public static class UpdateDBParams {
        /**
         * Result of OfflineUtil.resolveMediaType; 1 and 2 are the only values handled.
         */
        public int checkResult;
        public String mediaPath;
        public String universalName;
        public String revision;
        public String title;
        public String folderName;
        public String basePath;
        public int location;
        public MediaParcel contentInfo;
        /**
         * Row id from the lookup, or -1 when no row matched.
         */
        public int libraryId;
        public ContentMetadataStore.ContentMetadata catalogEntry;
        /**
         * total_size of the matched row, -1 when no row matched, or Long.MIN_VALUE when the row
         * has status 0.
         */
        public long libraryTotalSize;
        public boolean hasDownloadInfo;
        /**
         * Both work sizes are -1 when downloadinfo.json is absent or yields no entries.
         */
        public long workTotalSize;
        public long workDownloadedSize;

        private UpdateDBParams() {
        }

    }
}
