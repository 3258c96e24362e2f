/*
 * Sends protobuf requests through Apache HttpClient and hands back a future of the filled
 * Message.Builder. Every doGet, doPost and doUploadFile overload builds an HttpGet or HttpPost,
 * may add per-call headers or a body encoded by ProtocReqEntity, and then goes through doReq.
 * doReq appends the shared global headers, submits via Tasks.httpTask and chains ProtocResEntity
 * onto the response future to decode and check the reply. The global headers live in one volatile
 * immutable map that setGlobalHeaders replaces wholesale, so a reader sees either the whole old
 * set or the whole new one. Overloads that take no coder use Protoc.handle.
 */
package com.mm.tinylove.ins.http;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Message;
import com.mm.tinylove.ins.imp.Tasks;
import com.mm.util.marshal.IProtocSerial;
import com.mm.util.marshal.Protoc;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

public class ProtocHttp {

    /**
     * 设置全局header,每个请求都会附带.
     *
     * @param headers 全局header
     */
    public static void setGlobalHeaders(Map<String, String> headers) {
        // copyOf takes a snapshot, so later edits to the caller's map do not reach requests; Guava
        // rejects null keys or values here with a NullPointerException.
        s_global_headers = ImmutableMap.copyOf(headers);
    }

    /**
     * 从全局header中获取值
     *
     * @param key 要查找的key
     * @return key的值
     */
    public static Optional<String> getGlobalHeader(final String key) {
        // Stays null until setGlobalHeaders is first called, so every lookup before that is
        // absent.
        if (s_global_headers == null) {
            return Optional.absent();
        } else {
            String v = s_global_headers.get(key);
            // A key missing from the map gives null, which fromNullable turns into absent.
            return Optional.fromNullable(v);
        }
    }

    public volatile static ImmutableMap<String, String> s_global_headers = null;

    /**
     * 附加全局header后提交请求,并把响应解析到res中
     *
     * @param handle http handle
     * @param res    字节码塞入此句柄
     * @param coder  编解码器
     * @param <T>    Message.Builder 返回
     * @return 异步提交
     */
    public static <T extends Message.Builder> ListenableFuture<T> doReq(HttpRequest handle, T res, IProtocSerial coder) {
        // Global headers are added after any per-call headers already on the handle; addHeader
        // appends instead of replacing, so a name present in both is sent twice.
        if (s_global_headers != null) {
            for (Map.Entry<String, String> ent : s_global_headers.entrySet()) {
                handle.addHeader(ent.getKey(), ent.getValue());
            }
        }
        ListenableFuture<HttpResponse> future = Tasks.httpTask(handle);
        // ProtocResEntity runs once the HttpResponse arrives; anything it throws, such as
        // ProtocException or TokenExpiredException, fails the returned future instead of reaching
        // the caller directly.
        return Futures.transform(future, new ProtocResEntity(res, coder));
    }

    public static <T extends Message.Builder> ListenableFuture<T> doGet(HttpGet handle, T res, IProtocSerial coder) {
        return doReq(handle, res, coder);
    }

    public static <T extends Message.Builder> ListenableFuture<T> doGet(String url, T res, IProtocSerial coder) {
        return doGet(new HttpGet(url), res, coder);
    }

    public static <T extends Message.Builder> ListenableFuture<T> doGet(HttpGet handle, T res) {
        return doReq(handle, res, Protoc.handle);
    }

    public static <T extends Message.Builder> ListenableFuture<T> doGet(String url, T res) {
        return doGet(new HttpGet(url), res, Protoc.handle);
    }

    //header 在get请求时 也能用
    public static <T extends Message.Builder> ListenableFuture<T> doGet(String url, T res, Map<String, String> header) {
        HttpGet get = new HttpGet(url);
        // Iterates the given map directly, so a null map throws NullPointerException on the
        // calling thread.
        for (Map.Entry<String, String> ent : header.entrySet()) {
            get.addHeader(ent.getKey(), ent.getValue());
        }
        return doGet(get, res, Protoc.handle);
    }

    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(String url, T send, K res, IProtocSerial coder) {
        HttpPost post = new HttpPost(url);
        return doPost(post, send, res, coder);
    }

    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(HttpPost post, T send, K res, IProtocSerial coder) {
        // apply encodes the body and sets it on the same post synchronously, before submission,
        // and returns that post so it can be passed straight to doReq.
        return doReq(new ProtocReqEntity<T>(send, coder).apply(post), res, coder);
    }

    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(String url, T send, K res) {
        HttpPost post = new HttpPost(url);
        return doPost(post, send, res, Protoc.handle);
    }

    //附带header
    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(String url, T send, K res, Map<String, String> header) {
        HttpPost post = new HttpPost(url);
        for (Map.Entry<String, String> ent : header.entrySet()) {
            post.addHeader(ent.getKey(), ent.getValue());
        }
        return doPost(post, send, res, Protoc.handle);
    }

    public static <T extends Message, K extends Message.Builder> ListenableFuture<K> doPost(HttpPost post, T send, K res) {
        return doReq(new ProtocReqEntity<T>(send, Protoc.handle).apply(post), res, Protoc.handle);
    }

    public static <T extends Message.Builder> ListenableFuture<T> doUploadFile(String url, InputStream in, T res) {
        HttpPost post = new HttpPost(url);
        // A length of -1 tells HttpClient the size is unknown, so the body is streamed without a
        // fixed Content-Length; the stream is not closed here.
        post.setEntity(new InputStreamEntity(in, -1));
        return doReq(post, res, Protoc.handle);
    }
}
