/*
 * Reads, validates and writes a pmparcel.json descriptor kept in a content directory, then lazily
 * loads two ManifestLoader castles from the relative paths in its "castles" array: index type 1
 * for metadata and index type 2 for license data. load() or initialize() must run first, because
 * every castle loader needs rootJson, and only load() sets basePath. Each group caches its castle,
 * its single entry and its extra object. A failure at any stage clears all three fields of that
 * group, so the next call reloads from scratch. The getters read strings from the cached entry or
 * extra, preferring device-language text where it exists.
 */
package app.offline;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.PathBuilder;
import app.params.ManifestLoader;

public final class MediaParcel {

    /**
     * Parsed descriptor, set by load() or initialize(). save(), isStable() and both castle groups
     * need it to be non-null.
     */
    public JSONObject rootJson = null;
    /**
     * Directory that holds pmparcel.json. Only load() sets it, and every failing path in load()
     * resets it to null, so castle loading refuses to run after a rejected descriptor.
     */
    public String basePath = null;
    /**
     * Taken from the file before parsing, so it stays set even when parsing or validation then
     * fails.
     */
    public Date lastModified = null;

    /**
     * Metadata cache trio: castle, its one entry, and its extra object. The three are filled in
     * that order and cleared together.
     */
    public ManifestLoader metadataCastle = null;
    public JSONObject metadataEntry = null;
    public JSONObject metadataExtra = null;

    /**
     * License cache trio, kept under the same rules as the metadata trio.
     */
    public ManifestLoader licenseCastle = null;
    public JSONObject licenseEntry = null;
    public JSONObject licenseExtra = null;

    // 各Castleロード用.
    public final ManifestLoader loadCastle(int indexType) {
        // rootJson is dereferenced below without a check; loadMetadataCastle and loadLicenseCastle
        // check it before calling here.
        if (null == basePath) {
            return null;
        }

        JSONArray jsa = rootJson.optJSONArray("castles");
        if (null == jsa || 0 == jsa.length()) {
            return null;
        }

        // Each castle item is a path relative to basePath; for example basePath "/d/item" and item
        // "meta" give "/d/item/meta".
        String[] basePaths = new String[jsa.length()];
        for (int i = 0; i < jsa.length(); ++i) {
            basePaths[i] = basePath + "/" + jsa.optString(i);
        }

        ManifestLoader castle = new ManifestLoader();
        String[] uris = new String[basePaths.length];
        for (int i = 0; i < uris.length; ++i) {
            uris[i] = ManifestLoader.toUri(basePaths[i]);
        }
        // indexType is passed straight through; the callers in this class use 1 for metadata and 2
        // for license. A failed load yields null, which the callers treat as a reason to clear
        // their cache.
        if (!castle.load(uris, indexType)) {
            return null;
        }

        return castle;
    }

    // メタデータCastle/Entry/Extraのロード.  外部呼び出しとprivateメソッドでのキャッシュがあります.
    // これら以下のメソッドで内部データが作られるときは必ずここを通るようにしてください.

    public final boolean loadMetadataCastle() {
        if (null == rootJson || null == basePath) {
            metadataCastle = null;
            metadataEntry = null;
            metadataExtra = null;
            return false;
        }

        // A cached castle is returned without reloading; nulling the field is the only way to
        // force a fresh read.
        if (null != metadataCastle) {
            return true;
        }

        metadataCastle = loadCastle(1);
        if (null == metadataCastle) {
            metadataCastle = null;
            metadataEntry = null;
            metadataExtra = null;
            return false;
        }

        return true;
    }

    public final boolean loadMetadataEntry() {
        if (!loadMetadataCastle()) {
            return false;
        }

        if (null != metadataEntry) {
            return true;
        }

        // Exactly one entry is required. Zero or several entries count as failure and clear the
        // castle too, so the next call rereads it from disk.
        JSONArray entries = metadataCastle.entries;
        if (null == entries || 1 != entries.length()) {
            metadataCastle = null;
            metadataEntry = null;
            metadataExtra = null;
            return false;
        }

        metadataEntry = entries.optJSONObject(0);
        if (null == metadataEntry) {
            metadataCastle = null;
            metadataEntry = null;
            metadataExtra = null;
            return false;
        }

        return true;
    }

    private boolean loadMetadataExtra() {
        if (!loadMetadataCastle()) {
            return false;
        }

        if (null != metadataExtra) {
            return true;
        }

        // The extra object may be null and this still returns true, so getMetadataString checks
        // for null separately.
        metadataExtra = metadataCastle.extra;

        return true;
    }

    // ライセンスCastle/Entry/Extraのロード.  外部呼び出しとprivateメソッドでのキャッシュがあります.
    // これら以下のメソッドで内部データが作られるときは必ずここを通るようにしてください.

