package com.fendavan.sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.fendavan.sdk.rokomobi.Settings;
import com.fendavan.sdk.tools.ThreadUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from URLs into ImageViews: called on the main thread, downloads on its own worker
 * threads and sets the bitmap back on the main thread. When a view is asked for several images,
 * the latest request wins. With Settings.cacheImageInMemory, bitmaps are kept in memory.
 */
public class ImageDownloadManager {

    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final ThreadPoolExecutor executor;
    /**
     * Latest URL asked for each view; touched on the main thread only.
     */
    private final Map<ImageView, String> requests = new WeakHashMap<>();

    public ImageDownloadManager(int threads) {
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * A null URL only cancels the view's earlier request.
     */
    public void loadImage(final String url, final ImageView target) {
        requests.put(target, url);
        if (url == null) {
            return;
        }
        Bitmap cached = Settings.cacheImageInMemory ? memoryCache.get(url) : null;
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    Log.w("ImageDownloadManager", "cannot load " + url + ": " + e);
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (Settings.cacheImageInMemory) {
                    memoryCache.put(url, bitmap);
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(requests.get(target))) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
