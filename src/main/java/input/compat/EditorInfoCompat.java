/*
 * Writes the text around the cursor and the selection bounds into an EditorInfo's extras under the
 * androidx key names, so any reader that looks up those keys can recover them.
 */
package input.compat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;

@SuppressLint({"PrivateConstructorForUtilityClass"})
public final class EditorInfoCompat {
    public static final String[] EMPTY = new String[0];

    public static void setSurroundingText(EditorInfo editorInfo, CharSequence charSequence, int selectionHead, int selectionEnd) {
        // A fresh EditorInfo can have null extras, so a Bundle is created before anything is
        // written.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // The text is copied into a new builder before it is stored, and null text is stored as
        // null.
        SpannableStringBuilder spannableStringBuilder = charSequence != null ? new SpannableStringBuilder(charSequence) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", spannableStringBuilder);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }
}
