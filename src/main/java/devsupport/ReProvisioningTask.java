package devsupport;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Forces a Widevine re-provisioning of the device: asks the DRM for a provisioning request, sends
 * it to the provisioning server the request names and hands the answer back to the DRM.
 */
public final class ReProvisioningTask implements Runnable {
    @Override
    public void run() {
        try {
            FrameworkMediaDrm drm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            ExoMediaDrm.ProvisionRequest request = drm.getProvisionRequest();
            byte[] response = new HttpMediaDrmCallback(null, new DefaultHttpDataSource.Factory())
                    .executeProvisionRequest(C.WIDEVINE_UUID, request);
            drm.provideProvisionResponse(response);
            drm.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
