/*
 * Downloads a URL into a temp file in the app's cache directory and hands back a stream over that
 * file. It sends the global access_token header when one is set. Any I/O failure, including a
 * malformed URL, yields null.
 */
package com.mm.tinylove.filecache;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FileWorker} that downloads the file at a URL, sending the global access token.
 */
public class FileFetcher0 extends FileWorker {

    static Logger LOG = LoggerFactory.getLogger(FileFetcher0.class);

    private final File mTempDir;

    public FileFetcher0(Context context) {
        super(context);
        mTempDir = context.getCacheDir();
    }

    /** Downloads data (a URL) to a temporary file and returns a stream of it, or null on failure. */
    @Override
    FileInputStream processData(String data) {
        HttpURLConnection urlConnection = null;
        File tmp = null;
        try {
            // The temp file sits in the cache directory's root, beside the FileCache folders
            // rather than inside them, and is deleted in the finally block either way.
            tmp = File.createTempFile("download", ".tmp", mTempDir);
            urlConnection = (HttpURLConnection) new URL(data).openConnection();
            Optional<String> access_token = ProtocHttp.getGlobalHeader("access_token");
            // When the Optional is absent, the request goes out with no token header.
            if (access_token.isPresent())
                urlConnection.setRequestProperty("access_token", access_token.get());
            try (InputStream in = urlConnection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                ByteStreams.copy(in, out);
            }
            // The stream is opened before the finally block deletes the file, so the caller still
            // reads the full download.
            return new FileInputStream(tmp);
        } catch (IOException e) {
            LOG.error("Error in processData - {}", data, e);
            return null;
        } finally {
            // Runs on both success and failure. The download is already on disk, so the connection
            // is no longer needed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // An open stream still reads a deleted file.
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
