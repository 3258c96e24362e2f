/*
 * Shared test helpers. The local server is started at most once per JVM, guarded by a system
 * property that survives each sandbox's fresh load of this class. A user object can be signed in
 * as a chosen device id and its token returned, and requests can be switched to any token by
 * replacing the global headers.
 */
package com.mm.tinylove;

import android.provider.Settings;

import com.google.common.collect.ImmutableMap;
import com.mm.stubserver.StubServer;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server (com.mm.stubserver.StubServer) once per JVM on the port of the app's
 * host setting, which the build sets for the tests (tinylove.host / tinylove.port).
 */
public class ServerTestSupport {

    /**
     * synchronized so that two callers in one loader do not both pass the property check and start
     * two servers on one port.
     */
    public static synchronized void start() throws Exception {
        // a JVM-wide mark: each Robolectric sandbox loads this class anew
        if (System.getProperty("tinylove.stubserver") == null) {
            new StubServer(Integer.getInteger("tinylove.port"));
            System.setProperty("tinylove.stubserver", "started");
        }
    }

    /** Signs in through the app's IMEI login as the device with this id; returns the token (now the global header). */
    public static String login(IUser user, String deviceId) throws Exception {
        // Writes ANDROID_ID before the login is built; the login future must finish within 10
        // seconds, or get throws TimeoutException.
        Settings.Secure.putString(TinyLoveApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        return user.login(LoginHelper.buildIMEILogin()).get(10, TimeUnit.SECONDS).getAccessToken();
    }

    /** Switches the requests to the user of this token, as SplashActivity does with a stored token. */
    public static void use(String token) {
        // Replaces every global header with this single access_token header.
        ProtocHttp.setGlobalHeaders(ImmutableMap.of("access_token", token));
    }
}
