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
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.ui.RecyclingImageView;
import com.mm.tinylove.ins.imp.DefaultMood;
import com.mm.tinylove.main.view.MoodViewHolder;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.MoodThumbnailView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** Paths (with query) requested from the local server, which serves PHOTO under /img/m/ and VOICE elsewhere. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    public static final byte[] VOICE = { 1, 2, 3, 4 };
    static volatile byte[] photo;
    static HttpServer server;

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] body = ex.getRequestURI().getPath().startsWith("/img/m/") ? photo : VOICE;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("tinylove.host", "http://127.0.0.1");
        System.setProperty("tinylove.port", String.valueOf(server.getAddress().getPort()));
    }

    TinyLoveApplication app;
    FragmentActivity activity;

    @Before
    public void setUp() {
        requests.clear();
        app = TinyLoveApplication.getInstance();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        photo = png(1440, 200);
    }

    @After
    public void tearDown() {
        app.closeImageFetcher();
        app.closeThumbFetcher();
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static DefaultMood photoMood(String path) {
        return new DefaultMood(ExMoodRet.newBuilder().setBgImage(ExMoodImageRet.newBuilder().setUrl(path)).build());
    }

    /** Waits until the view shows a fetched bitmap of the given width. */
    static Bitmap shown(ImageView view, int width) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = view.getDrawable();
            if (d instanceof TransitionDrawable) {
                d = ((TransitionDrawable) d).getDrawable(1);
            }
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width) {
                return ((BitmapDrawable) d).getBitmap();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("image not shown: " + view.getDrawable());
    }

    @Test
    public void feedRowShowsMoodPhotoFetchedWithSizeQuery() throws Exception {
        MoodViewHolder holder = new MoodViewHolder();
        holder.moodContainer = new View(activity);
        holder.bottomView = new View(activity);
        holder.moodContent = new TextView(activity);
        holder.bgImageView = new RecyclingImageView(activity);
        MoodUtil.fillAsyncMoodImage(activity, app.initImageFetcher(activity), photoMood("/m/1.jpg"), holder);
        // 1440x200 is sampled by 2 down to the fetcher's width (720 or 480).
        assertEquals(100, shown(holder.bgImageView, 720).getHeight());
        assertEquals(Arrays.asList("/img/m/1.jpg" + TinyLoveApplication.getDefaultImageParams()), requests);
    }

    @Test
    public void thumbnailShowsMoodPhotoFetchedAsThumb() throws Exception {
        app.initThumbFetcher(activity);
        MoodThumbnailView thumb = new MoodThumbnailView(activity);
        thumb.setThumbMood(photoMood("/m/2.jpg"));
        // Sampled by 4 to keep both sides at least 50.
        shown((ImageView) thumb.findViewById(R.id.bg_imageview), 360);
        assertEquals(Arrays.asList("/img/m/2.jpg" + Constants.THUMB_PARAMS), requests);
    }

    @Test
    public void secondLoadComesFromCacheNotServer() throws Exception {
        String url = TinyLoveUrl.getPhotoHost() + "/m/3.jpg";
        ImageView view = new ImageView(activity);
        app.initImageFetcher(activity).loadImage(url, view);
        shown(view, 720);
        // Memory cache: shown at once.
        ImageView again = new ImageView(activity);
        app.getImageFetcher().loadImage(url, again);
        assertEquals(720, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
        // A new fetcher has an empty memory cache but reads the disk cache.
        app.closeImageFetcher();
        app.initImageFetcher(activity).loadImage(url, view = new ImageView(activity));
        shown(view, 720);
        assertEquals(1, requests.size());
    }

    @Test
    public void publishPreviewShowsLocalCropFile() throws Exception {
        File crop = new File(activity.getCacheDir(), "a_resize.jpg");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            out.write(png(720, 720));
        }
        ImageView view = new ImageView(activity);
        app.initImageFetcher(activity).loadImage(Uri.fromFile(crop), view);
        shown(view, 720);
        assertEquals(0, requests.size());
    }
}
