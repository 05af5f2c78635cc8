// Stand-in for the device's WSDRM (OMA DRM v1) rights store, which the host doesn't have. It holds
// no rights: every lookup finds none, so each WSDCF file shows as having no licence.
package license;

import android.content.Context;

import java.io.IOException;

public final class LicenseStore {
    /** Shared by every user of the store. */
    public static final Object LOCK = new Object();

    /** The constraints of one stored rights object; null where it sets none. */
    public static final class Record {
        public Integer count;
        public Long start;
        public Long end;
    }

    public LicenseStore(Context context) {
    }

    /** The rights stored for the content URI, or null when there are none. */
    public Record find(String contentUri) throws IOException {
        return null;
    }
}
