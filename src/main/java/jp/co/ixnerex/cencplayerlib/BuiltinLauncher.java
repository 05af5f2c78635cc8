/*
 * Routes deep-link requests for the embedded build. handleIntent switches on the request's action
 * string and hands its data string to inherited screen starters or to an external ACTION_VIEW. For
 * "builtin.web" it runs a second switch on the URI path, which launches another package, asks a
 * close activity to finish, or applies developer options. applyDeveloperOptions extends the
 * inherited handler by saving a checked portal home URL into default shared preferences.
 */
package jp.co.ixnerex.cencplayerlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import player.launch.DeepLinkActivity;
import launch.DeepLinkRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import jp.co.rapidplayer.R;

/**
 * 組み込み向けDeepLINK
 */
public class BuiltinLauncher extends DeepLinkActivity
{
    @Override
    public final void handleIntent(DeepLinkRequest request)
    {
        // Both action and data are cast to String, so each case assumes the request carries string
        // values; any action not listed falls through to the default home screen.
        switch ((String) request.action) {
        case "offline":
        case "download":
            startOfflineHome((String) request.data, (String) request.action);
            break;
        case "browse":
            startHome((String) request.data);
            break;
        case "external.browse":
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) request.data));
            startActivity(browseIntent);
            break;
        case "builtin.web":
            if (((String) request.data).isEmpty()) {
                return;
            }
            // normalizeScheme lowercases the scheme, so upper- and lower-case schemes parse alike;
            // the paths below must match exactly, trailing slash included, so "/start" without the
            // slash does nothing.
            Uri uri = Uri.parse((String) request.data).normalizeScheme();
            if (uri.getPath() == null) {
                return;
            }
            switch (uri.getPath()) {
            case "/start/":
                HashMap<String, String> query = parseQuery(uri.getQuery());
                // A "package" query value is required; without it nothing is launched.
                if (TextUtils.isEmpty(query.get("package"))) {
                    return;
                }
                Intent launchIntent;
                // With a "uri" value the link is opened by that package only, tagged with this
                // app's id and a new-tab request; without one the package's own launch intent is
                // used, which is null when the package has no launchable activity, and then
                // nothing starts.
                if (query.get("uri") != null) {
                    launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query.get("uri")))
                            .setPackage(query.get("package"))
                            .putExtra("com.android.browser.application_id", getPackageName())
                            .putExtra("create_new_tab", true);
                } else {
                    launchIntent = getPackageManager().getLaunchIntentForPackage(query.get("package"));
                }
                if (launchIntent != null) {
                    try {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "/activity/quit/":
                try {
                    // Starts the close activity with "close_myself" set; if that class cannot be
                    // resolved the quit request is dropped.
                    launchIntent = new Intent(this, AppContract.getCloseActivityClass());
                    launchIntent.putExtra("close_myself", true);
                    startActivity(launchIntent);
                } catch (ClassNotFoundException e) {
                    // ignore
                }
                break;
            case "/config/":
                applyDeveloperOptions(uri.getQuery());
                break;
            }
            break;
        case "streaming":
            startStreaming((String) request.data);
            break;
        default:
            // Unrecognized actions open home with an empty data string.
            startHome("");
            break;
        }
    }

    @Override
    public final void applyDeveloperOptions(String options) {
        // Base options are applied first; only the "home" key is handled here.
        super.applyDeveloperOptions(options);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        HashMap<String, String> query = parseQuery(options);
        if (query.get("home") != null) {
            String uriString;
            try {
                // Constructing a URL rejects a string with no known protocol, e.g. a bare word
                // such as "portal" throws MalformedURLException, and then the default page URI
                // from resources is stored instead.
                URL url = new URL(query.get("home"));
                uriString = url.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                uriString = getString(R.string.app_default_page_uri);
            }
            editor.putString(getString(R.string.pref_key_portal_uri), uriString);
        }
        // apply() writes asynchronously; when no "home" key is present the editor holds no changes
        // and nothing is saved.
        editor.apply();
    }
}
