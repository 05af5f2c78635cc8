/*
 * Holds the parameters that start playback, filled from name/value pairs by the nested setters and
 * by plain setters, and turns them into a MediaDescriptor. Nearly every setter writes a field only
 * while it still holds its default, so the first value given for a name wins over later ones.
 * buildPlayerParams prefers non-empty local fields and falls back to the optional RemoteConfig,
 * recording each choice in the useRemote flags. getStreamUrl and getTitle read those flags, so
 * their results depend on getUrl or buildPlayerParams having run first.
 */
package app.params;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import jp.co.rapidplayer.R;

public final class AppParams implements Serializable {
	/**
	 * Receives one named string value; names a setter does not know fall through its switch and
	 * are ignored.
	 */
	public interface ParamSetter<A> extends Serializable {
		void setParam(String name, String value);
	}
	/**
	 * Alternative sources for the main, label and secondary slots of the descriptor; an empty
	 * string means no remote value for that slot.
	 */
	public static final class RemoteConfig implements Serializable {
		public String mediaUrl = "", licenseUrl = "", mediaType = "";
		public int streamType = 4;
		public String castMediaUrl = "", castLicenseUrl = "", castMediaType = "";
		public int castStreamType = 4;
		public String tvMediaUrl = "", tvLicenseUrl = "", tvMediaType = "";
		public int tvStreamType = 4;
	}
	/**
	 * The Integer fields stay null until a parsable value arrives, and buildPlayerParams treats
	 * null as a request for the resource default.
	 */
	public static final class BitrateParams implements ParamSetter<BitrateParams> {
		public String adUrl = "", onCloseUrl = "", features;
		public Integer maxInitialBitrate = null, minDurationForQualityIncreaseMs = null, maxDurationForQualityDecreaseMs = null;
		@Override
		public void setParam(String name, String value) {
			switch (name) {
				case "features":
					// features uses null rather than empty as unset, so even an empty string given
					// first blocks later values.
					if (features == null) {
						features = value;
					}
					break;
				case "ad_url":
					if (TextUtils.isEmpty(adUrl)) {
						adUrl = value;
					}
					break;
				case "on_close_url":
					if (TextUtils.isEmpty(onCloseUrl)) {
						onCloseUrl = value;
					}
					break;
				case "max_initial_bitrate":
					try {
						// Parsing happens before the null check, so a bad number is skipped
						// without touching the field; "abc" followed by "800000" stores 800000.
						int tmp = Integer.parseInt(value);
						if (maxInitialBitrate == null) {
							maxInitialBitrate = tmp;
						}
					} catch (NumberFormatException ignored) {
					}
					break;
				case "min_duration_for_quality_increase_ms":
					try {
						int tmp = Integer.parseInt(value);
						if (minDurationForQualityIncreaseMs == null) {
							minDurationForQualityIncreaseMs = tmp;
						}
					} catch (NumberFormatException ignored) {
					}
					break;
				case "max_duration_for_quality_decrease_ms":
					try {
						int tmp = Integer.parseInt(value);
						if (maxDurationForQualityDecreaseMs == null) {
							maxDurationForQualityDecreaseMs = tmp;
						}
					}  catch (NumberFormatException ignored) {
					}
					break;
			}
		}
	}
	public static final class MetadataParams implements ParamSetter<MetadataParams> {
		public String releaseDate = "", title = "", subtitle = "", thumbnailUrl = "", posterUrl = "", contentVendor = "", contentDescription = "";
		public Integer thumbnailWidth = 0, thumbnailHeight = 0, posterWidth = 0, posterHeight = 0;
		/**
		 * Splits an image spec into URL, width and height strings; semicolons in the fragment
		 * become query separators so w and h can be read with getQueryParameter. For
		 * "img:p.jpg#w=320;h=180" the result is {"img:p.jpg", "320", "180"}. A null or empty spec,
		 * or one with no fragment, leaves the matching slots null.
		 */
		public static String[] parseImageSpec(String spec) {
			String[] ret = new String[3];
			if (spec != null && !spec.equals("")) {
				Uri uri = Uri.parse(spec);
				ret[0] = uri.getScheme() + ":" + uri.getSchemeSpecificPart();
				String fragment = uri.getFragment();
				if (fragment != null) {
					Uri fUri = Uri.parse("?" + fragment.replaceAll(";", "&"));
					ret[1] = fUri.getQueryParameter("w");
					ret[2] = fUri.getQueryParameter("h");
				}
			}
			return ret;
		}
		@Override
		public void setParam(String name, String value) {
			switch (name) {
				case "release_date":
					if (TextUtils.isEmpty(releaseDate)) {
						releaseDate = value;
					}
					break;
				case "running_time":
					// The parsed value is not stored; a non-numeric running_time throws
					// NumberFormatException out of setParam.
					Long.parseLong(value);
					break;
				case "title":
					if (TextUtils.isEmpty(title)) {
						title = value;
					}
					break;
				case "subtitle":
					if (TextUtils.isEmpty(subtitle)) {
						subtitle = value;
					}
					break;
				case "thumbnail_url": {
					String[] data = parseImageSpec(value);
					String thumbnailUrl2 = data[0];
					// Only the URL is first-wins; width and height are overwritten on every call,
					// and a spec without w or h makes parseInt throw NumberFormatException here.
					if (TextUtils.isEmpty(thumbnailUrl)) {
						thumbnailUrl = thumbnailUrl2;
					}
					thumbnailWidth = Integer.parseInt(data[1]);
					thumbnailHeight = Integer.parseInt(data[2]);
					break;
				}
				case "poster_url": {
					String[] data = parseImageSpec(value);
					String posterUrl2 = data[0];
					if (TextUtils.isEmpty(posterUrl)) {
						posterUrl = posterUrl2;
					}
					posterWidth = Integer.parseInt(data[1]);
					posterHeight = Integer.parseInt(data[2]);
					break;
				}
				case "content_vendor":
					if (TextUtils.isEmpty(contentVendor)) {
						contentVendor = value;
					}
					break;
				case "content_description":
					if (TextUtils.isEmpty(contentDescription)) {
						contentDescription = value;
					}
					break;
			}
		}
	}
	/**
	 * Fields count as unset while they hold their defaults (0, 15, 1000), so a value equal to the
	 * default leaves the field open to a later one.
	 */
	public static final class HeartbeatParams implements ParamSetter<HeartbeatParams> {
		public long startPosition = 0;
		public String heartbeatUrl = "";
		public Integer heartbeatInterval = 15, flushPoolCount = 1000; public String sessionCode = "";
		@Override
		public void setParam(String name, String value) {
			switch (name) {
				case "start_position":
					try {
						long tmp = Long.parseLong(value);
						if (startPosition == 0) {
							startPosition = tmp;
						}
					} catch (NumberFormatException ignored) {
					}
					break;
				case "heartbeat_url":
					if (TextUtils.isEmpty(heartbeatUrl)) {
						heartbeatUrl = value;
					}
					break;
				case "heartbeat_interval":
					try {
						int tmp = Integer.parseInt(value);
						// The boxed Integer is unboxed for this comparison, so it compares values
						// rather than references.
						if (heartbeatInterval == 15) {
							heartbeatInterval = tmp;
						}
					} catch (NumberFormatException ignored) {
					}
					break;
				case "flush_pool_count":
					try {
						int tmp = Integer.parseInt(value);
						if (flushPoolCount == 1000) {
							flushPoolCount = tmp;
						}
					} catch (NumberFormatException ignored) {
					}
					break;
				case "session_code":
					if (TextUtils.isEmpty(sessionCode)) {
						sessionCode = value;
					}
					break;
			}
		}
	}

