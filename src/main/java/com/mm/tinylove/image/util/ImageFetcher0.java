package com.mm.tinylove.image.util;

import android.content.Context;

import com.google.common.base.Optional;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subclass of {@link ImageFetcher} that sends the global access token with each download.
 * 
 */
public class ImageFetcher0 extends ImageFetcher {

    static Logger LOG = LoggerFactory.getLogger(ImageFetcher0.class);

    public ImageFetcher0(Context context, int imageSize) {
        super(context, imageSize);
    }

    public ImageFetcher0(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    /**
     * Download a bitmap from a URL and write the content to an output stream.
     * 
     * @param urlString
     *            The URL to fetch
     * @return true if successful, false otherwise
     */
    @Override
    public boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        disableConnectionReuseIfNecessary();
        URLConnection urlConnection = null;

        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = url.openConnection();
            // The header is added only when a global access_token exists; otherwise the request
            // goes out without it.
            Optional<String> access_token = ProtocHttp.getGlobalHeader("access_token");
            if (access_token.isPresent())
                urlConnection.setRequestProperty("access_token", access_token.get());
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            // Bytes are copied one at a time, but both 8192-byte buffers keep each call from
            // reaching the underlying streams.
            out = new BufferedOutputStream(outputStream, 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // Flushed here, so a failed write is reported instead of being dropped by close.
            out.flush();

            return true;
        } catch (final IOException e) {
            LOG.error("Error in downloadBitmap - " , e);
        } finally {
            // instanceof is already false for null. Only HTTP connections are disconnected.
            if (urlConnection != null && urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection)urlConnection).disconnect();
            }
            try {
                if (out != null) {
                    // Closing out flushes the buffer and also closes the caller's outputStream.
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        // Reached only after an IOException. Other exceptions propagate after finally runs.
        return false;
    }
}
