/*
 * Loads images by address onto ImageViews. A cache hit is shown at once; otherwise the placeholder
 * is set, and a new thread downloads and decodes the bitmap, then hands it back to the main thread
 * through a Handler. The static cache is shared by every loader. Each loader's weak map remembers
 * the last address given to each view, so a late download lands only on a view still waiting for
 * it. The listener is told once per download attempt, on the main thread.
 */
package com.melnetor.mh1bak47f9;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from the station's addresses: the placeholder at once, the download once it is
 * there. Downloaded images stay in a memory cache shared by all loaders until clearCache.
 */
public class ImageLoader {
    /**
     * The map is static and synchronized because download threads write to it while the main
     * thread reads it. It has no size limit, so entries stay until clearCache.
     */
    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * The address each view was given last, so a recycled view never shows an older download.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnImageLoadedListener onImageLoadedListener;

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        onImageLoadedListener = listener;
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * An empty address leaves the placeholder; a placeholder of 0 leaves the view as it is until
     * the image is there.
     */
    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        // The address is recorded before the cache check. Even a cache hit therefore replaces the
        // address that an earlier, still-running download for this view will compare against.
        imageViews.put(imageView, url);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId);
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread() {
            public void run() {
                final Bitmap downloaded = download(url);
                if (downloaded != null) {
                    // A failed download is not cached, so the next call for the same address tries
                    // again.
                    cache.put(url, downloaded);
                }
                // Called whether or not the image could be had, so a waiting caller goes on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view given another address in the meantime is left alone, yet the
                        // listener below still fires.
                        if (downloaded != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(downloaded);
                        }
                        if (onImageLoadedListener != null) {
                            onImageLoadedListener.onImageLoaded();
                        }
                    }
                });
            }
        }.start();
    }

    private static Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) {
                // A 4xx or 5xx reply makes getInputStream throw, and the catch turns that into
                // null. decodeStream also returns null for data it cannot decode.
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface OnImageLoadedListener {
        void onImageLoaded();
    }
}
