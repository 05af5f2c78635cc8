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
import app.params.AppParams.MediaMetadata2;
import app.params.AppParams.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSourceParser {
    public static final int DEFAULT_INDEX = 0;

    public static JSONObject parseQuery(String query) throws JSONException {
        JSONObject json = new JSONObject();
        if (query != null) {
            String[] params = query.split(";");
            for (String param : params) {
                Matcher m = Pattern.compile("(.*?)=(.*)").matcher(param);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    if (value != null) {
                        try {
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

    public static void decodeInto(JSONObject obj, AppParams.ParamSetter<?> paramSetter) throws JSONException {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = obj.getString(key);
            if (value != null) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            paramSetter.setParam(key, value);
        }
    }

    public static AppParams parseSource(Uri uri) throws JSONException {
        AppParams info;
        if (uri != null) {
            switch (uri.getScheme()) {
                case "fancy":
                    switch (uri.getPath()) {
                        case "/heartbeat/":
                            info = new AppParams();

                            String query = uri.getEncodedQuery();
                            JSONObject json = parseQuery(query);
                            HeartbeatParams heartbeat = new HeartbeatParams();
                            decodeInto(json, heartbeat);

                            if (json.has("media_url") && info.getUrl().isEmpty()) {
                                String mediaUri = json.getString("media_url");
                                info.setUrl(mediaUri);
                                info.setType(getStreamType(detectContentType(mediaUri)));
                            }
                            if (json.has("license_url")) {
                                info.setStreamUrl(json.getString("license_url"));
                                info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                            }
                            if (json.has("default_url")) {
                                JSONObject jsonDefault = new JSONObject(fetchUrlContent(json.getString("default_url")));
                                HeartbeatParams heartbeatDefault = new HeartbeatParams();
                                decodeInto(jsonDefault, heartbeatDefault);

                                long heartbeatBeats = heartbeatDefault.beats;
                                if (heartbeat.beats == 0) heartbeat.beats = heartbeatBeats;
                                String heartbeatUrl = heartbeatDefault.url;
                                if (TextUtils.isEmpty(heartbeat.url)) heartbeat.url = heartbeatUrl;
                                Integer heartbeatQueue = heartbeatDefault.queueSize;
                                if (heartbeat.queueSize == 15) heartbeat.queueSize = heartbeatQueue;
                                Integer heartbeatTimeout = heartbeatDefault.timeout;
                                if (heartbeat.timeout == 1000) heartbeat.timeout = heartbeatTimeout;
                                String heartbeatToken = heartbeatDefault.token;
                                if (TextUtils.isEmpty(heartbeat.token)) heartbeat.token = heartbeatToken;

                                if (jsonDefault.has("media_url") && info.getUrl().isEmpty()) {
                                    String mediaUri = jsonDefault.getString("media_url");
                                    info.setUrl(mediaUri);
                                    info.setType(getStreamType(detectContentType(mediaUri)));
                                }
                                if (jsonDefault.has("license_url")) {
                                    info.setStreamUrl(jsonDefault.getString("license_url"));
                                    info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                                }
                            }
                            info.heartbeat = heartbeat;
                            break;
                        case "/castle/":
                            info = new AppParams();

                            query = uri.getEncodedQuery();
                            json = parseQuery(query);
                            heartbeat = new HeartbeatParams();
                            if (json.has("heartbeat")) {
                                JSONObject jsonHeartbeat = new JSONObject(json.getString("heartbeat"));
                                heartbeat = new HeartbeatParams();
                                decodeInto(jsonHeartbeat, heartbeat);
                            }
                            MediaMetadata2 metadata = new MediaMetadata2();
                            if (json.has("metadata")) {
                                JSONObject jsonMetadata = new JSONObject(json.getString("metadata"));
                                metadata = new MediaMetadata2();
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

                            BitrateParams bitrate = new BitrateParams();
                            if (json.has("extra")) {
                                JSONObject jsonBitrate = new JSONObject(json.getString("extra"));
                                bitrate = new BitrateParams();
                                decodeInto(jsonBitrate, bitrate);
                            }
                            RemoteConfig mediaSources = new RemoteConfig();
                            if (json.has("media_sources")) {
                                String sources = json.getString("media_sources");
                                mediaSources = parseMediaSources(sources);
                            }

                            // Each default URL only fills in what is still unset
                            if (json.has("default_urls")) {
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

                                        long heartbeatBeats = heartbeatDefault.beats;
                                        if (heartbeat.beats == 0) heartbeat.beats = heartbeatBeats;
                                        String heartbeatUrl = heartbeatDefault.url;
                                        if (TextUtils.isEmpty(heartbeat.url)) heartbeat.url = heartbeatUrl;
                                        Integer heartbeatQueue = heartbeatDefault.queueSize;
                                        if (heartbeat.queueSize == 15) heartbeat.queueSize = heartbeatQueue;
                                        Integer heartbeatTimeout = heartbeatDefault.timeout;
                                        if (heartbeat.timeout == 1000) heartbeat.timeout = heartbeatTimeout;
                                        String heartbeatToken = heartbeatDefault.token;
                                        if (TextUtils.isEmpty(heartbeat.token)) heartbeat.token = heartbeatToken;
                                    }
                                    if (jsonDefault.has("metadata")) {
                                        JSONObject jsonMetadata = new JSONObject(jsonDefault.getString("metadata"));
                                        MediaMetadata2 metadataDefault = new MediaMetadata2();
                                        decodeInto(jsonMetadata, metadataDefault);

                                        String metadataDate = metadataDefault.date;
                                        if (TextUtils.isEmpty(metadata.date)) metadata.date = metadataDate;
                                        String metadataTitle = metadataDefault.title;
                                        if (TextUtils.isEmpty(metadata.title)) metadata.title = metadataTitle;
                                        String metadataSubtitle = metadataDefault.subtitle;
                                        if (TextUtils.isEmpty(metadata.subtitle)) metadata.subtitle = metadataSubtitle;
                                        String metadataPoster = metadataDefault.poster;
                                        if (TextUtils.isEmpty(metadata.poster)) metadata.poster = metadataPoster;
                                        metadata.posterWidth = metadataDefault.posterWidth;
                                        metadata.posterHeight = metadataDefault.posterHeight;
                                        String metadataVendor = metadataDefault.vendor;
                                        if (TextUtils.isEmpty(metadata.vendor)) metadata.vendor = metadataVendor;
                                        metadata.vendorWidth = metadataDefault.vendorWidth;
                                        metadata.vendorHeight = metadataDefault.vendorHeight;
                                        String metadataArtist = metadataDefault.artist;
                                        if (TextUtils.isEmpty(metadata.artist)) metadata.artist = metadataArtist;
                                        String metadataDescription = metadataDefault.description;
                                        if (TextUtils.isEmpty(metadata.description)) metadata.description = metadataDescription;
                                    }
                                    if (jsonDefault.has("media_url") && info.getUrl().isEmpty()) {
                                        String mediaUri = jsonDefault.getString("media_url");
                                        info.setUrl(mediaUri);
                                        info.setType(getStreamType(detectContentType(mediaUri)));
                                    }
                                    if (jsonDefault.has("license_url")) {
                                        info.setStreamUrl(jsonDefault.getString("license_url"));
                                        info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                                    }

                                    if (jsonDefault.has("extra")) {
                                        JSONObject jsonBitrate = new JSONObject(jsonDefault.getString("extra"));
                                        BitrateParams bitrateDefault = new BitrateParams();
                                        decodeInto(jsonBitrate, bitrateDefault);

                                        String bitrateUrlAd = bitrateDefault.adUrl;
                                        if (TextUtils.isEmpty(bitrate.adUrl)) bitrate.adUrl = bitrateUrlAd;
                                        String bitrateUrlClose = bitrateDefault.closeUrl;
                                        if (TextUtils.isEmpty(bitrate.closeUrl)) bitrate.closeUrl = bitrateUrlClose;
                                        Integer bitrateInitial = bitrateDefault.initialBitrate;
                                        if (bitrate.initialBitrate == null) bitrate.initialBitrate = bitrateInitial;
                                        Integer bitrateMin = bitrateDefault.minBitrate;
                                        if (bitrate.minBitrate == null) bitrate.minBitrate = bitrateMin;
                                        Integer bitrateMax = bitrateDefault.maxBitrate;
                                        if (bitrate.maxBitrate == null) bitrate.maxBitrate = bitrateMax;
                                        String bitrateOptions = bitrateDefault.options;
                                        if (bitrate.options == null) bitrate.options = bitrateOptions;
                                    }
                                    if (jsonDefault.has("media_sources")) {
                                        String defaultSources = jsonDefault.getString("media_sources");
                                        RemoteConfig mediaSource = parseMediaSources(defaultSources);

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
                            info.heartbeat = heartbeat;
                            info.metadata = metadata;
                            info.extra = bitrate;
                            info.mediaSources = mediaSources;

                            String sourceUrl = mediaSources.mediaUrl;
                            if (!TextUtils.isEmpty(sourceUrl)) {
                                info.setUrl(sourceUrl);
                                String contentType = mediaSources.mediaType;
                                if (TextUtils.isEmpty(contentType)) {
                                    contentType = detectContentType(sourceUrl);
                                }
                                info.setType(getStreamType(contentType));
                            }
                            String licenseUrl = mediaSources.licenseUrl;
                            if (!TextUtils.isEmpty(licenseUrl)) {
                                info.setStreamUrl(licenseUrl);
                                info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                            }
                            String secondaryUrl = mediaSources.castMediaUrl;
                            if (!TextUtils.isEmpty(secondaryUrl)) {
                                if (TextUtils.isEmpty(info.castUrl)) info.castUrl = secondaryUrl;
                                String secondaryContent = mediaSources.castMediaType;
                                if (TextUtils.isEmpty(secondaryContent)) {
                                    secondaryContent = detectContentType(secondaryUrl);
                                }
                                String metadataType = detectContentType(secondaryUrl);
                                if (TextUtils.isEmpty(info.castMimeType)) info.castMimeType = metadataType;
                                int contentType = getStreamType(secondaryContent);
                                if (info.castType == C.TYPE_OTHER) info.castType = contentType;
                            }
                            String artistUrl = mediaSources.castLicenseUrl;
                            if (!TextUtils.isEmpty(artistUrl)) {
                                if (TextUtils.isEmpty(info.castLicenseUrl)) info.castLicenseUrl = artistUrl;
                                UUID artistLicense = getDrmUuid(info.getTitle());
                                if (info.castDrmUuid.equals(C.UUID_NIL)) info.castDrmUuid = artistLicense;
                            }

                            AppParams license = LicenseUriParser.parseFancyUri(uri);
                            ManifestLoader config = new ManifestLoader();
                            config.setContentId(license.contentId);
                            info.contentId = config.build();
                            break;
                        default:
                            info = parseUrlSource(uri);
                            break;
                    }
                    break;
                case "plain":
                    info = new AppParams();

                    String url = uri.getEncodedSchemeSpecificPart();
                    if (!TextUtils.isEmpty(uri.getFragment())) {
                        url = new StringBuilder(url).append("#").append(uri.getFragment()).toString();
                    }

                    // The license URL follows the media URL after "#:"
                    String[] params = url.split(Pattern.quote("#:"), -1);
                    if (2 <= params.length) {
                        info.setUrl(params[0]);
                        info.setStreamUrl(params[1]);
                    } else {
                        params = url.split(Pattern.quote("%23:"), -1);
                        if (2 <= params.length) {
                            info.setUrl(params[0]);
                            info.setStreamUrl(params[1]);
                        } else {
                            info.setUrl(params[0]);
                        }
                    }

                    info.setType(getStreamType(detectContentType(params[DEFAULT_INDEX])));
                    info.setDrmUuid(getDrmUuid(info.getStreamUrl()));
                    break;
                default:
                    info = parseUrlSource(uri);
                    break;
            }
        } else {
            throw new IllegalArgumentException();
        }
        return info;
    }

    public static String detectContentType(String source) {
         String contentType = "";
         try {
             URL url = new URL(source);
             HttpURLConnection connection = (HttpURLConnection) url.openConnection();
             connection.setRequestMethod("HEAD");
             connection.connect();
             for (int i = DEFAULT_INDEX; ; i++) {
                 String contentValue = connection.getHeaderField(i);
                 if (contentValue == null) break;
                 String contentName = connection.getHeaderFieldKey(i);
                 if (contentName != null && contentName.equalsIgnoreCase("Content-Type")) {
                     contentType = contentValue.toLowerCase();
                     break;
                 }
             }
         } catch (Exception ignored) {
             return "";
         }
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

    public static UUID getDrmUuid(String licenseServer) {
        if (!licenseServer.isEmpty()) {
            return C.WIDEVINE_UUID;
        } else {
            return C.UUID_NIL;
        }
    }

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
        } catch (IOException ignored) { }
        return content;
    }

    // Takes the first source for each platform: Android, GoogleCast and AndroidTV
    public static RemoteConfig parseMediaSources(String mediaSources) throws JSONException {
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
                String contentType = jsonParams.has("media_type")
                        ? jsonParams.getString("media_type")
                        : detectContentType(jsonParams.getString("media_url"));
                int streamType = getStreamType(contentType);
                if (jsonConfig.streamType == C.TYPE_OTHER) jsonConfig.streamType = streamType;
                break;
            }
        }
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
