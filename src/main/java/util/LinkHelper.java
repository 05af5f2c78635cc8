package util;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.rapidplayer.R;

/**
 * Link helpers by kind: kind 5 holds the context and resolves the home activity class; kind 6
 * normalises URIs.
 */
public final class LinkHelper {
    public final Object context;
    public final int kind;

    public LinkHelper(int kind) {
        this(null, kind);
    }

    public LinkHelper(Object context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public final Class<?> homeActivityClass() throws ClassNotFoundException {
        return Class.forName(((Context) this.context).getString(R.string.home_activity));
    }

    public final String normalize(String uri) throws URISyntaxException {
        return new URI(uri).normalize().toString();
    }
}
