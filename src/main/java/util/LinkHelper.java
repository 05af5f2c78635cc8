package util;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.rapidplayer.R;

/**
 * Link helpers: the home activity class named in the context's resources, and URI normalising.
 */
public final class LinkHelper {
    public final Context context;

    public LinkHelper(Context context) {
        this.context = context;
    }

    public final Class<?> homeActivityClass() throws ClassNotFoundException {
        return Class.forName(this.context.getString(R.string.home_activity));
    }

    public static String normalize(String uri) throws URISyntaxException {
        return new URI(uri).normalize().toString();
    }
}
