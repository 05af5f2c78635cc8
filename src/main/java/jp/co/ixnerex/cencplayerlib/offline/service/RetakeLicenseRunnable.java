/*
 * Renews offline licenses for downloaded libraries on each storage volume. execute clears the
 * retake table, checks the network and the license list parsed in the constructor, and then calls
 * renewLicenses. renewLicenses walks every stable library, merges its castle files through
 * mergeCastles and saves the result as renewed.json. It also puts that file first in the library's
 * castle list and queues one retake row for each library whose first renewed source matches a
 * license. updateLicenseDatabase then downloads a license for each queued row and records the
 * outcome in the license table, and results are reported as DownloadBroadcaster messages.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import util.PathBuilder;
import util.TextHelper;

import app.offline.DatabaseHelper;
import app.offline.DownloadBroadcaster;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;

import app.params.AppParams;
import app.params.ManifestLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetakeLicenseRunnable extends Runner {
    /**
     * Writable handle from the DatabaseHelper singleton; it holds both the retake scratch table
     * and the license table.
     */
    public final SQLiteDatabase database;
    /**
     * License list parsed from params.contentId; its mediaSources are the licenses that castle
     * sources and retake rows are matched against.
     */
    public final ManifestLoader parcel;
    public final Context context;

    /**
     * Parsing and opening the database both happen on the constructing thread, before execute
     * runs.
     */
    public RetakeLicenseRunnable(Context context, AppParams params) {
        this.parcel = new ManifestLoader();
        // The parse result is not checked here; validateParcel ends the run later when no media
        // sources came out of it.
        this.parcel.parse(params.contentId);
        this.context = context;
        this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Override
    public final void execute() {
        SQLiteDatabase database = this.database;
        try {
            // The retake table is cleared at the start, so only rows queued by this run are
            // processed, and again after the database update.
            database.execSQL("delete from retake");
            if (!this.checkNetwork()) {
                return;
            }
            if (!this.validateParcel()) {
                return;
            }
            // Order matters: renewLicenses fills the retake table that updateLicenseDatabase then
            // reads.
            this.renewLicenses();
            this.updateLicenseDatabase();
            database.execSQL("delete from retake");
            this.showMessage("message_retake_license_done");
        } catch (Exception exception) {
            exception.printStackTrace();
            DownloadState.errorMessages.add("" + exception.getLocalizedMessage());
            this.showMessage("message_system_error");
        }
    }

    private boolean checkNetwork() {
        Context context = this.context;
        int networkType = OfflineUtil.getNetworkType(context);
        boolean result = true;
        switch (networkType) {
        // Network type 1 gets the no-network message and stops the run.
        case 1:
            this.showMessage("message_error_no_network");
            result = false;
            break;
        default:
            // Any other type passes when mobile networks are allowed or the type is 3; otherwise
            // the no-wifi message is shown. For example, type 2 with mobile networks disallowed
            // returns false.
            if (!DownloadNetwork.isMobileNetworkAllowed(context) && 3 != networkType) {
                this.showMessage("message_error_no_wifi");
                result = false;
            }
            break;
        }
        return result;
    }

    /**
     * Returns true only when the license list survives a round trip through its own JSON string
     * and has at least one media source. On failure an API error text is queued and a system error
     * is broadcast.
     */
    public final boolean validateParcel() {
        ManifestLoader parcel = new ManifestLoader();
        boolean result = true;
        if (parcel.parse(this.parcel.toJsonString()) == false || null == this.parcel.mediaSources || 0 == this.parcel.mediaSources.length()) {
            String errorMessage = TextHelper.appendString(this.context, R.string.offline_error_api_error, new StringBuilder(""));
            DownloadState.errorMessages.add(errorMessage);
            this.showMessage("message_system_error");
            result = false;
        }
        return result;
    }

    /**
     * JSONException from getJSONObject on the license list or on the merged sources propagates to
     * execute, which ends the run.
     */
    public final void renewLicenses() throws JSONException {
        Context context = this.context;
        // Storage index 0 is always scanned and index 1 only when removable storage exists, so the
        // loop runs once or twice.
        int maxLoop = OfflineUtil.hasRemovableStorage(context) ? 1 : 0;
        for (int storageLoop = 0; storageLoop <= maxLoop; ++storageLoop) {
            final String dirPath = OfflineContentHelper.getOfflineDir(context, storageLoop);
            File downloadRoot = new File(dirPath);

            // A missing offline directory is skipped without any message.
            if (downloadRoot.isDirectory()) {
                // list library.
                for (File library : downloadRoot.listFiles()) {
                    if (library.isDirectory()) {
                        String libraryPath = PathBuilder.concat(dirPath, "/").append(library.getName()).toString();
                        // check library parcel.
                        MediaParcel parcel = new MediaParcel();
                        // A library whose parcel file fails to load is skipped.
                        if (parcel.load(libraryPath)) {
                            // Only libraries whose parcel reports stable are renewed.
                            if (parcel.isStable()) {
                                String[] castles = null;

                                // load castle paths.
                                JSONArray castleSet = parcel.rootJson.optJSONArray("castles");
                                // Castle entries are file names relative to the library directory:
                                // "a.json" in library directory D becomes "D/a.json".
                                if (castleSet != null) {
                                    int maxCastle = castleSet.length();
                                    castles = new String[maxCastle];
                                    boolean foundAll = true;
                                    for (int castleLoop = 0; castleLoop < maxCastle; ++castleLoop) {
                                        String castleFile = castleSet.optString(castleLoop);
                                        // An empty entry or a missing file drops the whole library
                                        // from renewal.
                                        if (TextUtils.isEmpty(castleFile)) {
                                            foundAll = false;
                                            break;
                                        }
                                        castles[castleLoop] = libraryPath + "/" + castleFile;
                                        if (new File(castles[castleLoop]).exists() == false) {
                                            foundAll = false;
                                            break;
                                        }
                                    }
                                    if (foundAll == false) {
                                        castles = null;
                                    }
                                }

                                // castles stays null when the array is absent or any entry failed
                                // the check, and the library is then skipped.
                                if (null != castles) {
                                    // load castle json.
                                    int castleCount = castles.length;
                                    String[] castleJsons = new String[castleCount];
                                    for (int castleLoop = 0; castleLoop < castleCount; ++castleLoop) {
                                        // Files are read in list order, which mergeCastles keeps:
                                        // the first is parsed as the base and the rest are merged
                                        // into it.
                                        castleJsons[castleLoop] = ManifestLoader.readFile(castles[castleLoop]);
                                    }
                                    // merge castles.
                                    ManifestLoader renewedCastleParcel = this.mergeCastles(castleJsons);

                                    // A null merge, from a failed parse or merge or from no source
                                    // matching a license, skips the library without writing
                                    // anything.
                                    if (null != renewedCastleParcel) {
                                        // save renewed parcel.
                                        String renewedPath = PathBuilder.join(libraryPath, "/renewed.json");
                                        boolean renewedSaved = false;
                                        // renewed.json holds only the schema marker and the merged
                                        // media_sources; a JSON put error leaves renewedSaved
                                        // false and skips the library.
                                        if (null != renewedCastleParcel.root) {
                                            JSONObject renewedJson = null;
                                            try {
                                                renewedJson = new JSONObject();
                                                renewedJson.put("$schema", "http://schema.vendor.example/media/parcel/180712/schema#renewedCastle");
                                                renewedJson.putOpt("media_sources", renewedCastleParcel.mediaSources);
                                            } catch (JSONException exception) {
                                                exception.printStackTrace();
                                                renewedJson = null;
                                            }
                                            if (null != renewedJson) {
                                                renewedSaved = ManifestLoader.writeJson(renewedJson, renewedPath);
                                            }
                                        }
                                        if (renewedSaved) {
                                            // rebuild castle paths with renewed.json first.
                                            castleSet = parcel.rootJson.optJSONArray("castles");
                                            if (castleSet != null) {
                                                boolean foundAll = true;
                                                JSONArray newCastleSet = new JSONArray();
                                                int maxCastle = castleSet.length();
                                                // An empty castles array leaves nothing to rebuild,
                                                // so the library is skipped.
                                                if (0 != maxCastle) {
                                                    castles = new String[maxCastle];
                                                    for (int castleLoop = 0; castleLoop < maxCastle; ++castleLoop) {
                                                        String castleFile = castleSet.optString(castleLoop);
                                                        if (TextUtils.isEmpty(castleFile)) {
                                                            foundAll = false;
                                                            break;
                                                        }
                                                        // Paths here are built from parcel.basePath rather
                                                        // than the library path used in the first check.
                                                        castles[castleLoop] = parcel.basePath + "/" + castleFile;
                                                        if (new File(castles[castleLoop]).exists() == false) {
                                                            foundAll = false;
                                                            break;
                                                        }
                                                        ManifestLoader castleParcel = new ManifestLoader();
                                                        String castleJson = ManifestLoader.readFile(castles[castleLoop]);
                                                        // An unreadable or unparsable castle, or one without
                                                        // a schema, drops the rebuild for this library.
                                                        if (null == castleJson || castleParcel.parse(castleJson) == false) {
                                                            foundAll = false;
                                                            break;
                                                        }
                                                        else {
                                                            if (TextUtils.isEmpty(castleParcel.schema)) {
                                                                foundAll = false;
                                                                break;
                                                            }
                                                            else {
                                                                // renewed.json put index 0 always.
                                                                if (castleLoop == 0) {
                                                                    // When the first castle is not a renewed castle,
                                                                    // "renewed.json" is put ahead of it. For example,
                                                                    // ["a.json","b.json"] becomes
                                                                    // ["renewed.json","a.json","b.json"], and a later
                                                                    // run keeps that list with no second entry at the
                                                                    // front.
                                                                    if (castleParcel.schema.equals("http://schema.vendor.example/media/parcel/180712/schema#renewedCastle") == false) {
                                                                        newCastleSet.put("renewed.json");
                                                                    }
                                                                }
                                                                newCastleSet.put(castleFile);
                                                            }
                                                        }
                                                    }
                                                    // Any failed entry discards the whole rebuilt list
                                                    // and leaves the parcel's castles as they were,
                                                    // although renewed.json has already been written.
                                                    if (foundAll == false) {
                                                        castleSet = null;
                                                    }
                                                }
                                                else {
                                                    castleSet = null;
                                                }
                                                if (null != castleSet) {
                                                    // update castle paths.
                                                    try {
                                                        // remove and add castles.
                                                        parcel.rootJson.remove("castles");
                                                        // The old array is removed before the new one is
                                                        // put, replacing it in the parcel root.
                                                        parcel.rootJson.put("castles", newCastleSet);
                                                    } catch (JSONException exception) {
                                                        exception.printStackTrace();
                                                        castleSet = null;
                                                    }
                                                    // The parcel with the new castle list is saved
                                                    // before any retake row is queued, so a failed save
                                                    // leaves the library out of this run.
                                                    if (null != castleSet) {
                                                        // save parcel.
                                                        if (parcel.save(parcel.basePath)) {
                                                            // save licenses.
                                                            ManifestLoader mergedParcel = new ManifestLoader();
                                                            // The renewed parcel is reloaded from its own JSON
                                                            // string before its sources are read.
                                                            if (mergedParcel.loadAll(new String[] { renewedCastleParcel.toJsonString() }, 1)) {
                                                                if (null == mergedParcel.mediaSources || 0 == mergedParcel.mediaSources.length()) {
                                                                    // With no sources, continue moves on to the next
                                                                    // library directory.
                                                                    continue;
                                                                }
                                                                // Only the first media source of the renewed parcel
                                                                // is used for the retake row.
                                                                String mediaUrl = mergedParcel.mediaSources.getJSONObject(0).optString("media_url");
                                                                String licenseUrl = mergedParcel.mediaSources.getJSONObject(0).optString("license_url");
                                                                String universalName = null;
                                                                String revision = null;
                                                                JSONObject mediaSourceIdentity = mergedParcel.mediaSources.getJSONObject(0).optJSONObject("identity");
                                                                // Without an identity on that first source, no
                                                                // retake row is queued.
                                                                if (null != mediaSourceIdentity) {
                                                                    // The universal name joins vendor_id and stock_id
                                                                    // with an underscore: vendor "v1" and stock "s9"
                                                                    // give "v1_s9".
                                                                    universalName = mediaSourceIdentity.optString("vendor_id") + "_" + mediaSourceIdentity.optString("stock_id");
                                                                    revision = mediaSourceIdentity.optString("revision");

                                                                    boolean find = false;
                                                                    int maxLicenseLoop = this.parcel.mediaSources.length();
                                                                    for (int licenseLoop = 0; licenseLoop < maxLicenseLoop; ++licenseLoop) {
                                                                        String nsLicenseUrl = this.parcel.mediaSources.getJSONObject(licenseLoop).optString("license_url");
                                                                        JSONObject identity = this.parcel.mediaSources.getJSONObject(licenseLoop).optJSONObject("identity");
                                                                        if (null != identity) {
                                                                            String infoUniversalName = identity.optString("vendor_id") + "_" + identity.optString("stock_id");
                                                                            String infoRevision = null;
                                                                            // A license without a revision key matches any
                                                                            // revision; one with the key must equal the source's
                                                                            // revision exactly.
                                                                            if (identity.has("revision")) {
                                                                                infoRevision = identity.optString("revision");
                                                                            }
                                                                            // The license URL must match as well, unlike
                                                                            // mergeCastles, which matches by identity only.
                                                                            if (nsLicenseUrl.equals(licenseUrl) && infoUniversalName.equals(universalName) && (null == infoRevision || infoRevision.equals(revision))) {
                                                                                find = true;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    // A source that matches no license is skipped, so
                                                                    // rows are queued only for libraries whose renewed
                                                                    // source is still in the license list.
                                                                    if (find) {
                                                                        // The media path is resolved against the library
                                                                        // directory and later passed to
                                                                        // OfflineLicenseUtils.downloadLicense.
                                                                        String mediaUrlPath = libraryPath + "/" + mediaUrl;
                                                                        String[] args = new String[] { universalName, revision, licenseUrl, mediaUrlPath };
                                                                        // With SQLite REPLACE, any existing row that
                                                                        // collides on a unique constraint is deleted before
                                                                        // this one is inserted.
                                                                        this.database.execSQL("replace into retake(universal_name, revision, license_url, media_url_path) values(?, ?, ?, ?)", args);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Merges the castle jsons and keeps the media sources that match a license of this parcel.
    // Returns null on failure.
    private ManifestLoader mergeCastles(String[] castleJsons) {
        // Without a parsed license list there is nothing to match against, so the merge fails at
        // once.
        if (null == this.parcel.root) {
            return null;
        }
        // For example, castles [A, renewed R] give A parsed, R merged into it and R's own sources
        // kept aside, and those sources end up appended after the matched ones.
        int maxCastle = castleJsons.length;
        ManifestLoader castlesParcel = new ManifestLoader();
        JSONArray renewedSources = null;
        for (int castleLoop = 0; castleLoop < maxCastle; ++castleLoop) {
            String castleJson = castleJsons[castleLoop];
            ManifestLoader castleParcel = new ManifestLoader();
            castleParcel.parse(castleJson);
            // Only the first castle with the renewed schema supplies the sources that are appended
            // later.
            if ("http://schema.vendor.example/media/parcel/180712/schema#renewedCastle".equals(castleParcel.schema) && null == renewedSources) {
                renewedSources = castleParcel.mediaSources;
            }
            // The first castle becomes the base and each later one is merged into it; a single
            // failed parse or merge fails the whole merge.
            boolean loaded = (null == castlesParcel.root) ? castlesParcel.parse(castleJson) : castlesParcel.merge(castleJson);
            if (!loaded) {
                return null;
            }
        }

        // pick castle sources matching licenses.
        JSONArray castleSources = castlesParcel.mediaSources;
        JSONArray licenses = this.parcel.mediaSources;
        JSONArray mediaSources = null;
        int maxSource = castleSources.length();
        for (int sourceLoop = 0; sourceLoop < maxSource; ++sourceLoop) {
            try {
                JSONObject source = castleSources.getJSONObject(sourceLoop);
                JSONObject identity = source.optJSONObject("identity");
                if (null != identity) {
                    String universalName = identity.optString("vendor_id") + "_" + identity.optString("stock_id");
                    String revision = identity.optString("revision");
                    int maxLicense = licenses.length();
                    // Each castle source is compared with every license, so a source matching two
                    // licenses is merged once per license, and addSource decides how each result
                    // enters the list.
                    for (int licenseLoop = 0; licenseLoop < maxLicense; ++licenseLoop) {
                        JSONObject license = licenses.getJSONObject(licenseLoop);
                        JSONObject licenseIdentity = license.optJSONObject("identity");
                        if (null != licenseIdentity) {
                            String licenseUniversalName = licenseIdentity.optString("vendor_id") + "_" + licenseIdentity.optString("stock_id");
                            String licenseRevision = null;
                            if (licenseIdentity.has("revision")) {
                                licenseRevision = licenseIdentity.optString("revision");
                            }
                            // A name match is required, and a license without a revision accepts
                            // any source revision. For example, a license with vendor "v1" and
                            // stock "s9" and no revision matches sources at revision "2" and at
                            // revision "3".
                            if (licenseUniversalName.equals(universalName) && (null == licenseRevision || licenseRevision.equals(revision))) {
                                JSONObject mergedSource = ManifestLoader.mergeSource(license, source);
                                // A null from mergeSource leaves that pair out of the result.
                                if (null != mergedSource) {
                                    if (null == mediaSources) {
                                        mediaSources = new JSONArray();
                                    }
                                    ManifestLoader.addSource(mediaSources, mergedSource);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
                return null;
            }
        }
        // No match at all gives null, which renewLicenses treats as nothing to renew.
        if (null == mediaSources) {
            return null;
        }

        // append sources of the renewed castle.
        if (null != renewedSources) {
            int maxRenewed = renewedSources.length();
            for (int renewedLoop = 0; renewedLoop < maxRenewed; ++renewedLoop) {
                // Each renewed source is copied field by field with only the listed keys, and
                // putOpt skips a key whose value is null.
                JSONObject renewedSource = renewedSources.optJSONObject(renewedLoop);
                JSONObject copy = new JSONObject();
                try {
                    copy.putOpt("media_url", renewedSource.opt("media_url"));
                    copy.putOpt("media_type", renewedSource.opt("media_type"));
                    copy.putOpt("license_url", renewedSource.opt("license_url"));
                    copy.putOpt("license_url_expires_at", renewedSource.opt("license_url_expires_at"));
                    copy.putOpt("license_retake_url", renewedSource.opt("license_retake_url"));
                    JSONArray platforms = renewedSource.optJSONArray("platforms");
                    if (null != platforms) {
                        // Empty platform names are dropped and the rest sorted, so
                        // ["web","","android"] becomes ["android","web"].
                        ArrayList<String> platformList = new ArrayList<String>();
                        int maxPlatform = platforms.length();
                        for (int platformLoop = 0; platformLoop < maxPlatform; ++platformLoop) {
                            String platform = platforms.optString(platformLoop);
                            if (!TextUtils.isEmpty(platform)) {
                                platformList.add(platform);
                            }
                        }
                        Collections.sort(platformList);
                        JSONArray sortedPlatforms = new JSONArray();
                        for (String platform : platformList) {
                            sortedPlatforms.put(platform);
                        }
                        copy.put("platforms", sortedPlatforms);
                    }
                    // The identity copy keeps only vendor_id, stock_id and revision.
                    JSONObject renewedIdentity = renewedSource.optJSONObject("identity");
                    if (null != renewedIdentity) {
                        JSONObject identityCopy = new JSONObject();
                        identityCopy.putOpt("vendor_id", renewedIdentity.opt("vendor_id"));
                        identityCopy.putOpt("stock_id", renewedIdentity.opt("stock_id"));
                        identityCopy.putOpt("revision", renewedIdentity.opt("revision"));
                        copy.put("identity", identityCopy);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    return null;
                }
                // Renewed copies go after the matched sources.
                ManifestLoader.addSource(mediaSources, copy);
            }
        }

        // The result is built from scratch with only the renewed-schema marker and the combined
        // sources, set both on the object's fields and in its root.
        ManifestLoader renewedParcel = new ManifestLoader();
        JSONObject root = renewedParcel.root = new JSONObject();
        try {
            renewedParcel.schema = "http://schema.vendor.example/media/parcel/180712/schema#renewedCastle";
            root.put("$schema", "http://schema.vendor.example/media/parcel/180712/schema#renewedCastle");
            renewedParcel.mediaSources = mediaSources;
            renewedParcel.root.put("media_sources", mediaSources);
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
        return renewedParcel;
    }

    /**
     * Reads every queued retake row, downloads a license for it and records the outcome in the
     * license table.
     */
    public final void updateLicenseDatabase() {
        String[] args = new String[]{};
        SQLiteDatabase database = this.database;
        // The query has no placeholders, so the argument array is empty.
        Cursor cursor = database.rawQuery("select universal_name, revision, license_url, media_url_path from retake", args);
        while (cursor.moveToNext()) {
            String universalName = cursor.getString(0);
            String revision = cursor.getString(1);
            String licenseUrl = cursor.getString(2);
            String mediaUrlPath = cursor.getString(3);
            Context context = this.context;
            // A null keyset id means no license was obtained, and then only the update date is
            // recorded for that identity.
            String keysetId = OfflineLicenseUtils.downloadLicense(context, mediaUrlPath, licenseUrl);
            if (null == keysetId) {
                args = new String[]{universalName, revision, OfflineUtil.formatTimestamp(new Date())};
                database.execSQL("replace into license(universal_name, revision, update_date) values(?, ?, ?);", args);
            }
            else {
                // The pair's first value is stored as remaining_time and its second as
                // purchase_time, both as text.
                Pair remaining = OfflineLicenseUtils.getRemainingSeconds(context, licenseUrl, keysetId);
                // One timestamp serves as both licensed_date and update_date, so the two are equal
                // for a renewed license.
                Date now = new Date();
                args = new String[]{
                        universalName,
                        revision,
                        keysetId,
                        OfflineUtil.formatTimestamp(now),
                        String.valueOf(remaining.first),
                        String.valueOf(remaining.second),
                        OfflineUtil.formatTimestamp(now) };
                database.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?, ?);", args);
            }
        }
        cursor.close();
    }

    /**
     * Exactly one message id is passed on with the key, while zero or several ids send an empty
     * array; every broadcast passes true as its flag.
     */
    public final void showMessage(String key, int... messageIds) {
        if (1 == messageIds.length) {
            DownloadBroadcaster.instance.broadcast(this.context, true, key, new int[]{messageIds[0]});
        }
        else {
            DownloadBroadcaster.instance.broadcast(this.context, true, key, new int[0]);
        }
    }
}
