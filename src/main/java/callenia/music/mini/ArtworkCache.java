package callenia.music.mini;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Album art decoded by Track.loadAlbumArt, kept by album id so each album is decoded once.
 */
public class ArtworkCache {
    /**
     * Shared by all callers. The size counts entries, because sizeOf is not overridden: at most 8
     * bitmaps, and the least recently used is dropped first.
     */
    private static final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(8);

    /**
     * Null when the album's art is not kept.
     */
    public static Bitmap get(int albumId) {
        return cache.get(albumId);
    }

    /**
     * A null bitmap is not kept.
     */
    public static void put(int albumId, Bitmap art) {
        // Keeping no nulls means a null from get always means the art is not kept.
        if (art != null) {
            cache.put(albumId, art);
        }
    }

    public static void clear() {
        cache.evictAll();
    }
}
