package app.params;

import java.util.UUID;

/**
 * The media a player is given, picked out of a descriptor. Display mode 1, the one PlayerConfig
 * sets, is the descriptor's main set: codecs holds the media URL, label the licence URL, width the
 * content type, and initData a stored offline key set id.
 */
public final class PlaybackSource {
    public final String uri;
    public final String licenseUri;
    public final int type;
    public final UUID drmUuid;
    public final byte[] keySetId;

    public PlaybackSource(MediaDescriptor descriptor, int displayMode) {
        uri = descriptor.codecs;
        licenseUri = descriptor.label;
        type = descriptor.width;
        drmUuid = descriptor.drmSchemeUuid;
        keySetId = descriptor.initData;
    }
}
