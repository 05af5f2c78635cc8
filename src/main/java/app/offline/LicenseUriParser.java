/*
 * Turns a launch URI into AppParams according to its scheme. For "fancy" URIs with path /castle/
 * or /license/, the query is parsed into a content id. "plain" URIs are split into a page URL and
 * an optional stream URL, and any other scheme keeps the whole URI as the URL. parseFancy feeds
 * the query as JSON to a ParamsReader, then calls resolveIncludes, which fetches each listed
 * include and passes its content back to the reader. ParseTask runs parse off the main thread.
 */
package app.offline;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.params.AppParams;
import app.params.MediaSourceParser;
import app.params.ParamsReader;
import util.PathBuilder;

public final class LicenseUriParser extends MediaSourceParser
{
    public static final int PARSE_FAILED;

    static {
        PARSE_FAILED = 0;
    }

    public static AppParams parse(final Uri uri) throws JSONException {
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        final String scheme = uri.getScheme();
        AppParams params;
        // A URI without a scheme makes this string switch throw NullPointerException.
        switch (scheme) {
            case "fancy": {
                final String path = uri.getPath();
                if (!path.equals("/castle/") && !path.equals("/license/")) {
                    // Any other fancy path yields empty params with neither launchParam nor
                    // category set.
                    params = new AppParams();
                }
                else {
                    params = parseFancy(uri);
                    params.category = uri.getPath();
                }
                break;
            }
            case "plain": {
                params = new AppParams();
                String encodedSchemeSpecificPart = uri.getEncodedSchemeSpecificPart();
                if (!TextUtils.isEmpty(uri.getFragment())) {
                    // Uri keeps the text after '#' as the fragment, so it is joined back on after
                    // '#' to let the "#:" split find the separator.
                    encodedSchemeSpecificPart = PathBuilder.concat(encodedSchemeSpecificPart, "#").append(uri.getFragment()).toString();
                }
                // The parameter follows "#:" or its encoded form "%23:"
                final String[] parts = encodedSchemeSpecificPart.split(Pattern.quote("#:"), -1);
                if (2 <= parts.length) {
                    params.setUrl(parts[0]);
                    params.setStreamUrl(parts[1]);
                }
                else {
                    final String[] encodedParts = encodedSchemeSpecificPart.split(Pattern.quote("%23:"), -1);
                    if (2 > encodedParts.length) {
                        params.setUrl(encodedParts[0]);
                    }
                    else {
                        params.setUrl(encodedParts[0]);
                        params.setStreamUrl(encodedParts[1]);
                    }
                }
                params.launchParam = "plain";
                break;
            }
            case "download":
            default: {
                params = new AppParams();
                params.setUrl(uri.toString());
                params.launchParam = "download";
                break;
            }
        }
        return params;
    }

    public static AppParams parseFancy(final Uri uri) throws JSONException {
        final AppParams params = new AppParams();
        final JSONObject query = MediaSourceParser.parseQuery(uri.getEncodedQuery());
        final ParamsReader reader = new ParamsReader();
        // contentId is set only when the query parses and every include resolves; launchParam is
        // "fancy" either way.
        if (reader.parse(query.toString()) && resolveIncludes(reader)) {
            params.contentId = reader.build();
        }
        params.launchParam = "fancy";
        return params;
    }

    public static boolean resolveIncludes(final ParamsReader reader) {
        final ArrayList<String> includes = reader.includes;
        final int size = includes.size();
        // size is read once on entry, and after each include the recursive call walks
        // reader.includes again from its first entry. The first failed fetch or include makes
        // every level return false.
        for (int index = 0; index < size; index++) {
            if (!reader.include(MediaSourceParser.fetchUrlContent(includes.get(index)))) {
                return false;
            }
            if (!resolveIncludes(reader)) {
                return false;
            }
        }
        return true;
    }

    public static class ParseTask extends AsyncTask<Uri, AppParams, AppParams>
    {
        @Override
        public final AppParams doInBackground(final Uri[] array) {
            try {
                // Only the first URI is parsed. Any exception, including the
                // IllegalArgumentException thrown for a null URI, yields null.
                return parse(array[0]);
            }
            catch (Exception ex) {
                return null;
            }
        }
    }
}