    public final boolean loadLicenseCastle() {
        if (null == rootJson || null == basePath) {
            licenseCastle = null;
            licenseEntry = null;
            licenseExtra = null;
            return false;
        }

        if (null != licenseCastle) {
            return true;
        }

        // Same caching and reset rules as the metadata castle, using index type 2.
        licenseCastle = loadCastle(2);
        if (null == licenseCastle) {
            licenseCastle = null;
            licenseEntry = null;
            licenseExtra = null;
            return false;
        }
        return true;
    }

    public final boolean loadLicenseEntry() {
        if (!loadLicenseCastle()) {
            return false;
        }

        if (null != licenseEntry) {
            return true;
        }

        // As with metadata, the license castle must hold exactly one entry.
        JSONArray entries = licenseCastle.entries;
        if (null == entries || 1 != entries.length()) {
            licenseCastle = null;
            licenseEntry = null;
            licenseExtra = null;
            return false;
        }

        licenseEntry = entries.optJSONObject(0);
        if (null == licenseEntry) {
            licenseCastle = null;
            licenseEntry = null;
            licenseExtra = null;
            return false;
        }
        return true;
    }

    public final boolean loadLicenseExtra() {
        if (!loadLicenseCastle()) {
            return false;
        }

        if (null != licenseExtra) {
            return true;
        }

        // May store null and still return true; getLicenseString checks for that.
        licenseExtra = licenseCastle.extra;

        return true;
    }


    public final boolean load(String basePath) {
        // Assigned before any check so that later castle loads use it. Each failure path below
        // sets it back to null.
        this.basePath = basePath;

        String jsonFilePath = PathBuilder.join(basePath, "/pmparcel.json");
        File jsonFile = new File(jsonFilePath);
        if (!jsonFile.exists()) {
            this.basePath = null;
            return false;
        }

        // Stores the file's modification time as reported by java.io.File.
        lastModified = new Date(jsonFile.lastModified());

        byte[] buffer;
        String jsonString;
        try (FileInputStream fis = new FileInputStream(jsonFile)) {
            int size = fis.available();
            buffer = new byte[size];
            fis.read(buffer, 0, size);
            fis.close();
            // Decodes the bytes with the platform default charset.
            jsonString = new String(buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.basePath = null;
            return false;
        }

        try {
            // rootJson is assigned before validation, so a rejected file leaves it populated while
            // basePath is null. Only the three keys below are checked, and only when present. A
            // descriptor without "status", such as one written by initialize(false, …), still
            // loads.
            rootJson = new JSONObject(jsonString);

            Iterator<String> iter = rootJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                switch (key) {
                    case "$schema":
                        // A "$schema" value other than the one initialize() writes rejects the
                        // file.
                        if (!"http://schema.mediaparcel.example/media/parcel/180712/schema#".equals(rootJson.getString(key))) {
                            this.basePath = null;
                            return false;
                        }
                        break;
                    case "status":
                        // Only "stable" and "in_progress" are accepted as status values.
                        if (!"stable".equals(rootJson.getString(key))
                         && !"in_progress".equals(rootJson.getString(key))) {
                            this.basePath = null;
                            return false;
                        }
                        break;
                    case "castles":
                        JSONArray castles = rootJson.getJSONArray(key);
                        if (null == castles) {
                            this.basePath = null;
                            return false;
                        }
                        break;
                }
            }
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            this.basePath = null;
            return false;
        }
    }


