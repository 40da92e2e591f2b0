/*
 * A process-wide singleton. MusicService checks getBigImage before calling fetch, and anything
 * reading the art sees an entry once the fetch's main-thread runnable has run. Entries are never
 * removed. Two fetches of one URL both download, and the later put wins.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps big album art in memory by URL. {@link #fetch} loads an image on a background thread,
 * then keeps it and calls back on the main thread, so the cache is only touched there.
 */
public final class AlbumArtCache {
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bigImage);
    }

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Returns the cached image, or null when the URL has not been fetched.
     */
    public Bitmap getBigImage(String artUrl) {
        return mBigImages.get(artUrl);
    }

    /**
     * An image that can't be read or decoded is left uncached, and the listener is not called.
     */
    public void fetch(String artUrl, FetchListener listener) {
        new Thread(() -> {
            Bitmap bigImage;
            // URL accepts file URIs as well as network ones; the test feeds a temp file this way.
            try (InputStream in = new URL(artUrl).openStream()) {
                bigImage = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a bad URL is dropped silently too.
                return;
            }
            if (bigImage != null) {
                // The put happens on the main thread because the HashMap has no locking.
                mMainHandler.post(() -> {
                    mBigImages.put(artUrl, bigImage);
                    listener.onFetched(artUrl, bigImage);
                });
            }
        }).start();
    }
}
