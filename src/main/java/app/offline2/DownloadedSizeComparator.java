package app.offline2;

import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.android.exoplayer2.source.dash.BaseUrlExclusionList;
import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;

import java.util.Comparator;

/**
 * One comparator class serves several element types. mode picks which one, and comparing items of
 * another type throws ClassCastException.
 */
public final class DownloadedSizeComparator implements Comparator {
    // Selects which comparison this instance performs
    public final int mode;

    public DownloadedSizeComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Value 0 delegates to the library comparator. Any other value compares OfflineItem
        // downloaded sizes, which must not be null.
        switch (this.mode) {
            case 0:
                return SlowMotionData.Segment.BY_START_THEN_END_THEN_DIVISOR.compare((SlowMotionData.Segment) obj, (SlowMotionData.Segment) obj2);
            default:
                OfflineItem offlineItem = (OfflineItem) obj;
                // Descending order by downloaded size
                return ((OfflineItem) obj2).downloadedSize.compareTo(offlineItem.downloadedSize);
        }
    }
}
