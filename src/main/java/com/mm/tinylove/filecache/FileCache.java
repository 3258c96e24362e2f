/*
 * Stores each key's data as one file whose name is the SHA-256 hex of the key, so any URL maps to
 * a fixed, file-safe name. Reads go through getDataFromDiskCache, which sets the file's
 * modification time to now. Writes copy into a temp file in the same folder and rename it into
 * place. trimToSize then ranks every file by modification time and deletes the oldest ones.
 * initDiskCache creates the folder and trims once, but reads and writes also work before it has
 * run.
 */
package com.mm.tinylove.filecache;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk cache of files by key, one file per key under the app's cache folder. The least recently
 * used files are deleted once the folder holds more than diskCacheSize bytes.
 */
public class FileCache {

    static Logger LOG = LoggerFactory.getLogger(FileCache.class);

    public static class FileCacheParam {
        /**
         * Compared against the running sum of file lengths in bytes, not a file count.
         */
        public int diskCacheSize = 10 * 1024 * 1024;
        /**
         * Resolved once under getCacheDir. The folder may not exist until initDiskCache or
         * addDataToCache creates it.
         */
        final File diskCacheDir;

        public FileCacheParam(Context context, String dir) {
            diskCacheDir = new File(context.getCacheDir(), dir);
        }
    }

    private final FileCacheParam mParams;

    public FileCache(FileCacheParam params) {
        mParams = params;
    }

    public void initDiskCache() {
        mParams.diskCacheDir.mkdirs();
        // Trimming at start-up applies the current limit to files left from earlier runs, which
        // may now be smaller.
        trimToSize();
    }

    private File fileOf(String key) {
        // Equal keys always give the same 64-character name, so adding a key again replaces its
        // file.
        return new File(mParams.diskCacheDir, Hashing.sha256().hashString(key, Charsets.UTF_8).toString());
    }

    /** The cached data of key, or null if it is not cached. */
    public FileInputStream getDataFromDiskCache(String key) {
        File file = fileOf(key);
        try {
            // A missing file throws here, before the timestamp is touched, so a miss returns null
            // and changes nothing on disk.
            FileInputStream in = new FileInputStream(file);
            // Marks the entry as just used, so trimToSize ranks it newest. The boolean result is
            // ignored.
            file.setLastModified(System.currentTimeMillis());
            return in;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Stores data under key and returns a stream of the cached copy (null for null data). */
    public FileInputStream addDataToCache(String key, InputStream data) throws IOException {
        if (data == null) {
            // No file is written and no trim runs for null data.
            return null;
        }
        // Needed because initDiskCache may not have run yet, for example when it is still queued
        // on a background thread.
        mParams.diskCacheDir.mkdirs();
        // The temp file sits in the cache folder itself, so the rename stays on one file system
        // and the final name never shows a half-written file.
        File tmp = File.createTempFile("add", ".tmp", mParams.diskCacheDir);
        try (OutputStream out = new FileOutputStream(tmp)) {
            ByteStreams.copy(data, out);
        }
        File file = fileOf(key);
        // On failure the temp file is removed, so it does not linger and count against the size
        // limit.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot rename to " + file);
        }
        // Opened before trimming on purpose. If the new file alone exceeds the limit (12 MB
        // against 10 MB), trimToSize deletes it, yet this already open stream can still read it.
        FileInputStream in = new FileInputStream(file);
        trimToSize();
        return in;
    }

    /**
     * Synchronized so that trims from the start-up thread and from several writers never list and
     * delete at the same time.
     */
    private synchronized void trimToSize() {
        File[] files = mParams.diskCacheDir.listFiles();
        // listFiles gives null when the folder is missing or cannot be read.
        if (files == null) {
            return;
        }
        // Newest first; everything past the size limit is deleted.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Example with a 10 MB limit and files of 4, 4 and 4 MB, newest first: the totals are 4, 8
        // and 12, so only the oldest file is deleted.
        long size = 0;
        for (File file : files) {
            size += file.length();
            // A deleted file's length stays in the total, and the total never falls. So once the
            // limit is passed, every older file after it is deleted too.
            if (size > mParams.diskCacheSize && file.delete()) {
                LOG.debug("evict {}", file);
            }
        }
    }

    public void clearCache() {
        // Deletes every file in the folder, including temp files, but leaves the folder itself.
        File[] files = mParams.diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Nothing is buffered: every add is written to its file at once. */
    public void flush() {
    }

    /** No file stays open in the cache itself. */
    public void close() {
    }
}
