/*
 * Wraps a context so licence texts can be formatted from string resources, and builds mutable
 * string lists.
 */
package format;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The licence texts from the app's string resources.
 */
public final class LicenseMessages {
    private final Context context;

    public LicenseMessages(Context context) {
        this.context = context;
    }

    public String getString(int resId, Object... formatArgs) {
        // The formatArgs fill the resource's format specifiers in order.
        return context.getString(resId, formatArgs);
    }

    public static ArrayList<String> listOf(String... texts) {
        // Copied into a new ArrayList because Arrays.asList alone has a fixed size.
        return new ArrayList<>(Arrays.asList(texts));
    }
}
