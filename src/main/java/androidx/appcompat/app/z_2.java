package androidx.appcompat.app;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.rapidplayer.R;

/**
 * App helpers under a library name. Kind 5 holds a context as a and resolves the home activity
 * class; kind 6 normalises URIs.
 */
public final class z_2 {
    public final Object a;
    public final int b;

    public z_2(int kind) {
        this(null, kind);
    }

    public z_2(Object obj, int kind) {
        this.a = obj;
        this.b = kind;
    }

    public final Class<?> a() throws ClassNotFoundException {
        return Class.forName(((Context) this.a).getString(R.string.home_activity));
    }

    public final String b(String uri) throws URISyntaxException {
        return new URI(uri).normalize().toString();
    }

    /** The short class tag of an object, for log lines. */
    public static String c(Object obj) {
        return obj.getClass().getSimpleName();
    }
}
