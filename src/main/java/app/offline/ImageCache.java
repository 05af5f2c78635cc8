package app.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The thumbnails of the offline lists, kept in memory by key.
 */
public final class ImageCache {
    public static ImageCache instance = null;
    public static LruCache<String, Bitmap> memoryCache = null;

    public static synchronized ImageCache getInstance(Context context) {
        if (null == instance) {
            instance = new ImageCache();
            // An eighth of the heap, counted in kilobytes.
            memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        return instance;
    }

    public static Bitmap getBitmap(String key) {
        return null == memoryCache ? null : memoryCache.get(key);
    }
}
