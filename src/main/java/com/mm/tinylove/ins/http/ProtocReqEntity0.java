/*
 * Deprecated HttpURLConnection counterpart of ProtocReqEntity: it encodes the message with the
 * coder, logs it with the URL, and writes it as the UTF-8 body of the connection. It must run
 * before the connection's response is read, since output can only be set up while connecting.
 */
package com.mm.tinylove.ins.http;

import com.google.common.base.Function;
import com.google.common.io.ByteStreams;
import com.google.protobuf.Message;
import com.mm.util.marshal.IProtocSerial;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ProtocReqEntity0<T extends Message>  implements
        Function<HttpURLConnection, HttpURLConnection> {
    static Logger LOG = LoggerFactory.getLogger(ProtocReqEntity0.class);

    public ProtocReqEntity0(T send, IProtocSerial coder) {
        this.send = send;
        this.coder = coder;
    }

    T send;
    IProtocSerial coder;

    @Override
    public HttpURLConnection apply(HttpURLConnection input) {
        try {
            String ss = coder.marshal(send);
            LOG.debug("HttpRequest:{}, Body:{}", input.getURL(), ss);

            byte[] data = ss.getBytes("utf-8");
            input.setDoOutput(true);
            // Fixed-length mode needs the exact byte count, not the character count; for example
            // "é" is one char but two UTF-8 bytes, and a wrong count makes the write fail.
            input.setFixedLengthStreamingMode(data.length);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            try {
                ByteStreams.copy(bin, input.getOutputStream());
            } finally {
                // Closing the array stream only frees it; the connection's output stream is left
                // open.
                bin.close();
            }
            return input;
        } catch (Exception e) {
            // Every failure, including IO errors from the connection, is wrapped with the request
            // URL for logging.
            throw new RuntimeException("Error at HttpURL HttpRequest:" + input.getURL(), e);
        }
    }
}
