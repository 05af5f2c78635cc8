/*
 * Assembles the string in one pass: it reads the app's version name through the package manager,
 * starts from the given base or the http.agent system property, then appends package and version,
 * each identity pair, and the installation id.
 */
package useragent;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

/**
 * Builds the app's user agent: a base user agent (the system's when null) followed by
 * "<package>/<version> (key=value; ...; id=<installation id>)".
 */
public final class UserAgentBuilder {
    public final Context context;
    public final String id;

    public UserAgentBuilder(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public final String build(String userAgent, Map<String, String> identity) {
        String version = "";
        // A failed lookup is only printed, so the version stays empty and the string reads
        // "<package>/ (" with no exception.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder(null != userAgent ? userAgent : System.getProperty("http.agent", ""));
        sb.append(' ').append(context.getPackageName()).append('/').append(version).append(" (");
        if (null != identity) {
            for (Map.Entry<String, String> entry : identity.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
            }
        }
        // trim drops the leading space when the base is empty, so no http.agent property gives
        // "<package>/<version> (...)".
        return sb.append("id=").append(id).append(')').toString().trim();
    }
}
