/*
 * Pairs an LruCache of bitmaps, measured in kilobytes, with a FileCache of raw bytes. ImageFetcher
 * reads and fills both directly through the package-visible fields. The constructor does no disk
 * I/O; the disk folder is set up separately by initDiskCache.
 */
package com.mm.tinylove.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.mm.tinylove.filecache.FileCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory cache of decoded bitmaps plus a disk cache of the downloaded bytes, both keyed by the
 * image URL.
 */
public class ImageCache {

    static Logger LOG = LoggerFactory.getLogger(ImageCache.class);

    public static class ImageCacheParams {
        public String cacheTag;
        /**
         * In bytes, passed straight to the FileCache limit.
         */
        public int diskCacheSize = 10 * 1024 * 1024;
        /** In kilobytes. */
        int memCacheSize = 5 * 1024;
        final Context context;
        final String diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDir) {
            this.context = context;
            this.diskCacheDir = diskCacheDir;
        }

        /** Sets the memory cache to the given share (0..1) of the maximum heap. */
        public void setMemCacheSizePercent(float percent) {
            // Example: 0.25 with a 64 MB heap gives 0.25 * 67108864 / 1024 = 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    final LruCache<String, Bitmap> memory;
    final FileCache disk;

    ImageCache(ImageCacheParams params) {
        memory = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Kilobytes, matching memCacheSize. A 100x100 ARGB_8888 bitmap (40000 bytes)
                // counts as 39, and one under 1024 bytes counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
        FileCache.FileCacheParam diskParams = new FileCache.FileCacheParam(params.context, params.diskCacheDir);
        diskParams.diskCacheSize = params.diskCacheSize;
        disk = new FileCache(diskParams);
        LOG.debug("{}: memory {} KB, disk {} bytes", params.cacheTag, params.memCacheSize, params.diskCacheSize);
    }
}
