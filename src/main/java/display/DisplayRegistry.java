package display;

import android.content.Context;

import java.util.WeakHashMap;

/**
 * One registry per context, for looking up its displays.
 */
public final class DisplayRegistry {
    public static final WeakHashMap<Context, DisplayRegistry> instances = new WeakHashMap<>();
    public final Context context;

    public DisplayRegistry(Context context) {
        this.context = context;
    }
}
