/*
 * Deprecated HttpURLConnection variant of ProtocHttp. Each call hands Tasks.httpTask0 the URL, a
 * ProtocResEntity0 that decodes and checks the reply, an optional ProtocReqEntity0 that writes the
 * body, and the global headers as they stand at call time. Unlike ProtocHttp, headers are not
 * added here but passed along as a map.
 */
package com.mm.tinylove.ins.http;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Message;
import com.mm.tinylove.ins.imp.Tasks;
import com.mm.util.marshal.IProtocSerial;
import com.mm.util.marshal.Protoc;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 基于HttpURLConnection的协议请求,协议错误会导致异常.
 */
@Deprecated
public class ProtocHttp0 {

    /**
     * 设置全局header,每个请求都会附带.
     *
     * @param headers 全局header
     */
    public static void setGlobalHeaders(Map<String, String> headers) {
        // Snapshot copy, so later edits to the caller's map are not seen.
        s_global_headers = ImmutableMap.copyOf(headers);
    }


    public volatile static ImmutableMap<String, String> s_global_headers = null;

    public static <T extends Message.Builder> ListenableFuture<T> doGet(String url, T res, IProtocSerial coder) {
        // Passes no request writer, so no body is written for a GET.
        ListenableFuture<T> future = Tasks.httpTask0(url, new ProtocResEntity0<T>(res, coder), null, s_global_headers);
        return future;
    }

    public static <T extends Message.Builder> ListenableFuture<T> doGet(String url, T res) {
        return doGet(url, res, Protoc.handle);
    }

    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(String url, T send, K res) {
        return doPost(url, send, res, Protoc.handle);
    }

    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(String url, T send, K res, IProtocSerial coder) {
        ListenableFuture<K> future = Tasks.httpTask0(url, new ProtocResEntity0<K>(res, coder), new ProtocReqEntity0<T>(send, coder), s_global_headers);
        return future;
    }

    public static <T extends Message.Builder> ListenableFuture<T> doUploadFile(String url, InputStream in, T res) {
        // The anonymous subclass overrides apply completely, so the null message and coder given
        // to the constructor are never used.
        ProtocReqEntity0<Message> reqEntity0 = new ProtocReqEntity0<Message>(null, null){
            @Override
            public HttpURLConnection apply(HttpURLConnection input) {
                try {
                    input.setDoOutput(true);
                    // A chunk length of 0 selects the default chunk size, needed because the
                    // stream's length is unknown.
                    input.setChunkedStreamingMode(0);
                    // The input stream is copied to the end but not closed; any failure is
                    // rethrown as a RuntimeException.
                    ByteStreams.copy(in, input.getOutputStream());
                    return input;
                }catch (Exception e){
                    throw new RuntimeException(e);
                }
            }
        };
        return Tasks.httpTask0(url, new ProtocResEntity0<T>(res, Protoc.handle), reqEntity0, s_global_headers);
    }
}
