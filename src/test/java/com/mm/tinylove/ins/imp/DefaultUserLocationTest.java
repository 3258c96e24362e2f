/*
 * Checks how the user's city is resolved through getUser_2().getLocation(). With the tinylove.city
 * system property set, that city comes back with its trailing 市 removed. Without the property, the
 * lookup falls back to the TinyLoveUrl.getLocation address and answers "未知" when that fails. The
 * property is cleared after each test so one test's city cannot reach the next.
 */
package com.mm.tinylove.ins.imp;

import static org.junit.Assert.assertEquals;

import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.ServerTestSupport;
import com.mm.tinylove.TinyLoveApplication;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultUserLocationTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerTestSupport.start();
    }

    @After
    public void clearCity() {
        System.clearProperty("tinylove.city");
    }

    String location() throws Exception {
        TinyLoveApplication app = (TinyLoveApplication) RuntimeEnvironment.getApplication();
        // The ten-second bound turns a lookup that never completes into a test failure instead of
        // a hang.
        return app.getUser_2().getLocation().get(10, TimeUnit.SECONDS).getCity();
    }

    @Test
    public void answersTheCitySetOnThisMachineWithoutTrailingShi() throws Exception {
        System.setProperty("tinylove.city", "北京市");
        assertEquals("北京", location());
    }

    @Test
    public void noCityFallsBackToIpLookupAndThenUnknown() throws Exception {
        // The IP lookup fallback goes to a closed loopback port instead of the outside service.
        ServerSocket s = new ServerSocket(0);
        // Port 0 lets the system pick a free port, and closing the socket right after means the
        // request to it fails.
        TinyLoveUrl.getLocation = "http://127.0.0.1:" + s.getLocalPort() + "/iplookup";
        s.close();
        assertEquals("未知", location());
    }
}
