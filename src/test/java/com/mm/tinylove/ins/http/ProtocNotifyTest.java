/*
 * Checks that ProtocNotify register and unregister work from a plain thread that has no Looper,
 * including removing a listener that was registered on the test's own thread. Whatever the worker
 * throws is kept and thrown again on the test thread, because JUnit never sees an exception raised
 * on another thread. The final listener count must equal the count taken first, so the test leaves
 * no listener behind for later tests.
 */
package com.mm.tinylove.ins.http;

import static org.junit.Assert.assertEquals;

import com.mm.exchange.proto.ExCommon;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocNotifyTest {

    /**
     * Both callbacks are empty, since register and unregister only need distinct listener objects.
     */
    static ProtocNotify.INotify listener() {
        return new ProtocNotify.INotify() {
            @Override
            public void triggerNotify(ExCommon.Notification notify) {
            }

            @Override
            public void cleanNotify() {
            }
        };
    }

    @Test
    public void listenersAreUnregisteredFromAThreadWithoutLooper() throws Throwable {
        int before = ProtocNotify.getNotifys().size();
        final ProtocNotify.INotify onMain = listener(), offLooper = listener();
        ProtocNotify.register(onMain);
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Thread t = new Thread(() -> {
            try {
                ProtocNotify.register(offLooper);
                ProtocNotify.unregister(offLooper);
                ProtocNotify.unregister(onMain);
            } catch (Throwable e) {
                error.set(e);
            }
        });
        t.start();
        // Joining before reading the error and the count makes sure the worker's three calls have
        // all finished.
        t.join();
        if (error.get() != null) {
            throw error.get();
        }
        assertEquals(before, ProtocNotify.getNotifys().size());
    }
}
