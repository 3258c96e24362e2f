/*
 * Tests the application's file fetcher against the local servers from ImageFetcherTest: an upload
 * through the app, the counting server, and a paused queue. Every test closes the fetcher before
 * and after, so each test works on a fetcher obtained after that point. load waits for the future
 * and reads the whole stream.
 */
package com.mm.tinylove.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.util.ImageFetcherTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileFetcherTest {

    TinyLoveApplication app;

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts the app server and the counting server; both start only once.
        ImageFetcherTest.startServers();
    }

    @Before
    public void setUp() {
        app = TinyLoveApplication.getInstance();
        // The fetcher is static: drop one left by an earlier test's application.
        app.closeFileFetcher();
    }

    @After
    public void tearDown() {
        app.closeFileFetcher();
    }

    byte[] load(String url) throws Exception {
        // Waits at most 10 seconds and closes the stream through try-with-resources after reading
        // it.
        try (FileInputStream in = app.getFileFetcher().loadFile(url).get(10, TimeUnit.SECONDS)) {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void voiceMessageIsFetchedIntoFileCache() throws Exception {
        byte[] voice = { 1, 2, 3, 4 };
        String path = ImageFetcherTest.upload(voice);
        assertArrayEquals(voice, load(TinyLoveUrl.getPhotoHost() + path));
        // Exactly one file must be in the ty_audio cache directory after the single load.
        assertEquals(1, new File(app.getCacheDir(), "ty_audio").listFiles().length);
    }

    @Test
    public void secondLoadComesFromCacheNotServer() throws Exception {
        // hits and body are static and shared with the counting server, so both are reset before
        // the loads.
        ImageFetcherTest.hits.set(0);
        ImageFetcherTest.body = new byte[] { 5, 6, 7 };
        String url = ImageFetcherTest.counted("/v/1.amr");
        load(url);
        assertArrayEquals(ImageFetcherTest.body, load(url));
        // Two loads of one URL must cost a single request.
        assertEquals(1, ImageFetcherTest.hits.get());
    }

    @Test
    public void loadsPastTheQueuesRoomAreCancelledNotLost() throws Exception {
        FileFetcher0 fetcher = app.getFileFetcher();
        // Paused, so no load finishes before exit-early is set.
        fetcher.setPauseWork(true);
        // two running, ten waiting: the others evict the oldest waiting loads
        List<Future<FileInputStream>> loads = Lists.newArrayList();
        // 14 loads against two running and ten waiting slots make the queue evict the two oldest
        // waiting loads.
        for (int i = 0; i < 14; i++) {
            loads.add(fetcher.loadFile(ImageFetcherTest.counted("/v/" + i + ".amr")));
        }
        fetcher.setExitTasksEarly(true);
        // Every future must end cancelled. A value, a timeout or any other failure makes the test
        // fail; fail()'s AssertionError is not caught here.
        for (Future<FileInputStream> load : loads) {
            try {
                load.get(5, TimeUnit.SECONDS);
                fail();
            } catch (CancellationException expected) {
            }
        }
    }
}
