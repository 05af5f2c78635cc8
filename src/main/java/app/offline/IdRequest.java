/*
 * Holds an integer request id next to the context passed to LicenseRequest, plus a shared volatile
 * flag named enabled.
 */
package app.offline;

import android.content.Context;

public final class IdRequest extends LicenseRequest<Integer> {
    public static volatile boolean enabled = false;
    
    public final int requestId;
    
    public IdRequest(final Context context, final int requestId) {
        super(context);
        this.requestId = requestId;
    }
}