	public HeartbeatParams heartbeatParams;
	public MetadataParams metadata;
	public BitrateParams bitrateParams;
	public RemoteConfig remoteConfig;
	public String url = "";
	public URI uri;
	public String streamUrl = "";
	/**
	 * 4 is the unset type; setType writes only while the field still holds 4.
	 */
	public int type = 4;
	/**
	 * UUID_NIL marks no DRM scheme chosen; setDrmUuid replaces it only while it is still nil.
	 */
	public UUID drmUuid = C.UUID_NIL;
	public String openMode, launchParam, category, contentId, label = "", title = "";
	public int bitrate = 4; public UUID altDrmUuid = C.UUID_NIL; public String extra = "";
	/**
	 * These final fields are always empty or default, so buildPlayerParams always takes the
	 * fallback branches for the secondary slot.
	 */
	public final String secondaryUrl = "", secondaryName = "";
	public final int secondaryType = 4;
	public final UUID secondaryDrmUuid = C.UUID_NIL;
	/**
	 * Set as side effects of getUrl and buildPlayerParams and never cleared, recording which slots
	 * came from remoteConfig.
	 */
	public boolean useRemoteUrl = false, useRemoteLabel = false, useRemoteSecondary = false;

	public AppParams() {
		heartbeatParams = new HeartbeatParams();
		metadata = new MetadataParams();
		bitrateParams = new BitrateParams();
	}

