package app.params;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * The castle manifest: a JSON document that names the content, its media sources and metadata.
 */
public final class ManifestLoader {
    public String contentId;

    public final void setContentId(String json) {
        contentId = json;
    }

    public final String build() {
        return contentId;
    }

    /** The platform whose media source a castle of each index type gives: 1 this app (metadata), 2 the cast receiver (licence). */
    public static final String[] PLATFORMS = {"", "Android", "GoogleCast"};

    public int indexType = 1;
    public JSONObject root, extra, embedded;
    public JSONArray mediaSources, entries;
    public String schema, mediaType, universalName, revision, title;
    /** {URL, file name}: where the media, the thumbnail and the poster come from and the name they are stored under. */
    public String[] mediaUrlParts, iconUriParts, imageUriParts;

    /** Reads a castle. False when it is no JSON object. */
    public final boolean parse(String json) {
        try {
            root = new JSONObject(json);
            select();
            return true;
        } catch (JSONException | RuntimeException e) {
            root = null;
            return false;
        }
    }

    /** A castle with a media URL for this index type's platform. */
    public final boolean isValid() {
        return null != root && null != mediaUrlParts && 0 < mediaUrlParts[0].length() && null != mediaUrlParts[1];
    }

    /**
     * Picks this index type's media sources (a source naming no platforms is the app's own) and reads
     * the first. Its identity gives the universal name vendor_id_stock_id; without one the name is
     * derived from the media URL. embedded is the same castle as the download folder holds it: the
     * media under media/ (a file of <root>/video by its path from there), the images under images/.
     */
    private void select() throws JSONException {
        schema = root.optString("$schema", null);
        mediaSources = root.optJSONArray("media_sources");
        extra = root.optJSONObject("metadata");
        entries = new JSONArray();
        for (int i = 0; null != mediaSources && i < mediaSources.length(); i++) {
            JSONObject source = mediaSources.getJSONObject(i);
            JSONArray platforms = source.optJSONArray("platforms");
            if (null == platforms ? 1 == indexType : platforms.toString().contains('"' + PLATFORMS[indexType] + '"')) {
                entries.put(source);
            }
        }
        JSONObject source = entries.optJSONObject(0);
        if (null == source) {
            return;
        }
        String url = source.optString("media_url");
        mediaUrlParts = new String[]{url, Uri.parse(url).getLastPathSegment()};
        mediaType = source.optString("media_type");
        JSONObject identity = source.optJSONObject("identity");
        universalName = null == identity ? UUID.nameUUIDFromBytes(url.getBytes()).toString() : identity.optString("vendor_id") + "_" + identity.optString("stock_id");
        revision = null == identity ? "" : identity.optString("revision");
        JSONObject metadata = new JSONObject(null == extra ? "{}" : extra.toString());
        title = metadata.optString("title");
        iconUriParts = localImage(metadata, "thumbnail_url");
        imageUriParts = localImage(metadata, "poster_url");
        JSONObject local = new JSONObject(source.toString()).put("media_url", (url.startsWith("file:") ? "media/../../../video/" : "media/") + mediaUrlParts[1]);
        embedded = new JSONObject().putOpt("$schema", schema).put("media_sources", new JSONArray().put(local)).put("metadata", metadata);
    }

    /** {URL, file name} of an image of the metadata, whose entry then names the file under images/. */
    private static String[] localImage(JSONObject metadata, String key) throws JSONException {
        String spec = metadata.optString(key);
        if (spec.isEmpty()) {
            return null;
        }
        String[] parts = {spec.split("#")[0], Uri.parse(spec.split("#")[0]).getLastPathSegment()};
        metadata.put(key, "images/" + parts[1] + spec.substring(parts[0].length()));
        return parts;
    }

    /** Merges another castle in: what this one has stays, a source of the same identity and platforms is filled in. */
    public final boolean merge(String json) {
        ManifestLoader other = new ManifestLoader();
        if (null == root || !other.parse(json)) {
            return false;
        }
        try {
            JSONObject sources = new JSONObject();
            for (int i = 0; null != mediaSources && i < mediaSources.length(); i++) {
                sources.put(mediaSources.getJSONObject(i).optString("identity") + mediaSources.getJSONObject(i).optString("platforms"), mediaSources.getJSONObject(i));
            }
            for (int i = 0; null != other.mediaSources && i < other.mediaSources.length(); i++) {
                JSONObject source = other.mediaSources.getJSONObject(i);
                JSONObject same = sources.optJSONObject(source.optString("identity") + source.optString("platforms"));
                if (null != same) {
                    ParamsReader.fill(same, source);
                } else {
                    root.append("media_sources", source);
                }
            }
            ParamsReader.fill(root, other.root);
            select();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Reads castles given as JSON, the first one first (see merge). */
    public final boolean loadAll(String[] jsons, int indexType) {
        this.indexType = indexType;
        boolean loaded = 0 < jsons.length && null != jsons[0] && parse(jsons[0]);
        for (int i = 1; loaded && i < jsons.length; i++) {
            loaded = null != jsons[i] && merge(jsons[i]);
        }
        return loaded;
    }

    /** Reads castles from file URIs (see toUri). */
    public final boolean load(String[] uris, int indexType) {
        String[] jsons = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            jsons[i] = readFile(Uri.parse(uris[i]).getPath());
        }
        return loadAll(jsons, indexType);
    }

    public static String toUri(String path) {
        return Uri.fromFile(new File(path)).toString();
    }

    public final String toJsonString() {
        return String.valueOf(root);
    }

    /** The castle as the link gave it. */
    public final boolean writeGeneral(String path) {
        return null != root && writeJson(root, path);
    }

    public static boolean writeJson(JSONObject json, String path) {
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(json.toString(2).getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The text of a file, or null. */
    public static String readFile(String path) {
        try (FileInputStream input = new FileInputStream(path)) {
            byte[] buffer = new byte[(int) new File(path).length()];
            return new String(buffer, 0, Math.max(0, input.read(buffer)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** A castle source with the licence fields of a matching source of a licence manifest (renewed.json's sources). Null on a JSON error. */
    public static JSONObject mergeSource(JSONObject license, JSONObject source) {
        try {
            JSONObject merged = new JSONObject(source.toString());
            for (String key : new String[]{"license_url", "license_url_expires_at", "license_retake_url"}) {
                merged.putOpt(key, license.opt(key));
            }
            return merged;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Appends a source unless one of the same identity and platforms is there: a castle holds one entry each. */
    public static void addSource(JSONArray sources, JSONObject source) {
        for (int i = 0; i < sources.length(); i++) {
            if (sourceKey(sources.optJSONObject(i)).equals(sourceKey(source))) {
                return;
            }
        }
        sources.put(source);
    }

    private static String sourceKey(JSONObject source) {
        JSONObject identity = source.optJSONObject("identity");
        return (null == identity ? "" : identity.optString("vendor_id") + "_" + identity.optString("stock_id") + "_" + identity.optString("revision")) + source.optString("platforms");
    }
}
