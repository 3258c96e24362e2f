/*
 * Stands in for the app's server (TinyLoveUrl: /auth, /ty and /img), which cannot be had: a small
 * in-memory server on the JDK's HttpServer, framed as ProtocHttp frames it (JSON bodies, DES for
 * /auth, the access_token header, an ExErrorCode in every reply). Listens on 127.0.0.1, port from
 * system property tinylove.port (default 18080).
 */
package com.mm.stubserver;

import com.google.protobuf.Message;
import com.mm.exchange.ExConstant;
import com.mm.exchange.proto.ExCommon.ExErrorCode;
import com.mm.util.marshal.IProtocSerial;
import com.mm.util.marshal.Protoc;
import com.mm.util.marshal.SecureProtoc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    static final IProtocSerial JSON = new Protoc.JsonFormatSerial();
    static final IProtocSerial DES = new SecureProtoc.DesWrapper(new Protoc.JsonFormatSerial());

    final StubState state = new StubState();
    final HttpServer http;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(Integer.parseInt(System.getProperty("tinylove.port", "18080")));
        System.out.println("stub server on http://127.0.0.1:" + s.port());
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/img/")) {
                byte[] file;
                synchronized (state) {
                    file = state.files.get(path.substring(4));
                }
                if (file == null) {
                    send(ex, 404, new byte[0], "text/plain");
                } else {
                    image(ex, file);
                }
                return;
            }
            StubState.Ep ep = state.eps.get(path.startsWith("/img/f/") ? "/img/f/" : path);
            if (ep == null) {
                send(ex, 404, new byte[0], "text/plain");
                return;
            }
            IProtocSerial coder = path.startsWith("/auth/") ? DES : JSON;
            StubState.Call c = new StubState.Call();
            c.path = path;
            c.body = body;
            c.token = ex.getRequestHeaders().getFirst("access_token");
            c.r = ep.r.newBuilderForType();
            if (ep.q != null) {
                c.q = coder.unmarshal(ep.q.newBuilderForType(), new String(body, StandardCharsets.UTF_8)).build();
            }
            ExErrorCode.Builder err;
            synchronized (state) {
                int code = ExConstant.ERR_CODE_OK;
                if (!path.equals("/auth/login")) {
                    c.u = c.token == null ? null : state.tokens.get(c.token);
                    code = c.token == null ? ExConstant.TOKEN_NOT_SET_CODE : c.u == null ? ExConstant.TOKEN_EXPIRED_CODE : ExConstant.ERR_CODE_OK;
                }
                if (code == ExConstant.ERR_CODE_OK) {
                    code = ep.h.on(c);
                }
                err = error(code).toBuilder();
                if (code == ExConstant.ERR_CODE_OK && c.u != null) {
                    state.notify(c.u, err);
                }
            }
            if (c.r instanceof ExErrorCode.Builder) {
                err.clearNotify();
                c.r.mergeFrom(err.build());
            } else {
                c.r.setField(c.r.getDescriptorForType().findFieldByName("err"), err.build());
            }
            send(ex, 200, coder.marshal(c.r).getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    static ExErrorCode error(int code) {
        switch (code) {
            case ExConstant.TOKEN_EXPIRED_CODE:
                return ExConstant.TOKEN_EXPIRED;
            case ExConstant.TOKEN_NOT_SET_CODE:
                return ExConstant.TOKEN_NOT_SET;
            case ExConstant.IS_SELF_MSG_CODE:
                return ExConstant.PRIMSG_NOT_ALLOW_TO_SELF;
            case ExConstant.CANOT_CREATE_HAS_REMOVE:
                return ExConstant.PRIMSG_CAN_CREATE_HAS_REMOVE;
        }
        return ExConstant.EX_OK_CODE;
    }

    /** Answers the stored bytes, or the image resized and re-encoded as ?width=&height=&format= ask. */
    static void image(HttpExchange ex, byte[] file) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), kv.substring(i + 1));
            }
        }
        BufferedImage src = q.isEmpty() ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (src == null) {
            send(ex, 200, file, "application/octet-stream");
            return;
        }
        int sw = src.getWidth(), sh = src.getHeight();
        int w = Integer.parseInt(q.getOrDefault("width", "0")), h = Integer.parseInt(q.getOrDefault("height", "0"));
        if (w <= 0) {
            w = h > 0 ? Math.max(1, sw * h / sh) : sw;
        }
        if (h <= 0) {
            h = Math.max(1, sh * w / sw);
        }
        // scale to cover w x h, centred, the overflow cropped
        double s = Math.max(w / (double) sw, h / (double) sh);
        int dw = (int) Math.ceil(sw * s), dh = (int) Math.ceil(sh * s);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, Color.WHITE, null);
        g.dispose();
        String format = q.getOrDefault("format", "jpeg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, format, bytes);
        send(ex, 200, bytes.toByteArray(), "image/" + format);
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