	/**
	 * Maps openMode to a code from 2 to 7; null or any other string gives 1.
	 */
	public final int getOpenModeCode() {
		int ret = 1;
		if (openMode != null) {
			switch (openMode) {
				case "browse":
					ret = 2;
					break;
				case "streaming":
					ret = 3;
					break;
				case "external.browse":
					ret = 4;
					break;
				case "offline":
					ret = 5;
					break;
				case "download":
					ret = 6;
					break;
				case "builtin.web":
					ret = 7;
					break;
				default:
					break;
			}
		}
		return ret;
	}
	/**
	 * Sets useRemoteUrl whenever the remote media URL is used, which getStreamUrl and
	 * buildPlayerParams then read.
	 */
	public final String getUrl() {
		if (remoteConfig != null && !TextUtils.isEmpty(remoteConfig.mediaUrl)) {
			useRemoteUrl = true;
			return remoteConfig.mediaUrl;
		} else {
			return url;
		}
	}
	/**
	 * The remote license URL is returned only after getUrl has set useRemoteUrl, which also
	 * guarantees remoteConfig is non-null here.
	 */
	public final String getStreamUrl() {
		if (useRemoteUrl) {
			return remoteConfig.licenseUrl;
		} else {
			return streamUrl;
		}
	}
	/**
	 * Falls back in order: own title, then remote castLicenseUrl when useRemoteLabel is set and it
	 * is non-empty, then getStreamUrl.
	 */
	public final String getTitle() {
		if (!TextUtils.isEmpty(title)) {
			return title;
		} else if (useRemoteLabel) {
			String label2 = remoteConfig.castLicenseUrl;
			if (!TextUtils.isEmpty(label2)) {
				return label2;
			}
		}
		return getStreamUrl();
	}
	/**
	 * Builds the three slots in a fixed order: main first, so getUrl sets useRemoteUrl before
	 * getStreamUrl and type2 read it; then label, which may set useRemoteLabel before getTitle and
	 * bitrate2 read it; then secondary. With url empty and remoteConfig.mediaUrl "m", url2 is "m",
	 * streamUrl2 is remoteConfig.licenseUrl and type2 is remoteConfig.streamType.
	 */
	public final MediaDescriptor buildPlayerParams(Context context) {
		String title2 = metadata.title;
		String url2 = getUrl();
		String streamUrl2 = getStreamUrl();
		int type2 = useRemoteUrl ? remoteConfig.streamType : type;
		UUID drmUuid2 = drmUuid;
		String label2;
		if (!TextUtils.isEmpty(label)) {
			label2 = label;
		} else if (remoteConfig != null) {
			String l = remoteConfig.castMediaUrl;
			if (!TextUtils.isEmpty(l)) {
				label2 = l;
				useRemoteLabel = true;
			} else {
				label2 = getUrl();
			}
		} else {
			label2 = getUrl();
		}
		String title3 = getTitle();
		// A remote label takes castStreamType; otherwise, with no local label the main type is
		// reused, and with one the bitrate field serves as the label slot's type.
		int bitrate2 = useRemoteLabel ? remoteConfig.castStreamType : TextUtils.isEmpty(label) ? type : bitrate;
		UUID drmUuid2_2 = TextUtils.isEmpty(label) ? drmUuid : altDrmUuid;
		String secondaryUrl2 = secondaryUrl;
		String secondaryUrl3;
		if (!TextUtils.isEmpty(secondaryUrl2)) {
			secondaryUrl3 = secondaryUrl2;
		} else if (remoteConfig != null) {
			String s = remoteConfig.tvMediaUrl;
			if (!TextUtils.isEmpty(s)) {
				secondaryUrl3 = s;
				useRemoteSecondary = true;
			} else {
				secondaryUrl3 = getUrl();
			}
		} else {
			secondaryUrl3 = getUrl();
		}
		String secondaryName2 = secondaryName;
		// With no local name, the remote tvLicenseUrl is used only when the secondary URL came
		// from remoteConfig and is non-empty; otherwise the main stream URL fills it.
		if (TextUtils.isEmpty(secondaryName2)) {
			if (useRemoteSecondary) {
				String s = remoteConfig.tvLicenseUrl;
				if (TextUtils.isEmpty(s)) {
					secondaryName2 = getStreamUrl();
				} else {
					secondaryName2 = s;
				}
			} else {
				secondaryName2 = getStreamUrl();
			}
		}
		int secondaryType2 = useRemoteSecondary ? remoteConfig.tvStreamType : TextUtils.isEmpty(secondaryUrl2) ? type : secondaryType;
		UUID drmUuid2_3 = TextUtils.isEmpty(secondaryUrl2) ? drmUuid : secondaryDrmUuid;
		MediaDescriptor ret = new MediaDescriptor(title2, streamUrl2, url2, type2, drmUuid2,
			title3, label2, bitrate2, drmUuid2_2, secondaryName2, secondaryUrl3, secondaryType2, drmUuid2_3);
		// Thumbnail URL, width and height go into drmLicenseUrl, drmType and drmFlags; the poster
		// block below uses drmKeyId, bitrate and sampleRate the same way.
		if (!TextUtils.isEmpty(metadata.thumbnailUrl)) {
			ret.drmLicenseUrl = metadata.thumbnailUrl;
			ret.drmType = metadata.thumbnailWidth;
			ret.drmFlags = metadata.thumbnailHeight;
		}
		if (!TextUtils.isEmpty(metadata.posterUrl)) {
			ret.drmKeyId = metadata.posterUrl;
			ret.bitrate = metadata.posterWidth;
			ret.sampleRate = metadata.posterHeight;
		}
		ret.initDataMime = extra;
		ret.initDataType = bitrateParams.onCloseUrl;
		{
			// Each adaptive-bitrate tuning value falls back to an integer resource when the launch
			// supplied no parsable value, so context must be able to supply resources.
			Integer maxInitialBitrate = bitrateParams.maxInitialBitrate;
			ret.roleFlags = maxInitialBitrate == null ? context.getResources().getInteger(R.integer.MAX_INITIAL_BITRATE) : maxInitialBitrate;
		}
		{
			Integer minDurationForQualityIncreaseMs = bitrateParams.minDurationForQualityIncreaseMs;
			ret.priority = minDurationForQualityIncreaseMs == null ? context.getResources().getInteger(R.integer.MIN_DURATION_FOR_QUALITY_INCREASE_MS) : minDurationForQualityIncreaseMs;
		}
		{
			Integer maxDurationForQualityDecreaseMs = bitrateParams.maxDurationForQualityDecreaseMs;
			ret.stereoMode = maxDurationForQualityDecreaseMs == null ? context.getResources().getInteger(R.integer.MAX_DURATION_FOR_QUALITY_DECREASE_MS) : maxDurationForQualityDecreaseMs;
		}
		return ret;
	}
	public final void setType(int type2) {
		if (type == 4) {
			type = type2;
		}
	}
	/**
	 * Only the first url is kept while the field is empty; the URI is parsed before url is
	 * assigned, so a malformed string throws RuntimeException and leaves url empty.
	 */
	public final void setUrl(String url2) {
		if (TextUtils.isEmpty(url)) {
			try {
				uri = new URI(url2);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			url = url2;
		}
	}
	/**
	 * Only the first non-nil UUID sticks; passing UUID_NIL keeps the field open for a later call.
	 */
	public final void setDrmUuid(UUID drmUuid2) {
		if (drmUuid.equals(C.UUID_NIL)) {
			drmUuid = drmUuid2;
		}
	}
	public final void setStreamUrl(String streamUrl2) {
		if (TextUtils.isEmpty(streamUrl)) {
			streamUrl = streamUrl2;
		}
	}
}