    public final boolean save(String basePath) {
        // Writes into the basePath argument, not this.basePath, so a parcel can be saved to a
        // different directory.
        if (null == rootJson) {
            return false;
        }

        String jsonFilePath = PathBuilder.join(basePath, "/pmparcel.json");

        byte[] buffer;
        try {
            // Serialized with two-space indentation; getBytes below uses the default charset.
            String data = rootJson.toString(2);
            buffer = data.getBytes();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }

        try (FileOutputStream fis = new FileOutputStream(jsonFilePath)) {
            fis.write(buffer);
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Replaces rootJson but leaves basePath and both caches untouched. "status" is written only
     * when downloadCompleted is true, so isStable() stays false for an unfinished download.
     */
    public final boolean initialize(boolean downloadCompleted, JSONArray castlePathsJsa) {
        rootJson = new JSONObject();
        try {
            rootJson.put("$schema", "http://schema.mediaparcel.example/media/parcel/180712/schema#");
            if (downloadCompleted) {
                rootJson.put("status", "stable");
            }
            rootJson.put("castles", castlePathsJsa);
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Reads from the "identity" object of the single metadata entry. optString gives "" for a
     * missing key and null only when the entry or the identity object is missing.
     */
    public final String getIdentityValue(String key) {
        if (!loadMetadataEntry()) {
            return null;
        }
        if (null == metadataEntry.optJSONObject("identity")) {
            return null;
        }

        return metadataEntry.optJSONObject("identity").optString(key);
    }

    /**
     * Returns null when the castle or its extra is unavailable. For the four text keys, the
     * "<key>~i18n" object is consulted with the device language:
     * {"title":"A","title~i18n":{"ja":"B"}} gives "B" under "ja" and "A" under any other language,
     * or when the "ja" value is empty. Image URL keys are reduced to the first element from
     * OfflineUtil.parseMediaUri, or "" when that element is null.
     */
    public final String getMetadataString(String key) {
        if (!loadMetadataExtra()) {
            return null;
        }
        if (null == metadataExtra) {
            return null;
        }

        String defaultString = metadataExtra.optString(key);

        switch (key) {
            case "subtitle":
            case "content_description":
            case "title":
            case "content_vendor":
                // 端末の言語用の文字列があればそちらを使う.
                String language = Locale.getDefault().getLanguage();
                JSONObject i18n = metadataExtra.optJSONObject(key.concat("~i18n"));
                if (null != i18n && !TextUtils.isEmpty(i18n.optString(language))) {
                    defaultString = i18n.optString(language);
                }
                break;
            case "thumbnail_url":
            case "poster_url":
                String[] parsedUris = OfflineUtil.parseMediaUri(defaultString);
                defaultString = (null != parsedUris[0])? parsedUris[0] : "";
                break;
            default:
                break;
        }

        return defaultString;
    }

    /**
     * Same lookup rules as getMetadataString, applied to the license castle's extra object.
     */
    public final String getLicenseString(String key) {
        if (!loadLicenseExtra()) {
            return null;
        }
        if (null == licenseExtra) {
            return null;
        }

        String defaultString = licenseExtra.optString(key);

        switch (key) {
            case "subtitle":
            case "content_description":
            case "title":
            case "content_vendor":
                // 端末の言語用の文字列があればそちらを使う.
                String language = Locale.getDefault().getLanguage();
                JSONObject i18n = licenseExtra.optJSONObject(key.concat("~i18n"));
                if (null != i18n && !TextUtils.isEmpty(i18n.optString(language))) {
                    defaultString = i18n.optString(language);
                }
                break;
            case "poster_url":
            case "thumbnail_url":
                String[] parsedUris = OfflineUtil.parseMediaUri(defaultString);
                defaultString = (null != parsedUris[0])? parsedUris[0] : "";
                break;
            default:
                break;
        }

        return defaultString;
    }

    /**
     * The license URLs and expiry are read from the metadata entry, not the license castle; a
     * missing key gives "".
     */
    public final String getLicenseUrl() {
        if (!loadMetadataEntry()) {
            return null;
        }
        return metadataEntry.optString("license_url");
    }

    public final String getLicenseRetakeUrl() {
        if (!loadMetadataEntry()) {
            return null;
        }
        return metadataEntry.optString("license_retake_url");
    }

    /**
     * Yields the parse result of OfflineUtil.parseTimestamp; the value passed is null when the key
     * is absent.
     */
    public final Long getLicenseExpiresAt() {
        if (!loadMetadataEntry()) {
            return null;
        }
        String timeStamp = metadataEntry.has("license_url_expires_at")?
                metadataEntry.optString("license_url_expires_at"): null;

        return OfflineUtil.parseTimestamp(timeStamp);
    }

    public final String getMediaType() {
        if (!loadMetadataEntry()) {
            return null;
        }
        return metadataEntry.optString("media_type");
    }

    public final String getMediaUrl() {
        if (!loadMetadataEntry()) {
            return null;
        }
        // A missing media_url comes back as "", never null, once the entry has loaded.
        String url = metadataEntry.optString("media_url");
        if (TextUtils.isEmpty(url)) {
            url = "";
        }

        return url;
    }


    /**
     * Needs both the expected schema and status "stable". A missing key throws JSONException here,
     * which is turned into false.
     */
    public final boolean isStable() {
        if (null == rootJson) {
            return false;
        }
        try {
            String schemaCheck = "http://schema.mediaparcel.example/media/parcel/180712/schema#";
            return (schemaCheck.equals(rootJson.getString("$schema")) && "stable".equals(rootJson.getString("status")));
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public final boolean isLocalMedia() {
        try {
            // getMediaUrl() returns null when the metadata entry fails to load; the resulting
            // exception is caught and reported as false. Otherwise the result is true only when
            // the URL contains the relative "../../../video/" segment.
            return getMediaUrl().contains("../../../video/");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
