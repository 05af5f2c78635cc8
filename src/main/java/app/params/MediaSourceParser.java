/*
 * Turns an Android Uri into an AppParams describing what to play: the media URL, its stream type,
 * a license URL with its DRM UUID, and, for some links, heartbeat, metadata, bitrate and
 * per-platform source settings. parseSource dispatches on the scheme. "fancy" links carry settings
 * in a semicolon-separated query and may pull more JSON from remote default URLs. "plain" links
 * carry a media URL and an optional license URL, and any other link is treated as a direct media
 * URL. Stream types come from detectContentType, which sends a HEAD request and falls back to the
 * URL's extension; getStreamType then maps the MIME type to an ExoPlayer constant. Because
 * detectContentType and fetchUrlContent block on network I/O, parsing has to run off the Android
 * main thread, which ParseTask provides.
 */
package app.params;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.offline.LicenseUriParser;
import app.params.AppParams.BitrateParams;
import app.params.AppParams.HeartbeatParams;
import app.params.AppParams.MetadataParams;
import app.params.AppParams.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSourceParser {
    /**
     * Index of the first element. It is the start of every loop here and picks the first array
     * slot, such as the media URL piece of a split "plain" link or the single Uri handed to
     * ParseTask.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Builds a flat JSON object of string values from a query whose pairs are separated by ";"
     * rather than "&". Example: "a=b%3Dc;d;a=x+y" gives {"a":"x y"}: "d" has no "=" and is
     * dropped, and the second "a" overwrites the first, so the last duplicate wins. A null query
     * yields an empty object.
     */
    public static JSONObject parseQuery(String query) throws JSONException {
        JSONObject json = new JSONObject();
        if (query != null) {
            String[] params = query.split(";");
            for (String param : params) {
                // The non-greedy first group stops at the first "=", so a value may itself contain
                // "=": "k=a=b" gives key "k" and value "a=b". An empty key, as in "=v", is also
                // accepted.
                Matcher m = Pattern.compile("(.*?)=(.*)").matcher(param);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    if (value != null) {
                        try {
                            // URLDecoder also turns "+" into a space. If decoding fails, for
                            // instance on a "%" not followed by two hex digits, the stack trace is
                            // printed and the raw, still-encoded value is stored.
                            value = URLDecoder.decode(value, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    json.put(key, value);
                }
            }
        }
        return json;
    }

    /**
     * Passes every key of obj to paramSetter.setParam together with its value read through
     * getString, so a nested object or number arrives as its string form. Keys are visited in the
     * object's iteration order.
     */
    public static void decodeInto(JSONObject obj, AppParams.ParamSetter<?> paramSetter) throws JSONException {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = obj.getString(key);
            paramSetter.setParam(key, value);
        }
    }

    /**
     * Entry point for all link kinds. JSON errors in the query or in fetched default documents
     * propagate as JSONException, and network probes may run several times during one call.
     */
    public static AppParams parseSource(Uri uri) throws JSONException {
        AppParams info;
        if (uri != null) {
            // A null scheme is mapped to "" because a switch on a null String throws
            // NullPointerException; such a uri ends up in parseUrlSource.
            switch (uri.getScheme() != null ? uri.getScheme() : "") {
                case "fancy":
                    // Within "fancy", only the exact paths "/heartbeat/" and "/castle/", both
                    // slashes included, get special handling; any other path is parsed as a direct
                    // media URL.
                    switch (uri.getPath()) {
                        case "/heartbeat/":
                            info = new AppParams();

                            // The still-encoded query is used so that parseQuery splits on ";"
                            // before decoding. An encoded "%3B" inside a value therefore survives
                            // as a literal ";" in that value.
                            String query = uri.getEncodedQuery();
                            JSONObject json = parseQuery(query);
                            HeartbeatParams heartbeat = new HeartbeatParams();
                            // Query values are copied first so that they take precedence; the
                            // default document below only fills fields that still hold their unset
                            // values.
                            decodeInto(json, heartbeat);

                            // The isEmpty guard makes the first media_url found win; the same
                            // guard on the default document below keeps the query's URL over the
                            // default's.
                            if (json.has("media_url") && info.getUrl().isEmpty()) {
                                String mediaUri = json.getString("media_url");
                                info.setUrl(mediaUri);
                                // detectContentType may send a HEAD request to mediaUri before the
                                // type is mapped.
                                info.setType(getStreamType(detectContentType(mediaUri)));
                            }
                            if (json.has("license_url")) {
                                // getDrmUuid returns Widevine for any non-empty license URL, so an
                                // empty license_url yields the nil UUID.
                                info.setStreamUrl(json.getString("license_url"));
                                info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                            }
                            if (json.has("default_url")) {
                                // The default document is fetched with GET. A failed fetch returns
                                // "", which the JSONObject constructor rejects with JSONException,
                                // and that aborts the whole parse.
                                JSONObject jsonDefault = new JSONObject(fetchUrlContent(json.getString("default_url")));
                                HeartbeatParams heartbeatDefault = new HeartbeatParams();
                                decodeInto(jsonDefault, heartbeatDefault);

                                // Each field is replaced only while it holds the value treated as
                                // unset: 0 for startPosition, empty for heartbeatUrl and
                                // sessionCode, 15 for heartbeatInterval and 1000 for
                                // flushPoolCount. A query that explicitly gives one of these exact
                                // values is therefore still overridden by the default document.
                                long heartbeatBeats = heartbeatDefault.startPosition;
                                if (heartbeat.startPosition == 0) heartbeat.startPosition = heartbeatBeats;
                                String heartbeatUrl = heartbeatDefault.heartbeatUrl;
                                if (TextUtils.isEmpty(heartbeat.heartbeatUrl)) heartbeat.heartbeatUrl = heartbeatUrl;
                                Integer heartbeatQueue = heartbeatDefault.heartbeatInterval;
                                if (heartbeat.heartbeatInterval == 15) heartbeat.heartbeatInterval = heartbeatQueue;
                                Integer heartbeatTimeout = heartbeatDefault.flushPoolCount;
                                if (heartbeat.flushPoolCount == 1000) heartbeat.flushPoolCount = heartbeatTimeout;
                                String heartbeatToken = heartbeatDefault.sessionCode;
                                if (TextUtils.isEmpty(heartbeat.sessionCode)) heartbeat.sessionCode = heartbeatToken;

                                if (jsonDefault.has("media_url") && info.getUrl().isEmpty()) {
                                    String mediaUri = jsonDefault.getString("media_url");
                                    info.setUrl(mediaUri);
                                    info.setType(getStreamType(detectContentType(mediaUri)));
                                }
                                // Unlike media_url, license_url from the default document has no
                                // emptiness guard. When present, it replaces the one from the
                                // query and the DRM UUID is recomputed.
                                if (jsonDefault.has("license_url")) {
                                    info.setStreamUrl(jsonDefault.getString("license_url"));
                                    info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                                }
                            }
                            // The heartbeat settings are attached only after the defaults have
                            // been merged into them.
                            info.heartbeatParams = heartbeat;
                            break;
                        // Several query values here are themselves JSON text: heartbeat, metadata
                        // and extra as objects, media_sources as an array of source objects, and
                        // default_urls as an array of URLs.
                        case "/castle/":
                            info = new AppParams();

                            query = uri.getEncodedQuery();
                            json = parseQuery(query);
                            heartbeat = new HeartbeatParams();
                            // When a key is absent, the freshly built object stays in place, so
                            // the default merge below always has an object to fill.
                            if (json.has("heartbeat")) {
                                JSONObject jsonHeartbeat = new JSONObject(json.getString("heartbeat"));
                                heartbeat = new HeartbeatParams();
                                decodeInto(jsonHeartbeat, heartbeat);
                            }
                            MetadataParams metadata = new MetadataParams();
                            if (json.has("metadata")) {
                                JSONObject jsonMetadata = new JSONObject(json.getString("metadata"));
                                metadata = new MetadataParams();
                                decodeInto(jsonMetadata, metadata);
                            }
                            if (json.has("media_url") && info.getUrl().isEmpty()) {
                                String mediaUri = json.getString("media_url");
                                info.setUrl(mediaUri);
                                info.setType(getStreamType(detectContentType(mediaUri)));
                            }
                            if (json.has("license_url")) {
                                info.setStreamUrl(json.getString("license_url"));
                                info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                            }

                            // The "extra" object fills BitrateParams.
                            BitrateParams bitrate = new BitrateParams();
                            if (json.has("extra")) {
                                JSONObject jsonBitrate = new JSONObject(json.getString("extra"));
                                bitrate = new BitrateParams();
                                decodeInto(jsonBitrate, bitrate);
                            }
                            RemoteConfig mediaSources = new RemoteConfig();
                            if (json.has("media_sources")) {
                                String sources = json.getString("media_sources");
                                // parseMediaSources may send HEAD requests for entries that lack
                                // media_type.
                                mediaSources = parseMediaSources(sources);
                            }

                            // Each default URL only fills in what is still unset
                            if (json.has("default_urls")) {
                                // Defaults are fetched one at a time in array order, so the query
                                // beats all defaults and an earlier default beats a later one.
                                // Example: with default_urls ["A","B"], a title found only in B is
                                // taken from B, but if both give a title, A's wins. Every fetched
                                // body must parse as a JSON object, or the parse stops with
                                // JSONException.
                                String defaultUrls = json.getString("default_urls");
                                JSONArray jsonDefaults = new JSONArray();
                                if (defaultUrls != null) jsonDefaults = new JSONArray(defaultUrls);
                                int defaultUrlsLength = jsonDefaults.length();
                                for(int j = 0; j < defaultUrlsLength; j++) {
                                    JSONObject jsonDefault = new JSONObject(fetchUrlContent(jsonDefaults.getString(j)));

                                    if (jsonDefault.has("heartbeat")) {
                                        JSONObject jsonHeartbeat = new JSONObject(jsonDefault.getString("heartbeat"));
                                        HeartbeatParams heartbeatDefault = new HeartbeatParams();
                                        decodeInto(jsonHeartbeat, heartbeatDefault);

                                        // These are the same unset values as in the "/heartbeat/"
                                        // path, with the same effect on explicit 0, 15 or 1000
                                        // values.
                                        long heartbeatBeats = heartbeatDefault.startPosition;
                                        if (heartbeat.startPosition == 0) heartbeat.startPosition = heartbeatBeats;
                                        String heartbeatUrl = heartbeatDefault.heartbeatUrl;
                                        if (TextUtils.isEmpty(heartbeat.heartbeatUrl)) heartbeat.heartbeatUrl = heartbeatUrl;
                                        Integer heartbeatQueue = heartbeatDefault.heartbeatInterval;
                                        if (heartbeat.heartbeatInterval == 15) heartbeat.heartbeatInterval = heartbeatQueue;
                                        Integer heartbeatTimeout = heartbeatDefault.flushPoolCount;
                                        if (heartbeat.flushPoolCount == 1000) heartbeat.flushPoolCount = heartbeatTimeout;
                                        String heartbeatToken = heartbeatDefault.sessionCode;
                                        if (TextUtils.isEmpty(heartbeat.sessionCode)) heartbeat.sessionCode = heartbeatToken;
                                    }
                                    if (jsonDefault.has("metadata")) {
                                        JSONObject jsonMetadata = new JSONObject(jsonDefault.getString("metadata"));
                                        MetadataParams metadataDefault = new MetadataParams();
                                        decodeInto(jsonMetadata, metadataDefault);

                                        // Text fields count as unset when empty, and the thumbnail
                                        // and poster dimensions count as unset when 0.
                                        String metadataDate = metadataDefault.releaseDate;
                                        if (TextUtils.isEmpty(metadata.releaseDate)) metadata.releaseDate = metadataDate;
                                        String metadataTitle = metadataDefault.title;
                                        if (TextUtils.isEmpty(metadata.title)) metadata.title = metadataTitle;
                                        String metadataSubtitle = metadataDefault.subtitle;
                                        if (TextUtils.isEmpty(metadata.subtitle)) metadata.subtitle = metadataSubtitle;
                                        String metadataPoster = metadataDefault.thumbnailUrl;
                                        if (TextUtils.isEmpty(metadata.thumbnailUrl)) metadata.thumbnailUrl = metadataPoster;
                                        if (metadata.thumbnailWidth == 0) metadata.thumbnailWidth = metadataDefault.thumbnailWidth;
                                        if (metadata.thumbnailHeight == 0) metadata.thumbnailHeight = metadataDefault.thumbnailHeight;
                                        String metadataVendor = metadataDefault.posterUrl;
                                        if (TextUtils.isEmpty(metadata.posterUrl)) metadata.posterUrl = metadataVendor;
                                        if (metadata.posterWidth == 0) metadata.posterWidth = metadataDefault.posterWidth;
                                        if (metadata.posterHeight == 0) metadata.posterHeight = metadataDefault.posterHeight;
                                        String metadataArtist = metadataDefault.contentVendor;
                                        if (TextUtils.isEmpty(metadata.contentVendor)) metadata.contentVendor = metadataArtist;
                                        String metadataDescription = metadataDefault.contentDescription;
                                        if (TextUtils.isEmpty(metadata.contentDescription)) metadata.contentDescription = metadataDescription;
                                    }
                                    // Same first-wins guard: a media_url from the query or from an
                                    // earlier default is kept.
                                    if (jsonDefault.has("media_url") && info.getUrl().isEmpty()) {
                                        String mediaUri = jsonDefault.getString("media_url");
                                        info.setUrl(mediaUri);
                                        info.setType(getStreamType(detectContentType(mediaUri)));
                                    }
                                    // There is no guard here either, so the last default document
                                    // that has a license_url sets it, unless media_sources
                                    // supplies one after the merge.
                                    if (jsonDefault.has("license_url")) {
                                        info.setStreamUrl(jsonDefault.getString("license_url"));
                                        info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                                    }

                                    if (jsonDefault.has("extra")) {
                                        JSONObject jsonBitrate = new JSONObject(jsonDefault.getString("extra"));
                                        BitrateParams bitrateDefault = new BitrateParams();
                                        decodeInto(jsonBitrate, bitrateDefault);

                                        // URLs count as unset when empty, while the numeric limits
                                        // and features count as unset only when null, so an
                                        // explicit 0 from the query is kept.
                                        String bitrateUrlAd = bitrateDefault.adUrl;
                                        if (TextUtils.isEmpty(bitrate.adUrl)) bitrate.adUrl = bitrateUrlAd;
                                        String bitrateUrlClose = bitrateDefault.onCloseUrl;
                                        if (TextUtils.isEmpty(bitrate.onCloseUrl)) bitrate.onCloseUrl = bitrateUrlClose;
                                        Integer bitrateInitial = bitrateDefault.maxInitialBitrate;
                                        if (bitrate.maxInitialBitrate == null) bitrate.maxInitialBitrate = bitrateInitial;
                                        Integer bitrateMin = bitrateDefault.minDurationForQualityIncreaseMs;
                                        if (bitrate.minDurationForQualityIncreaseMs == null) bitrate.minDurationForQualityIncreaseMs = bitrateMin;
                                        Integer bitrateMax = bitrateDefault.maxDurationForQualityDecreaseMs;
                                        if (bitrate.maxDurationForQualityDecreaseMs == null) bitrate.maxDurationForQualityDecreaseMs = bitrateMax;
                                        String bitrateOptions = bitrateDefault.features;
                                        if (bitrate.features == null) bitrate.features = bitrateOptions;
                                    }
                                    if (jsonDefault.has("media_sources")) {
                                        String defaultSources = jsonDefault.getString("media_sources");
                                        RemoteConfig mediaSource = parseMediaSources(defaultSources);

                                        // Per-platform URLs are filled when empty, and stream
                                        // types when they still equal C.TYPE_OTHER, the value
                                        // getStreamType returns for unknown or missing types.
                                        String sourceUrl = mediaSource.mediaUrl;
                                        if (TextUtils.isEmpty(mediaSources.mediaUrl)) mediaSources.mediaUrl = sourceUrl;
                                        String licenseUrl = mediaSource.licenseUrl;
                                        if (TextUtils.isEmpty(mediaSources.licenseUrl)) mediaSources.licenseUrl = licenseUrl;
                                        int contentType = mediaSource.streamType;
                                        if (mediaSources.streamType == C.TYPE_OTHER) mediaSources.streamType = contentType;
                                        String secondaryUrl = mediaSource.castMediaUrl;
                                        if (TextUtils.isEmpty(mediaSources.castMediaUrl)) mediaSources.castMediaUrl = secondaryUrl;
                                        String secondaryUrl2 = mediaSource.castLicenseUrl;
                                        if (TextUtils.isEmpty(mediaSources.castLicenseUrl)) mediaSources.castLicenseUrl = secondaryUrl2;
                                        int secondaryContent = mediaSource.castStreamType;
                                        if (mediaSources.castStreamType == C.TYPE_OTHER) mediaSources.castStreamType = secondaryContent;
                                        String backupUrl = mediaSource.tvMediaUrl;
                                        if (TextUtils.isEmpty(mediaSources.tvMediaUrl)) mediaSources.tvMediaUrl = backupUrl;
                                        String backupUrl2 = mediaSource.tvLicenseUrl;
                                        if (TextUtils.isEmpty(mediaSources.tvLicenseUrl)) mediaSources.tvLicenseUrl = backupUrl2;
                                        int backupContent = mediaSource.tvStreamType;
                                        if (mediaSources.tvStreamType == C.TYPE_OTHER) mediaSources.tvStreamType = backupContent;
                                    }
                                }
                            }
                            info.heartbeatParams = heartbeat;
                            info.metadata = metadata;
                            info.bitrateParams = bitrate;
                            info.remoteConfig = mediaSources;

                            // This runs after all merging, so a media URL from media_sources
                            // overrides any media_url from the query or the defaults. An explicit
                            // media_type is used before the URL is probed.
                            String sourceUrl = mediaSources.mediaUrl;
                            if (!TextUtils.isEmpty(sourceUrl)) {
                                info.setUrl(sourceUrl);
                                String contentType = mediaSources.mediaType;
                                if (TextUtils.isEmpty(contentType)) {
                                    contentType = detectContentType(sourceUrl);
                                }
                                info.setType(getStreamType(contentType));
                            }
                            // Likewise, a license URL from media_sources wins over every
                            // license_url seen earlier.
                            String licenseUrl = mediaSources.licenseUrl;
                            if (!TextUtils.isEmpty(licenseUrl)) {
                                info.setStreamUrl(licenseUrl);
                                info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                            }
                            String secondaryUrl = mediaSources.castMediaUrl;
                            if (!TextUtils.isEmpty(secondaryUrl)) {
                                if (TextUtils.isEmpty(info.label)) info.label = secondaryUrl;
                                String secondaryContent = mediaSources.castMediaType;
                                if (TextUtils.isEmpty(secondaryContent)) {
                                    secondaryContent = detectContentType(secondaryUrl);
                                }
                                if (TextUtils.isEmpty(info.extra)) info.extra = secondaryContent;
                                int contentType = getStreamType(secondaryContent);
                                if (info.bitrate == C.TYPE_OTHER) info.bitrate = contentType;
                            }
                            String artistUrl = mediaSources.castLicenseUrl;
                            if (!TextUtils.isEmpty(artistUrl)) {
                                if (TextUtils.isEmpty(info.title)) info.title = artistUrl;
                                UUID artistLicense = getDrmUuid(info.getTitle());
                                if (info.altDrmUuid.equals(C.UUID_NIL)) info.altDrmUuid = artistLicense;
                            }

                            // The original uri goes to LicenseUriParser.parseFancy. Only the
                            // contentId of its result is used, passed through ManifestLoader to
                            // produce info.contentId.
                            AppParams license = LicenseUriParser.parseFancy(uri);
                            ManifestLoader config = new ManifestLoader();
                            config.setContentId(license.contentId);
                            info.contentId = config.build();
                            break;
                        default:
                            // Any other "fancy" path is handled like an unrecognized scheme.
                            info = parseUrlSource(uri);
                            break;
                    }
                    break;
                // A "plain" link is a media URL written directly after the scheme, optionally
                // followed by "#:" and a license URL.
                case "plain":
                    info = new AppParams();

                    String url = uri.getEncodedSchemeSpecificPart();
                    if (!TextUtils.isEmpty(uri.getFragment())) {
                        url = new StringBuilder(url).append("#").append(uri.getFragment()).toString();
                    }

                    // The license URL follows the media URL after "#:"
                    String[] params = url.split(Pattern.quote("#:"), -1);
                    // The -1 limit keeps empty trailing pieces, so "x#:" still splits into "x" and
                    // an empty license URL. If the separator appears more than once, only the
                    // first two pieces are used.
                    if (2 <= params.length) {
                        info.setUrl(params[0]);
                        info.setStreamUrl(params[1]);
                    } else {
                        // This handles links where the "#" arrived percent-encoded as "%23", which
                        // Uri does not treat as a fragment separator.
                        params = url.split(Pattern.quote("%23:"), -1);
                        if (2 <= params.length) {
                            info.setUrl(params[0]);
                            info.setStreamUrl(params[1]);
                        } else {
                            // With no separator, the whole text is the media URL and the license
                            // URL is left as AppParams had it.
                            info.setUrl(params[0]);
                        }
                    }

                    // In every branch, params[0] is the media URL, so the stream type is detected
                    // from it alone.
                    info.setType(getStreamType(detectContentType(params[DEFAULT_INDEX])));
                    info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                    break;
                default:
                    info = parseUrlSource(uri);
                    break;
            }
        } else {
            // A null uri is rejected with an IllegalArgumentException that carries no message.
            throw new IllegalArgumentException();
        }
        return info;
    }

    /**
     * Returns a lower-cased MIME type for source, with the adaptive streaming types normalized, or
     * "" when nothing is known. The server's answer to a HEAD request is read first; the URL text
     * is used only when that answer is not an adaptive type.
     */
    public static String detectContentType(String source) {
         String contentType = "";
         try {
             URL url = new URL(source);
             HttpURLConnection connection = (HttpURLConnection) url.openConnection();
             connection.setRequestMethod("HEAD");
             connection.connect();
             // Headers are read by index until getHeaderField returns null. Index 0 is typically
             // the status line, whose key is null, hence the null check on the name.
             for (int i = DEFAULT_INDEX; ; i++) {
                 String contentValue = connection.getHeaderField(i);
                 if (contentValue == null) break;
                 String contentName = connection.getHeaderFieldKey(i);
                 if (contentName != null && contentName.equalsIgnoreCase("Content-Type")) {
                     // The raw value is kept with its parameters, so "application/dash+xml;
                     // charset=utf-8" matches none of the cases below and falls to the extension
                     // check.
                     contentType = contentValue.toLowerCase();
                     break;
                 }
             }
             connection.disconnect();
         } catch (Exception ignored) {
             // No answer (a local file, an unreachable host): the extension below decides.
         }
         // Example: a server answer of "application/x-mpegurl" becomes
         // "application/vnd.apple.mpegurl", and "application/vnd.ms-ss" becomes
         // "application/vnd.ms-sstr+xml". The two other canonical adaptive types pass through
         // unchanged.
         switch (contentType) {
             case "application/dash+xml":
             case "application/vnd.ms-sstr+xml":
                 break;
             case "application/vnd.ms-ss":
                 contentType = "application/vnd.ms-sstr+xml";
                 break;
             case "application/x-mpegurl":
             case "application/vnd.apple.mpegurl":
                 contentType = "application/vnd.apple.mpegurl";
                 break;
             default:
                 // Guess from the URL's extension, else keep the server's type
                 source = source.toLowerCase();
                 if (source.contains(".mpd")) {
                     contentType = "application/dash+xml";
                 } else if (source.endsWith(".ism")) {
                     contentType = "application/vnd.ms-sstr+xml";
                 } else if (source.endsWith(".m3u8")) {
                     contentType = "application/vnd.apple.mpegurl";
                 } else if (source.endsWith(".mp4")) {
                     contentType = "video/mp4";
                 }
                 break;
         }
         return contentType;
    }

    /**
     * Returns Widevine for any non-empty license URL and C.UUID_NIL for an empty one; the URL
     * itself is not inspected. A null argument throws NullPointerException.
     */
    public static UUID getDrmUuid(String licenseServer) {
        if (!licenseServer.isEmpty()) {
            return C.WIDEVINE_UUID;
        } else {
            return C.UUID_NIL;
        }
    }

    /**
     * Maps exactly the three canonical types produced by detectContentType to C.TYPE_DASH,
     * C.TYPE_SS and C.TYPE_HLS. Everything else, including "video/mp4" and "", becomes
     * C.TYPE_OTHER, the ExoPlayer type for progressive media. A null argument throws
     * NullPointerException.
     */
    public static int getStreamType(String contentType) {
        switch (contentType) {
            case "application/dash+xml":
                return C.TYPE_DASH;
            case "application/vnd.ms-sstr+xml":
                return C.TYPE_SS;
            case "application/vnd.apple.mpegurl":
                return C.TYPE_HLS;
            default:
                return C.TYPE_OTHER;
        }
    }

    /**
     * Runs parseSource on a background thread, since Android rejects network access on the main
     * thread. Only the first Uri is parsed. Any exception, including IllegalArgumentException for
     * a null Uri or JSONException from bad JSON, produces a null result that receivers must
     * handle.
     */
    public static class ParseTask extends AsyncTask<Uri, Void, AppParams> {
        @Override
        protected AppParams doInBackground(Uri... params) {
            AppParams info = null;
            try {
                info = parseSource(params[DEFAULT_INDEX]);
            } catch (Exception ignored) { }
            return info;
        }
    }

    /**
     * Downloads uri with GET and returns the body as text. It returns "" when the URL is malformed
     * or any IOException occurs, including HTTP error statuses, for which getInputStream throws.
     * content is assigned only after the whole body is read, so a failure mid-read also yields "".
     * Bytes are decoded with the platform default charset, which is UTF-8 on Android.
     */
    public static String fetchUrlContent(String uri) {
        String content = "";
        URL url;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            return content;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream input = connection.getInputStream();
            content = new String(Util.toByteArray(input));
            input.close();
            connection.disconnect();
        } catch (IOException ignored) { }
        return content;
    }

    // Takes the first source for each platform: Android, GoogleCast and AndroidTV
    public static RemoteConfig parseMediaSources(String mediaSources) throws JSONException {
        // Every array entry must be a JSON object, or the cast throws ClassCastException. Three
        // passes, for Android, GoogleCast and AndroidTV in turn, each take the first entry that
        // has no "platforms" list or lists that platform, compared case-insensitively. Example:
        // [{"platforms":["GoogleCast"],"media_url":"A"},{"media_url":"B"}] gives Android "B",
        // GoogleCast "A" and AndroidTV "B".
        JSONArray jsonSources = new JSONArray(mediaSources);
        RemoteConfig jsonConfig = new RemoteConfig();
        for (int i = DEFAULT_INDEX; i < jsonSources.length(); i++) {
            JSONObject jsonParams = (JSONObject) jsonSources.get(i);

            boolean isDefault = true;
            if (jsonParams.has("platforms")) {
                isDefault = false;
                JSONArray jsonProviders = jsonParams.getJSONArray("platforms");
                for (int j = DEFAULT_INDEX; j < jsonProviders.length(); j++) {
                    if (jsonProviders.get(j).toString().equalsIgnoreCase("Android")) {
                        isDefault = true;
                        break;
                    }
                }
            }
            if (isDefault) {
                if (jsonParams.has("media_url")) {
                    String mediaUrl = jsonParams.getString("media_url");
                    if (TextUtils.isEmpty(jsonConfig.mediaUrl)) jsonConfig.mediaUrl = mediaUrl;
                }
                if (jsonParams.has("license_url")) {
                    String licenseUrl = jsonParams.getString("license_url");
                    if (TextUtils.isEmpty(jsonConfig.licenseUrl)) jsonConfig.licenseUrl = licenseUrl;
                }
                if (jsonParams.has("media_type")) {
                    String contentType = jsonParams.getString("media_type");
                    if (TextUtils.isEmpty(jsonConfig.mediaType)) jsonConfig.mediaType = contentType;
                }
                // Without media_type, the type is probed over the network; an entry with neither
                // media_type nor media_url makes getString throw JSONException.
                String contentType = jsonParams.has("media_type")
                        ? jsonParams.getString("media_type")
                        : detectContentType(jsonParams.getString("media_url"));
                int streamType = getStreamType(contentType);
                if (jsonConfig.streamType == C.TYPE_OTHER) jsonConfig.streamType = streamType;
                // break ends the pass at the first matching entry, so later entries never fill a
                // field the chosen entry left out.
                break;
            }
        }
        // Same selection for "GoogleCast", filling the cast fields.
        for (int i = DEFAULT_INDEX; i < jsonSources.length(); i++) {
            JSONObject jsonParams = (JSONObject) jsonSources.get(i);

            boolean isDefault = true;
            if (jsonParams.has("platforms")) {
                isDefault = false;
                JSONArray jsonProviders = jsonParams.getJSONArray("platforms");
                for (int j = DEFAULT_INDEX; j < jsonProviders.length(); j++) {
                    if (jsonProviders.get(j).toString().equalsIgnoreCase("GoogleCast")) {
                        isDefault = true;
                        break;
                    }
                }
            }
            if (isDefault) {
                if (jsonParams.has("media_url")) {
                    String mediaUrl = jsonParams.getString("media_url");
                    if (TextUtils.isEmpty(jsonConfig.castMediaUrl)) jsonConfig.castMediaUrl = mediaUrl;
                }
                if (jsonParams.has("license_url")) {
                    String licenseUrl = jsonParams.getString("license_url");
                    if (TextUtils.isEmpty(jsonConfig.castLicenseUrl)) jsonConfig.castLicenseUrl = licenseUrl;
                }
                if (jsonParams.has("media_type")) {
                    String contentType = jsonParams.getString("media_type");
                    if (TextUtils.isEmpty(jsonConfig.castMediaType)) jsonConfig.castMediaType = contentType;
                }
                String contentType = jsonParams.has("media_type")
                    ? jsonParams.getString("media_type")
                    : detectContentType(jsonParams.getString("media_url"));
                int streamType = getStreamType(contentType);
                if (jsonConfig.castStreamType == C.TYPE_OTHER) jsonConfig.castStreamType = streamType;
                break;
            }
        }
        // Same selection for "AndroidTV", filling the tv fields.
        for (int i = DEFAULT_INDEX; i < jsonSources.length(); i++) {
            JSONObject jsonParams = (JSONObject) jsonSources.get(i);

            boolean isDefault = true;
            if (jsonParams.has("platforms")) {
                isDefault = false;
                JSONArray jsonProviders = jsonParams.getJSONArray("platforms");
                for (int j = DEFAULT_INDEX; j < jsonProviders.length(); j++) {
                    if (jsonProviders.get(j).toString().equalsIgnoreCase("AndroidTV")) {
                        isDefault = true;
                        break;
                    }
                }
            }
            if (isDefault) {
                if (jsonParams.has("media_url")) {
                    String mediaUrl = jsonParams.getString("media_url");
                    if (TextUtils.isEmpty(jsonConfig.tvMediaUrl)) jsonConfig.tvMediaUrl = mediaUrl;
                }
                if (jsonParams.has("license_url")) {
                    String licenseUrl = jsonParams.getString("license_url");
                    if (TextUtils.isEmpty(jsonConfig.tvLicenseUrl)) jsonConfig.tvLicenseUrl = licenseUrl;
                }
                if (jsonParams.has("media_type")) {
                    String contentType = jsonParams.getString("media_type");
                    if (TextUtils.isEmpty(jsonConfig.tvMediaType)) jsonConfig.tvMediaType = contentType;
                }
                String contentType = jsonParams.has("media_type")
                    ? jsonParams.getString("media_type")
                    : detectContentType(jsonParams.getString("media_url"));
                int streamType = getStreamType(contentType);
                if (jsonConfig.tvStreamType == C.TYPE_OTHER) jsonConfig.tvStreamType = streamType;
                break;
            }
        }
        return jsonConfig;
    }

    public static AppParams parseUrlSource(Uri uri) {
        AppParams info = new AppParams();

        String url = uri.toString();
        if (uri.getScheme() == null) {
            url = "file://" + uri;
        }
        info.setUrl(url);
        info.setType(getStreamType(detectContentType(url)));
        return info;
    }
}
