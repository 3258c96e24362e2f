/*
 * Tests image display through the app's fetchers with Robolectric. Photos are uploaded through the
 * signed-in app to its local server. The cache tests use a loopback HttpServer that serves the
 * shared body bytes and counts the requests. Each test builds a fresh FragmentActivity and resets
 * the counter and body, and afterwards closes the image and thumbnail fetchers. shown polls an
 * ImageView until a bitmap of the expected width arrives, unwrapping a fade-in transition.
 */
package com.mm.tinylove.image.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.exchange.proto.ExTinyLove.ExMoodImageRet;
import com.mm.exchange.proto.ExTinyLove.ExMoodRet;
import com.mm.tinylove.R;
import com.mm.tinylove.ServerTestSupport;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.ui.RecyclingImageView;
import com.mm.tinylove.ins.imp.DefaultMood;
import com.mm.tinylove.main.view.MoodViewHolder;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.MoodThumbnailView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {

    /** A local server that answers every GET with body and counts the requests, for the cache rules. */
    public static final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the test thread sets it and the server's handler thread reads it.
     */
    public static volatile byte[] body;
    /**
     * Created on the first call and kept; the synchronized start keeps two callers from creating
     * two servers.
     */
    static HttpServer counter;

    @BeforeClass
    public static synchronized void startServers() throws Exception {
        ServerTestSupport.start();
        if (counter == null) {
            // Port 0 lets the system pick a free port; counted reads the real one back.
            counter = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            counter.createContext("/", ex -> {
                hits.incrementAndGet();
                // Sends the length of body, so body must be set first; setUp does this before
                // every test.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            counter.start();
        }
    }

    public static String counted(String path) {
        // Uses the same loopback address the server is bound to.
        return "http://127.0.0.1:" + counter.getAddress().getPort() + path;
    }

    /** Uploads through the app (signed in) and returns the path on the photo host. */
    public static String upload(byte[] data) throws Exception {
        TinyLoveApplication app = TinyLoveApplication.getInstance();
        // Signs user 2 in as this device before the upload, so the upload carries its token.
        ServerTestSupport.login(app.getUser_2(), "image-fetcher");
        return app.getUser_2().uploadFile(new ByteArrayInputStream(data)).get(10, TimeUnit.SECONDS).getPhotoUri();
    }

    TinyLoveApplication app;
    FragmentActivity activity;

    @Before
    public void setUp() {
        hits.set(0);
        // Default body is a 1440 × 200 PNG, used by the cache test.
        body = png(1440, 200);
        app = TinyLoveApplication.getInstance();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        app.closeImageFetcher();
        app.closeThumbFetcher();
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed losslessly; only the size matters to the assertions.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static DefaultMood photoMood(String path) {
        // A mood whose only field is the background image URL.
        return new DefaultMood(ExMoodRet.newBuilder().setBgImage(ExMoodImageRet.newBuilder().setUrl(path)).build());
    }

    /** Waits until the view shows a fetched bitmap of the given width. */
    static Bitmap shown(ImageView view, int width) throws InterruptedException {
        // At most 500 rounds of looper idle plus a 10 ms sleep, a little over 5 seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = view.getDrawable();
            if (d instanceof TransitionDrawable) {
                // Layer 1 of the transition is the incoming image; layer 0 is what was shown
                // before.
                d = ((TransitionDrawable) d).getDrawable(1);
            }
            // Matching on width keeps any earlier drawable of another size from counting.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width) {
                return ((BitmapDrawable) d).getBitmap();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("image not shown: " + view.getDrawable());
    }

    @Test
    public void feedRowShowsMoodPhotoAtTheQueriedWidth() throws Exception {
        // The 2000 × 250 photo has an 8:1 ratio, so a width of 720 gives a height of 90 and a
        // width of 480 gives 60.
        String path = upload(png(2000, 250));
        MoodViewHolder holder = new MoodViewHolder();
        holder.moodContainer = new View(activity);
        holder.bottomView = new View(activity);
        holder.moodContent = new TextView(activity);
        holder.bgImageView = new RecyclingImageView(activity);
        MoodUtil.fillAsyncMoodImage(activity, app.initImageFetcher(activity), photoMood(path), holder);
        // The server scales to the query's width (720 or 480); the 2000 wide original would be sampled to 1000 or 500.
        int width = Integer.parseInt(Uri.parse(TinyLoveApplication.getDefaultImageParams()).getQueryParameter("width"));
        assertEquals(width / 8, shown(holder.bgImageView, width).getHeight());
    }

    @Test
    public void thumbnailShowsMoodPhotoAsThumb() throws Exception {
        String path = upload(png(2000, 250));
        app.initThumbFetcher(activity);
        MoodThumbnailView thumb = new MoodThumbnailView(activity);
        thumb.setThumbMood(photoMood(path));
        // Waits for a 50 px wide bitmap and expects it 50 high: a square thumb whatever the
        // photo's 8:1 shape.
        assertEquals(50, shown((ImageView) thumb.findViewById(R.id.bg_imageview), 50).getHeight());
    }

    @Test
    public void secondLoadComesFromCacheNotServer() throws Exception {
        String url = counted("/m/3.jpg");
        ImageView view = new ImageView(activity);
        app.initImageFetcher(activity).loadImage(url, view);
        // 1440 wide, sampled by 2 to the fetcher's width (720 or 480).
        shown(view, 720);
        // Memory cache: shown at once.
        ImageView again = new ImageView(activity);
        app.getImageFetcher().loadImage(url, again);
        // No wait here, because a memory-cache hit sets the drawable during the loadImage call.
        assertEquals(720, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
        // A new fetcher has an empty memory cache but reads the disk cache.
        app.closeImageFetcher();
        app.initImageFetcher(activity).loadImage(url, view = new ImageView(activity));
        shown(view, 720);
        // Three loads, one request: the second load hit memory and the third hit disk.
        assertEquals(1, hits.get());
    }

    @Test
    public void publishPreviewShowsLocalCropFile() throws Exception {
        // A 720 px square file in the activity's cache directory, loaded by file Uri with no
        // server involved.
        File crop = new File(activity.getCacheDir(), "a_resize.jpg");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            out.write(png(720, 720));
        }
        ImageView view = new ImageView(activity);
        app.initImageFetcher(activity).loadImage(Uri.fromFile(crop), view);
        shown(view, 720);
    }
}
