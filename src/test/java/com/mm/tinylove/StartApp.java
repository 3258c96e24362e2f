/*
 * Runs the app's launch end to end as a single JUnit method. A second device first publishes the
 * moods through the app's own user calls. The splash activity is then run until it starts another
 * activity, and MainActivity is built from that intent. The feed is polled until it holds every
 * mood. The visible texts and a PNG of the screen are produced before the final assertion, so they
 * exist even when the feed misses a mood.
 */
package com.mm.tinylove;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.tinylove.ins.Contents.PlainCT;
import com.mm.tinylove.ins.Contents.RoleCT;
import com.mm.tinylove.ins.Contents.StatuCT;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.http.ProtocHttp;
import com.mm.tinylove.ins.imp.DefaultUser;
import com.mm.tinylove.main.view.MainActivity;
import com.mm.tinylove.widgets.RefreshedButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the app's start under Robolectric as its host, against the server replacement.
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dmoods='a|b'] [-Dtinylove.city=上海市]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Keeps a city given on the command line, else sets the default, so later readers of the
        // property see one value.
        System.setProperty("tinylove.city", System.getProperty("tinylove.city", "北京市"));
        ServerTestSupport.start();
        // split takes a regex, so the pipe is escaped; the default gives two moods.
        String[] moods = System.getProperty("moods", "今天的晚霞很好看|想念一个人").split("\\|");

        // another device publishes the moods through the app's own calls
        DefaultUser other = new DefaultUser();
        ServerTestSupport.login(other, "start-publisher");
        Gender gender = other.getGender().get(10, TimeUnit.SECONDS);
        // Takes the first role and status offered for the gender; get(0) throws if the server
        // offers none.
        RoleCT role = other.switchRoles(gender).get(10, TimeUnit.SECONDS).get(0);
        StatuCT state = other.switchStatus().get(10, TimeUnit.SECONDS).get(0);
        for (int i = 0; i < moods.length; i++) {
            // Alternates the first two background colors by mood index: even moods get index 0,
            // odd moods get index 1.
            int bg = TinyLoveApplication.getInstance().getResources().getColor(Constants.bgColorList[i % 2]);
            other.publishMood(role, state, gender, new PlainCT(moods[i]), other.getLocation(), bg, Optional.absent())
                    .get(30, TimeUnit.SECONDS);
        }
        // Clears the publisher's token so the starting device does not send it.
        ProtocHttp.setGlobalHeaders(ImmutableMap.<String, String>of());

        // this device starts the app at its launcher activity
        Settings.Secure.putString(TinyLoveApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // At most 400 rounds of about 100 ms each (50 ms of looper time plus 50 ms of real sleep),
        // about 40 seconds.
        for (int i = 0; next == null && i < 400; i++) {
            idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue("the splash opened no screen", next != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView feed = (ListView) main.findViewById(R.id.mood_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 400 && !rows.containsAll(Arrays.asList(moods)); i++) {
            idle();
            // Rebuilt each round; only IMood items count, so header and footer rows are skipped.
            rows.clear();
            for (int j = 0; j < feed.getCount(); j++) {
                if (feed.getItemAtPosition(j) instanceof IMood) {
                    rows.add(((IMood) feed.getItemAtPosition(j)).content().display());
                }
            }
        }
        List<String> shown = new ArrayList<>();
        texts(main.getWindow().getDecorView(), shown);

        System.out.println("\n===== main screen =====");
        for (String s : shown) {
            System.out.println("  " + s);
        }
        System.out.println("===== feed rows (" + rows.size() + "): " + rows);
        View decor = main.getWindow().getDecorView();
        // Sized from the decor's layout; with 360dp by 640dp at xhdpi (2x) this is 720 × 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written under build.dir, else target, as an absolute path so the printed location can be
        // opened directly.
        File png = new File(System.getProperty("build.dir", "target"), "main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the main screen: " + png);
        assertTrue("the feed does not show the published moods", rows.containsAll(Arrays.asList(moods)));
    }

    static void idle() throws InterruptedException {
        // Advances the looper's clock by 50 ms and also sleeps 50 ms of real time, so network
        // threads can post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /** The texts of the shown TextViews and the lit badges, in view-tree order. */
    static void texts(View v, List<String> out) {
        // A hidden or zero-height view is skipped with its whole subtree.
        if (!v.isShown() || v.getHeight() == 0) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // findViewById also matches the view itself, and the badge counts only while its
        // refresh_icon is shown.
        if (v instanceof RefreshedButton && v.findViewById(R.id.refresh_icon).isShown()) {
            out.add("[badge on " + v.getResources().getResourceEntryName(v.getId()) + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
