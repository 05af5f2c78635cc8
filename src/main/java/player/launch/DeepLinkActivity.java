/*
 * Treats a view intent as a deep link, passes it on to another screen and then finishes without
 * showing anything. onCreate creates the LinkHelper that the home launch methods rely on.
 * handleIntent then routes on the request's action to the home screen, the offline home, the
 * streaming player, an external viewer or the developer-option switch. Any other intent opens the
 * home screen directly.
 */
package player.launch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.player.PlayerHub;

import launch.DeepLinkRequest;
import prefs.PreferenceWriter;
import devsupport.PreferenceHelper;

import util.LinkHelper;

public abstract class DeepLinkActivity extends Activity {
    public LinkHelper delegate;

    /**
     * Splits on ';', not '&', and the lazy key group stops at the first '='. So
     * "developer_options_enabled=true;note=a%20b=c" gives developer_options_enabled=true and
     * note=a b=c. Entries without '=' are skipped, a repeated key keeps its last value, a value
     * that fails to decode stays raw, and a null query gives an empty map.
     */
    public static HashMap parseQuery(String query) {
        HashMap hashMap = new HashMap();
        if (query != null) {
            for (String entry : query.split(";")) {
                Matcher matcher = Pattern.compile("(.*?)=(.*)").matcher(entry);
                if (matcher.find()) {
                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    if (value != null) {
                        try {
                            value = URLDecoder.decode(value, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    hashMap.put(key, value);
                }
            }
        }
        return hashMap;
    }

    public void handleIntent(DeepLinkRequest request) {
        String type = (String) request.action;
        // A switch on a null String throws, so a missing action becomes "" and falls to the
        // default branch.
        if (type == null) {
            type = "";
        }
        String url = (String) request.data;
        switch (type) {
            case "offline":
            // Both actions open the home screen and pass the action name as the offline_scheme
            // extra.
            case "download":
                startOfflineHome(url, type);
                break;
            case "browse":
                startHome(url);
                break;
            case "streaming":
                startStreaming(url);
                break;
            case "external.browse":
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case "system":
                // Only a URL whose path is exactly "/config/" does anything here, and its query is
                // read as developer options. Any other system URL starts nothing.
                if (!url.isEmpty() && Uri.parse(url).normalizeScheme().getPath() != null) {
                    String path = Uri.parse(url).normalizeScheme().getPath();
                    if (path.equals("/config/")) {
                        applyDeveloperOptions(Uri.parse(url).getQuery());
                        break;
                    }
                }
                break;
            default:
                startHome("");
                break;
        }
    }

    public final void startHome(String url) {
        try {
            Intent intent = new Intent(this, this.delegate.homeActivityClass());
            intent.setData(Uri.parse(url));
            // With SINGLE_TOP, a home instance already on top of the task receives the intent
            // instead of having a second copy stacked on it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // If the home class cannot be found, the URL is offered to any app that can view it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public final void startOfflineHome(String url, String scheme) {
        try {
            Class<?> cls = this.delegate.homeActivityClass();
            Intent intent = new Intent(this, cls);
            intent.setData(Uri.parse(url));
            intent.putExtra("offline_scheme", scheme);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void applyDeveloperOptions(String query) {
        HashMap options = parseQuery(query);
        if (options.get("developer_options_enabled") != null) {
            String value = (String) options.get("developer_options_enabled");
            // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
            // store false.
            boolean enabled = value != null ? Boolean.parseBoolean(value) : false;
            Context applicationContext = getApplicationContext();
            PreferenceWriter.put(applicationContext, PreferenceHelper.getPreferences(applicationContext), getString(R.string.pref_key_use_dev_options), Boolean.valueOf(enabled));
        }
        // When this is the only activity in its task, finishing would leave nothing on screen, so
        // the home screen opens.
        if (isTaskRoot()) {
            startHome("");
        }
    }

    public final void startStreaming(String url) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Intent intent = new Intent(this, PlayerHub.class);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The delegate must be set before routing because the home launch methods call it.
        this.delegate = new LinkHelper(this);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            handleIntent(new DeepLinkRequest(this, getIntent()));
        } else {
            startHome("");
        }
        // Finishing on every path means whatever was started takes this screen's place.
        finish();
    }
}
