package com.mm.tinylove;

import com.google.common.collect.ImmutableMap;
import com.mm.network.TinyLoveUrl;
import com.mm.stubserver.StubServer;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.util.concurrent.TimeUnit;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (com.mm.stubserver.StubServer) once per JVM on a free 127.0.0.1 port
 * and points the app's host setting at it. Call start() from @BeforeClass, before TinyLoveUrl
 * loads; as a surefire RunListener it starts before every test class.
 */
public class ServerTestSupport extends RunListener {

    static final String PORT = "tinylove.stubserver.port";

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty(PORT) == null) {
            String port = String.valueOf(new StubServer(0).port());
            System.setProperty("tinylove.host", "http://127.0.0.1");
            System.setProperty("tinylove.port", port);
            System.setProperty(PORT, port);
        }
        String host = "http://127.0.0.1:" + System.getProperty(PORT) + "/ty";
        if (!TinyLoveUrl.getTinyLoveHost().equals(host)) {
            throw new IllegalStateException("TinyLoveUrl was loaded before ServerTestSupport.start(): " + TinyLoveUrl.getTinyLoveHost());
        }
    }

    /** Signs in as another device through the app's IMEI login and returns the token (now the global header). */
    public static String login(IUser user, String uid) throws Exception {
        return user.login(LoginHelper.buildIMEILogin().toBuilder().setUid(uid).build()).get(10, TimeUnit.SECONDS).getAccessToken();
    }

    /** Switches the requests to the user of this token, as SplashActivity does with a stored token. */
    public static void use(String token) {
        ProtocHttp.setGlobalHeaders(ImmutableMap.of("access_token", token));
    }
}
