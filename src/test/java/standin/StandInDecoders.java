// Stand-in for the device's media decoders, for runs and tests under Robolectric: registers an
// H.264 and an AAC decoder (Robolectric's ShadowMediaCodec and ShadowMediaCodecList) that hand each
// sample on as its output, so that ExoPlayer can play on the host.
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class StandInDecoders {
    public static void register() {
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            int[] colors = mime.startsWith("video/") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin." + mime).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setColorFormats(colors).build()).build());
            ShadowMediaCodec.addDecoder("standin." + mime, new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> out.put(in)));
        }
    }
}
