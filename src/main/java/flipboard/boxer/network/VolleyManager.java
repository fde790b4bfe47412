/*
 * Builds one process-wide Volley request queue, backed by a disk cache under the app's cache
 * directory and an OkHttp-based network stack, plus two image loaders that share that queue. Each
 * loader keeps its own in-memory bitmap cache keyed by URL, while disk caching and networking are
 * common to both.
 */
package flipboard.boxer.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import flipboard.boxer.BoxerApplication;

import java.io.File;

/**
 * Helper class for static requests to be shared through volley framework
 */
public class VolleyManager {

    /**
     * Byte limit of the disk cache: 64 × 1024 × 1024 = 67,108,864.
     */
    public static final int MAX_CACHE_SIZE = 64 * 1024 * 1024;

    private static VolleyManager volleyManager;
    public static VolleyManager getInstance() {
        if (volleyManager ==  null) {
            volleyManager = new VolleyManager();
        }
        return volleyManager;
    }

    public final RequestQueue requestQueue;
    public final ImageLoader smallImageLoader;
    public final ImageLoader largeImageLoader;

    private VolleyManager() {
        File cacheDir = BoxerApplication.instance.getExternalCacheDir();
        // External cache storage can be unavailable, in which case getExternalCacheDir returns
        // null and the internal cache directory is used instead.
        if (cacheDir == null) {
            cacheDir = BoxerApplication.instance.getCacheDir();
        }
        File imagesDirectory = new File(cacheDir,
                "images");
        Network network;
        network = new BasicNetwork(new OkHttpStack(FleaClient.getInstance().httpClient));
        Cache cache = new DiskBasedCache(imagesDirectory,
                MAX_CACHE_SIZE);
        requestQueue = new RequestQueue(cache, network);
        // Starting launches the queue's cache and network dispatcher threads; without it, requests
        // would be queued but never processed.
        requestQueue.start();

        smallImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // This LruCache does not override sizeOf, so it counts entries and holds at most 20
            // bitmaps, evicting the least recently used.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });


        largeImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // Same scheme, but capped at 10 entries.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(10);
            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
    }
}
