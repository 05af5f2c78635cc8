/*
 * parse must run first: it sets root, and include and build use it. Each included document is
 * merged with fill, so keys already present keep their values. includes is replaced after every
 * read with the URLs of the document just read, so a caller fetches those before the next include.
 * build strips default_urls and returns the text.
 */
package app.params;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads a castle spec (the JSON of a fancy link's query) and the documents its "default_urls"
 * include. A value given earlier wins over an included one.
 */
public final class ParamsReader {
    public JSONObject root;
    /**
     * The URLs the document read last includes.
     */
    public ArrayList<String> includes = new ArrayList<>();

    public final boolean parse(String json) {
        try {
            root = new JSONObject(json);
            // Nested values arrive from a link's query as JSON text.
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString also turns a value that is already an object or array into its text,
                // so such values are reparsed into an equal value.
                String value = root.optString(key).trim();
                if (value.startsWith("{") || value.startsWith("[")) {
                    // nextValue reads a single value; for example "[1,2]" becomes a two-element
                    // JSONArray.
                    root.put(key, new JSONTokener(value).nextValue());
                }
            }
            includes = readIncludes(root);
            return true;
        } catch (JSONException e) {
            // root was already replaced above, so a nested value that fails to parse leaves a
            // partly converted root behind a false result.
            return false;
        }
    }

    public final boolean include(String body) {
        try {
            JSONObject document = new JSONObject(body);
            // With a null root this throws NullPointerException, which the catch does not take.
            fill(root, document);
            // The previous URL list is replaced, not appended to.
            includes = readIncludes(document);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public final String build() {
        // Removes the key from root itself, so the includes list can no longer be read from root
        // afterwards.
        root.remove("default_urls");
        return root.toString();
    }

    /**
     * Target keys win; missing keys are copied; only object-in-object pairs recurse, and arrays
     * are never merged. Example: target {"a":1,"b":{"c":2}} with source {"a":9,"b":{"d":3},"e":4}
     * gives {"a":1,"b":{"c":2,"d":3},"e":4}.
     */
    public static void fill(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (!target.has(key)) {
                target.put(key, value);
            } else if (target.get(key) instanceof JSONObject && value instanceof JSONObject) {
                fill(target.getJSONObject(key), (JSONObject) value);
            }
        }
    }

    public static ArrayList<String> readIncludes(JSONObject document) {
        ArrayList<String> urls = new ArrayList<>();
        // A missing default_urls or one that is not an array gives an empty list.
        JSONArray array = document.optJSONArray("default_urls");
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }
}
