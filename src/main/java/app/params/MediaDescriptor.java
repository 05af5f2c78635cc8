/*
 * Describes one media item, with its title, URLs, MIME types, DRM UUIDs, init data and track
 * properties, and carries it across components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because the parcel stores no names. Init
 * data is framed by a length int, with 0 standing for none. equals compares most fields, while
 * hashCode mixes only a subset of those, so equal descriptors still share a hash code.
 */
package app.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class MediaDescriptor implements Parcelable {
    public final String title;
    public final String licenseUrl;
    public final String containerMimeType;
    public final String sourceUrl;
    public final String sampleMimeType;
    /**
     * Unlike the final fields, drmLicenseUrl and the other non-final fields may be set after
     * construction; the full constructor leaves the strings null and the ints 0.
     */
    public String drmLicenseUrl;
    public String drmKeyId;
    public final String mediaUrl;
    public String initDataType;
    public String initDataMime;

    public final UUID drmCustomUuid;
    public final UUID drmSchemeUuid;
    public final UUID drmSystemUuid;
    /**
     * After a parcel round trip this is either null or non-empty, because an empty array is
     * written as length 0 and read back as null.
     */
    public byte[] initData;

    public final int streamType;
    public final int height;
    public final int channelCount;

    public final String language;
    public final String mimeType;

    public String trackId;
    public int drmType;
    public int drmFlags;
    public int bitrate;
    public int sampleRate;
    /**
     * stereoMode, roleFlags and priority are parceled but not compared in equals.
     */
    public int stereoMode;
    /**
     * The full constructor sets this to -1, every bit set, while the other mutable ints start at
     * 0; equals compares it.
     */
    public int selectionFlags;
    public int roleFlags;
    public int priority;

    /**
     * Placeholder with empty strings, 4 for streamType, height and channelCount, and UUID_NIL for all
     * three UUIDs.
     */
    public MediaDescriptor() {
        // Goes through the thirteen-argument constructor, so sampleMimeType is also empty and
        // selectionFlags is -1.
        this("", "", "", 4, C.UUID_NIL, "", "", 4, C.UUID_NIL, "", "", 4, C.UUID_NIL);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or moving
     * one read without the matching write shifts every later value.
     */
    public MediaDescriptor(Parcel parcel) {
        this.title = parcel.readString();
        this.licenseUrl = parcel.readString();
        this.containerMimeType = parcel.readString();
        this.sourceUrl = parcel.readString();
        this.sampleMimeType = parcel.readString();
        this.mediaUrl = parcel.readString();
        this.language = parcel.readString();
        this.mimeType = parcel.readString();
        this.streamType = parcel.readInt();
        this.height = parcel.readInt();
        this.channelCount = parcel.readInt();
        this.drmLicenseUrl = parcel.readString();
        this.drmType = parcel.readInt();
        this.drmFlags = parcel.readInt();
        this.drmKeyId = parcel.readString();
        this.bitrate = parcel.readInt();
        this.sampleRate = parcel.readInt();
        this.initDataType = parcel.readString();
        this.initDataMime = parcel.readString();
        // The UUIDs come back in scheme, system, custom order, matching writeToParcel rather than
        // the declaration order.
        this.drmSchemeUuid = (UUID) parcel.readSerializable();
        this.drmSystemUuid = (UUID) parcel.readSerializable();
        this.drmCustomUuid = (UUID) parcel.readSerializable();
        this.selectionFlags = parcel.readInt();
        this.trackId = parcel.readString();
        // A length of 0 or less means no byte array follows, so nothing is read. Otherwise
        // readByteArray fills an array of exactly that length, which must match what
        // writeByteArray wrote.
        int initDataLength = parcel.readInt();

        if (initDataLength > 0) {
            this.initData = new byte[initDataLength];
            parcel.readByteArray(initData);
        } else {
            this.initData = null;
        }
        // roleFlags, priority and stereoMode follow the init data block, so they can only be read
        // after it.
        this.roleFlags = parcel.readInt();
        this.priority = parcel.readInt();
        this.stereoMode = parcel.readInt();
    }

    /**
     * The arguments are not in field order: the streamType, height and channelCount ints and the three
     * UUIDs are interleaved with the strings. All other fields start empty, null or zero, except
     * selectionFlags, which starts at -1.
     */
    public MediaDescriptor(String title, String licenseUrl, String mediaUrl, int streamType, UUID drmSchemeUuid, String containerMimeType, String language, int height, UUID drmSystemUuid, String sourceUrl, String mimeType, int channelCount, UUID drmCustomUuid) {

        this.title = title;
        this.licenseUrl = licenseUrl;
        this.containerMimeType = containerMimeType;
        this.sourceUrl = sourceUrl;
        // No argument feeds sampleMimeType, so this constructor always leaves it empty.
        this.sampleMimeType = "";
        this.mediaUrl = mediaUrl;
        this.language = language;
        this.mimeType = mimeType;
        this.streamType = streamType;
        this.height = height;
        this.channelCount = channelCount;
        this.drmLicenseUrl = null;
        this.drmType = 0;
        this.drmFlags = 0;
        this.drmKeyId = null;
        this.bitrate = 0;
        this.sampleRate = 0;
        this.initDataType = null;
        this.initDataMime = null;
        this.roleFlags = 0;
        this.priority = 0;
        this.stereoMode = 0;
        this.drmSchemeUuid = drmSchemeUuid;
        this.drmSystemUuid = drmSystemUuid;
        this.drmCustomUuid = drmCustomUuid;
        this.selectionFlags = -1;
        this.trackId = null;
        this.initData = null;
    }

    /**
     * Returns true only when every compared field matches. Strings go through TextUtils.equals,
     * where two nulls count as equal, UUIDs through Objects.equals and init data through
     * Arrays.equals by content. The negated chain yields false at the first mismatch.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MediaDescriptor)) {
            return false;
        }

        MediaDescriptor mediaDescriptor = (MediaDescriptor) obj;
        return !TextUtils.equals(this.title, mediaDescriptor.title) || !TextUtils.equals(this.licenseUrl, mediaDescriptor.licenseUrl) || !TextUtils.equals(this.containerMimeType, mediaDescriptor.containerMimeType) || !TextUtils.equals(this.sourceUrl, mediaDescriptor.sourceUrl) || !TextUtils.equals(this.sampleMimeType, mediaDescriptor.sampleMimeType) || !TextUtils.equals(this.mediaUrl, mediaDescriptor.mediaUrl) || !TextUtils.equals(this.language, mediaDescriptor.language) || !TextUtils.equals(this.mimeType, mediaDescriptor.mimeType) || this.streamType != mediaDescriptor.streamType || this.height != mediaDescriptor.height || this.channelCount != mediaDescriptor.channelCount || !TextUtils.equals(this.drmLicenseUrl, mediaDescriptor.drmLicenseUrl) || this.drmType != mediaDescriptor.drmType || this.drmFlags != mediaDescriptor.drmFlags || !TextUtils.equals(this.drmKeyId, mediaDescriptor.drmKeyId) || this.bitrate != mediaDescriptor.bitrate || this.sampleRate != mediaDescriptor.sampleRate || !TextUtils.equals(this.initDataType, mediaDescriptor.initDataType) || !TextUtils.equals(this.initDataMime, mediaDescriptor.initDataMime) || !Objects.equals(this.drmSchemeUuid, mediaDescriptor.drmSchemeUuid) || !Objects.equals(this.drmSystemUuid, mediaDescriptor.drmSystemUuid) || !Objects.equals(this.drmCustomUuid, mediaDescriptor.drmCustomUuid) || this.selectionFlags != mediaDescriptor.selectionFlags || !TextUtils.equals(this.trackId, mediaDescriptor.trackId) || !Arrays.equals(this.initData, mediaDescriptor.initData) ? false : true;
    }

    /**
     * Hashes seven fields that equals also compares, so two equal descriptors always get the same
     * hash; descriptors that differ only in, for example, bitrate collide.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(this.title, this.licenseUrl, this.mediaUrl, this.sourceUrl, this.streamType, this.drmSchemeUuid, this.trackId);
    }

    /**
     * Rebuilds descriptors through the Parcel constructor when they are read back, for example
     * from Intent extras; newArray lets the framework read arrays of them.
     */
    public static final Creator<MediaDescriptor> CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new MediaDescriptor(parcel);
        }

        @Override
        public final Object[] newArray(int i) {
            return new MediaDescriptor[i];
        }
    };

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Writes each field in the fixed order that the Parcel constructor reads back, with strings,
     * ints and UUIDs interleaved.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.licenseUrl);
        parcel.writeString(this.containerMimeType);
        parcel.writeString(this.sourceUrl);
        parcel.writeString(this.sampleMimeType);
        parcel.writeString(this.mediaUrl);
        parcel.writeString(this.language);
        parcel.writeString(this.mimeType);
        parcel.writeInt(this.streamType);
        parcel.writeInt(this.height);
        parcel.writeInt(this.channelCount);
        parcel.writeString(this.drmLicenseUrl);
        parcel.writeInt(this.drmType);
        parcel.writeInt(this.drmFlags);
        parcel.writeString(this.drmKeyId);
        parcel.writeInt(this.bitrate);
        parcel.writeInt(this.sampleRate);
        parcel.writeString(this.initDataType);
        parcel.writeString(this.initDataMime);
        parcel.writeSerializable(this.drmSchemeUuid);
        parcel.writeSerializable(this.drmSystemUuid);
        parcel.writeSerializable(this.drmCustomUuid);
        parcel.writeInt(this.selectionFlags);
        parcel.writeString(this.trackId);

        // a length of 0 marks missing init data
        if (this.initData != null && this.initData.length > 0) {
            // For example, a 16-byte array is written as the int 16 followed by its bytes.
            parcel.writeInt(this.initData.length);
            parcel.writeByteArray(this.initData);
        } else {
            // Both null and an empty array end up here, and the reader rebuilds either one as
            // null.
            parcel.writeInt(0);
        }
        parcel.writeInt(this.roleFlags);
        parcel.writeInt(this.priority);
        parcel.writeInt(this.stereoMode);
    }
}
