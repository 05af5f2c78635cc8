package useragent;

import android.content.Context;

import java.util.HashMap;

/**
 * Resolves the User-Agent header that a request sends: the given user agent (the system's when
 * null) with the app's identity and the request's purpose ("download", "header"; null for none).
 */
public final class HeaderResolver {
    public final Context context;
    public final String id;

    public HeaderResolver(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public final String resolve(String userAgent, String purpose) {
        HashMap<String, String> identity = new HashMap<String, String>();
        if (null != purpose) {
            identity.put("purpose", purpose);
        }
        return new UserAgentBuilder(context, id).build(userAgent, identity);
    }
}
