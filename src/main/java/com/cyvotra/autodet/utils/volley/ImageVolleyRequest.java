/*
 * Lazily creates one shared Volley ImageLoader that uses the application's request queue and a
 * small in-memory bitmap cache. Callers get it through getInstance().getImageLoader().
 */
package com.cyvotra.autodet.utils.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader of the description galleries, over the application's request queue, with a
 * memory cache.
 */
public class ImageVolleyRequest {

    private static ImageVolleyRequest mInstance;
    private ImageLoader mImageLoader;

    private ImageVolleyRequest() {
        mImageLoader = new ImageLoader(AppController.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the LruCache counts entries: it holds at most 20
            // bitmaps under the keys ImageLoader passes and drops the least recently used first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * The loader is built on the first call from AppController's queue, so the application must
     * already have been created.
     */
    public static synchronized ImageVolleyRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageVolleyRequest();
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
