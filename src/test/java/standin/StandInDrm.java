// Stand-in for the device's Widevine module (MediaDrm), for tests under Robolectric, which has
// none: it opens sessions and makes a key request, so that a licence request goes to the licence
// server as on a device. It reads no licence.
package standin;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class StandInDrm {
    @Implementation
    protected byte[] openSessionNative(int level) {
        return new byte[]{1};
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType, HashMap<String, String> parameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }
}
