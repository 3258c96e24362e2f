/*
 * loadImage runs on the main thread. It answers from the memory cache or shows the loading image,
 * notes which key the view now waits for, and runs fetch on a two-thread pool. fetch blocks while
 * work is paused. A local key is decoded straight from disk. An http key is read from the disk
 * cache, or else downloaded and written to it. Either way the bytes are decoded with sampling and,
 * for http, put in memory. The result is posted back and shown only if the view still waits for
 * that key. mImageCache is read once into a local per call, so closeCache cannot null it halfway.
 */
package com.mm.tinylove.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads images into ImageViews off the main thread: an http URL through the memory and disk
 * caches and {@link #downloadUrlToStream}, a local file (Uri or "file://" string) straight from
 * disk. Each image is decoded down to about the fetcher's size.
 */
public abstract class ImageFetcher {

    static Logger LOG = LoggerFactory.getLogger(ImageFetcher.class);
    /**
     * In milliseconds.
     */
    private static final int FADE_IN_TIME = 200;
    /**
     * Shared by every fetcher, so at most two fetches run at once across the app.
     */
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(2,
            new ThreadFactoryBuilder().setNameFormat("imagefetcher-pool-%d").setDaemon(true).build());

    private final Context mContext;
    private final int mImageWidth;
    private final int mImageHeight;
    /**
     * Posts results to the main thread, the only place views and mPending are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The data each view waits for (main thread only); results for older data are dropped. */
    private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();
    /**
     * Null until addImageCache and again after closeCache. Loads then skip both caches.
     */
    private volatile ImageCache mImageCache;
    private int mLoadingImage;
    private boolean mFadeInBitmap = true;
    /**
     * Volatile because pool threads read it while the main thread sets it.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * Guarded by mPauseWorkLock.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected ImageFetcher(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    protected ImageFetcher(Context context, int imageWidth, int imageHeight) {
        mContext = context;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /** Writes the content of the URL to the stream and closes it; false if the download failed. */
    public abstract boolean downloadUrlToStream(String urlString, OutputStream outputStream);

    protected static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // A JVM-wide setting that turns off HTTP keep-alive on platform versions before Froyo.
            System.setProperty("http.keepAlive", "false");
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        final ImageCache cache = new ImageCache(cacheParams);
        // Set at once, so the memory cache is used right away. Disk access also works before init,
        // since FileCache handles a missing folder.
        mImageCache = cache;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the serial AsyncTask thread, keeping folder creation and the first trim
                // off the main thread.
                cache.disk.initDiskCache();
                return null;
            }
        }.execute();
    }

    /**
     * Shows the loading image in the view, then the image of data (an http URL, a Uri or a
     * "file://" string) once it is loaded.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        // The one key for memory, disk and mPending. A Uri becomes its string form, and null
        // becomes "null".
        final String key = String.valueOf(data);
        ImageCache cache = mImageCache;
        Bitmap bitmap = cache == null ? null : cache.memory.get(key);
        if (bitmap != null) {
            // Clearing the pending entry makes any older load for this view drop its result
            // instead of replacing this image.
            mPending.remove(imageView);
            imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
            return;
        }
        // Replaces any earlier key for the view. If a recycled view moves from URL A to URL B, A's
        // result arrives, finds B, and is dropped.
        mPending.put(imageView, key);
        imageView.setImageResource(mLoadingImage);
        THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = fetch(key);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the loading image in place. Exiting early drops
                        // every result.
                        if (result != null && !mExitTasksEarly && key.equals(mPending.get(imageView))) {
                            mPending.remove(imageView);
                            setImageBitmap(imageView, result);
                        }
                    }
                });
            }
        });
    }

    private Bitmap fetch(String key) {
        synchronized (mPauseWorkLock) {
            // Woken by setPauseWork(false) or setExitTasksEarly. An interrupt only re-checks the
            // flags.
            while (mPauseWork && !mExitTasksEarly) {
                try {
                    mPauseWorkLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (mExitTasksEarly) {
            return null;
        }
        try {
            // Local files are read each time: the crop output is rewritten under the same name.
            if (!key.startsWith("http")) {
                return decode(Files.toByteArray(new File(Uri.parse(key).getPath())));
            }
            ImageCache cache = mImageCache;
            byte[] bytes = null;
            if (cache != null) {
                // try-with-resources accepts a null resource and skips closing it, so a disk miss
                // leaves bytes null.
                try (FileInputStream in = cache.disk.getDataFromDiskCache(key)) {
                    bytes = in == null ? null : ByteStreams.toByteArray(in);
                }
            }
            if (bytes == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!downloadUrlToStream(key, out)) {
                    return null;
                }
                bytes = out.toByteArray();
                if (cache != null) {
                    // The returned stream is closed at once, because the bytes are already in
                    // memory.
                    cache.disk.addDataToCache(key, new ByteArrayInputStream(bytes)).close();
                }
            }
            // Undecodable bytes give null. Nothing then enters the memory cache, though the disk
            // copy stays.
            Bitmap bitmap = decode(bytes);
            if (bitmap != null && cache != null) {
                cache.memory.put(key, bitmap);
            }
            return bitmap;
        } catch (IOException e) {
            LOG.error("load image failed:{}", key, e);
            return null;
        }
    }

    /** Decodes with the largest power-of-two sample size that keeps both sides at least the fetcher's size. */
    private Bitmap decode(byte[] bytes) {
        // The first pass only reads the dimensions. Example: a 1000x800 image for a 200x200
        // fetcher halves to 500x400 and then to 250x200. 125 would fall below 200, so inSampleSize
        // is 4 and the decoded bitmap is 250x200.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= mImageWidth
                && options.outHeight / (options.inSampleSize * 2) >= mImageHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
        if (mFadeInBitmap) {
            // Fades from transparent, not from the loading image, over FADE_IN_TIME.
            TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), drawable });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also unpauses, so workers blocked in fetch wake, see the exit flag and return null.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // notifyAll because both pool threads may be waiting.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void flushCache() {
        ImageCache cache = mImageCache;
        if (cache != null) {
            cache.disk.flush();
        }
    }

    public void closeCache() {
        ImageCache cache = mImageCache;
        // Cleared first, so loads starting now skip the caches while the old cache is closed.
        mImageCache = null;
        if (cache != null) {
            cache.disk.close();
        }
    }
}
