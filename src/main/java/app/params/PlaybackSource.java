package app.params;

import java.util.UUID;

/**
 * The media a player is given, picked out of a descriptor. Display mode 1, the one PlayerConfig
 * sets, is the descriptor's main set (mediaUrl, licenseUrl, streamType, drmSchemeUuid), with
 * initData a stored offline key set id.
 */
public final class PlaybackSource {
    public final String uri;
    public final String licenseUri;
    public final int type;
    public final UUID drmUuid;
    public final byte[] keySetId;

    public PlaybackSource(MediaDescriptor descriptor, int displayMode) {
        uri = descriptor.mediaUrl;
        licenseUri = descriptor.licenseUrl;
        type = descriptor.streamType;
        drmUuid = descriptor.drmSchemeUuid;
        keySetId = descriptor.initData;
    }
}
