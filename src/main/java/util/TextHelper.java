package util;

import android.content.Context;

/**
 * Text lookups shared by the offline and stream code.
 */
public final class TextHelper {
    /** The prefix followed by the string resource resId. */
    public static String appendString(Context context, int resId, StringBuilder prefix) {
        return prefix.append(context.getString(resId)).toString();
    }

    /** DCF header names (OMA DRM v1 "Name: value" headers) by the index DcfHeader reads. */
    private static final String[] HEADER_NAMES = {null, "Bit-Rate", "Content-Name", "Content-Description",
            "Icon-URI", "Link-URI", "Package-URN", "Rights-Issuer", "Split", "Content-Vendor"};

    /** The name of DCF header i (1..9). */
    public static String dcfHeaderName(int i) {
        return HEADER_NAMES[i];
    }
}
