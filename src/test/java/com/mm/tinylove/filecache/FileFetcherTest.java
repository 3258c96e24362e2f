package com.mm.tinylove.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.util.ImageFetcherTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileFetcherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ImageFetcherTest.startServer();
    }

    @Test
    public void voiceFileIsFetchedIntoFileCache() throws Exception {
        TinyLoveApplication app = TinyLoveApplication.getInstance();
        // The fetcher is static: drop one left by an earlier test's application.
        app.closeFileFetcher();
        ImageFetcherTest.requests.clear();
        String url = TinyLoveUrl.getPhotoHost() + "/v/1.amr";
        for (int i = 0; i < 2; i++) {
            try (FileInputStream in = app.getFileFetcher().loadFile(url).get(5, TimeUnit.SECONDS)) {
                assertArrayEquals(ImageFetcherTest.VOICE, ByteStreams.toByteArray(in));
            }
        }
        assertEquals(1, new File(app.getCacheDir(), "ty_audio").listFiles().length);
        assertEquals(1, ImageFetcherTest.requests.size());
        app.closeFileFetcher();
    }
}
