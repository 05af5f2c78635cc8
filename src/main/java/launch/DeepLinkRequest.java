package launch;

import android.app.Activity;
import android.content.Intent;

/**
 * A deep link "jp.co.rapidplayer:&lt;command&gt;:&lt;url&gt;" split into its command (action) and its URL (data);
 * a missing part is "".
 */
public final class DeepLinkRequest {
    public final Object action;
    public final Object data;

    public DeepLinkRequest(Activity activity, Intent intent) {
        String[] parts = String.valueOf(intent.getDataString()).split(":", 3);
        this.action = parts.length > 1 ? parts[1] : "";
        this.data = parts.length > 2 ? parts[2] : "";
    }
}
