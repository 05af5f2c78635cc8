package android.support.v4.media;

import android.content.Context;

/**
 * String building shared by the offline code.
 */
public final class b_2 {
    /** The prefix followed by the string resource resId. */
    public static String j(Context context, int resId, StringBuilder prefix) {
        return prefix.append(context.getString(resId)).toString();
    }
}
