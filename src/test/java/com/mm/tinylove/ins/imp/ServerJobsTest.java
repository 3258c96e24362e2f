/*
 * Drives DefaultUser's network calls end to end against a server that ServerTestSupport starts
 * once for the class. The calls covered are login and logout, publishing and tag queries,
 * agreeing, commenting, following and messaging between two users, feed restore on a cold start,
 * ignoring a mood, quitting a chat and photo upload. The acting user is switched through
 * ServerTestSupport.login and ServerTestSupport.use, which set the token that later requests
 * carry, so each user's calls must follow the switch to that user. Names made by uniq keep tests
 * apart on the shared server.
 */
package com.mm.tinylove.ins.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.exchange.proto.ExCommon.Notification;
import com.mm.exchange.proto.ExTinyLove.ExLocation;
import com.mm.exchange.proto.ExTinyLove.ExMoodList.MoodType;
import com.mm.exchange.proto.ExTinyLove.ExMyMoodList.MyMoodType;
import com.mm.exchange.proto.ExTinyLove.ExMyPage;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.Constants;
import com.mm.tinylove.ServerTestSupport;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.util.ImageFetcher0;
import com.mm.tinylove.ins.Contents.PlainCT;
import com.mm.tinylove.ins.Contents.RoleCT;
import com.mm.tinylove.ins.Contents.StatuCT;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IMoodChange;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.error.Errors;
import com.mm.tinylove.ins.http.ProtocHttp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own calls against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerTestSupport.start();
    }

    /**
     * Every wait is capped at ten seconds, so a call that never answers fails the test instead of
     * blocking the run.
     */
    static <T> T get(ListenableFuture<T> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * The nanoTime suffix makes each tag unique, for example "role" becomes "role" followed by the
     * current nanoTime, so other tests' moods don't match the tag queries.
     */
    static String uniq(String s) {
        return s + System.nanoTime();
    }

    /**
     * This is the application's own user; a test that needs a second user builds a new
     * DefaultUser.
     */
    static DefaultUser app() {
        return (DefaultUser) TinyLoveApplication.getInstance().getUser_2();
    }

    /**
     * The location is passed as an already completed future. bg is passed through untyped: callers
     * give an int color or an InputStream of image bytes.
     */
    static IMood publish(IUser u, String role, String state, String city, Object bg) throws Exception {
        return get(u.publishMood(new RoleCT(role), new StatuCT(state), Gender.FEMALE, new PlainCT("mood " + state),
                Futures.immediateFuture(ExLocation.newBuilder().setCity(city).build()), bg, Optional.absent()));
    }

    static List<Long> ids(List<IMood> moods) {
        List<Long> r = Lists.newArrayList();
        for (IMood m : moods) {
            r.add(m.id());
        }
        return r;
    }

    /** For the calls the app sends without waiting (agree, follow, quit). */
    static void eventually(Callable<Boolean> c) throws Exception {
        // The check runs up to 100 times with 50 ms sleeps between, about 5 s. On the 101st
        // failing check, i is 100 and the assertion fails with "timed out".
        for (int i = 0; !c.call(); i++) {
            assertTrue("timed out", i < 100);
            Thread.sleep(50);
        }
    }

    @Test
    public void imeiLoginReadsBackTheServersToken() throws Exception {
        String token = ServerTestSupport.login(app(), "imei-1");
        assertFalse(token.isEmpty());
        // The token returned by login must be the one placed in the global access_token header
        // that later requests send.
        assertEquals(token, ProtocHttp.getGlobalHeader("access_token").get());
    }

    @Test
    public void logoutRevokesTheToken() throws Exception {
        ServerTestSupport.login(app(), uniq("u"));
        get(app().logout());
        // After logout any call needing the token must fail. Future.get wraps the failure in an
        // ExecutionException, so the test checks the cause.
        try {
            get(app().updateMoodListByIds(Lists.newArrayList(1L)));
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof Errors.TokenExpiredException);
        }
    }

    @Test
    public void twoUsersShareMoodsTagsCommentsFollowsAndMessages() throws Exception {
        DefaultUser a = app();
        String tokenA = ServerTestSupport.login(a, uniq("a"));
        String role = uniq("role"), s1 = uniq("s"), city = uniq("city");
        IMood m1 = publish(a, role, s1, city, 0xff336699);
        // m2 is published after m1, so the newest-first queries below list m2 before m1.
        IMood m2 = publish(a, role, uniq("s"), city, 0xff996633);

        DefaultUser b = new DefaultUser();
        String tokenB = ServerTestSupport.login(b, uniq("b"));
        // The recommended feed can hold moods from other tests, so only its first two entries are
        // compared.
        assertEquals(Arrays.asList(m2.id(), m1.id()), ids(get(b.queryMoreTagMoods(MoodType.RECOMMAND, null))).subList(0, 2));
        assertEquals(Arrays.asList(m2.id(), m1.id()), ids(get(b.queryMoreTagMoods(MoodType.ROLE, role))));
        // Only m1 carries s1, because m2 was given a different unique state.
        assertEquals(Arrays.asList(m1.id()), ids(get(b.queryMoreTagMoods(MoodType.STATU, s1))));
        assertEquals(Arrays.asList(m2.id(), m1.id()), ids(get(b.queryMoreTagMoods(MoodType.CITY, city))));
        final IMood seen = get(b.loadMood(m1.id()));
        assertFalse(seen.isSelfMood());
        // agreeMood and followMood are sent without a future to wait on, so the loop below polls
        // until the server shows one agree and a follow count of 2.
        b.agreeMood(seen, new DefaultAgree(new PlainCT("抱抱"), 0L));
        get(seen.publishComment(new RoleCT("r"), new PlainCT("nice"), Gender.MALE));
        b.followMood(seen);
        IPriMsg chat = get(b.sendPriMsgToMoodCreator(seen, DefaultUser.wrapperPlainContent("hello"), new RoleCT("r"), Gender.MALE));
        final Long id1 = m1.id();
        eventually(() -> {
            IMood m = get(b.updateMoodListByIds(Lists.newArrayList(id1))).get(0);
            return m.getAllAgreeNum() == 1 && m.getFollowNum() == 2;
        });

        // Switching to A's token must come before A's calls, or they would run as B.
        ServerTestSupport.use(tokenA);
        get(a.updateMoodListByIds(Lists.newArrayList(id1)));
        // Running the main looper's pending tasks delivers the notification update before
        // getNotification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = a.getNotification().get();
        assertTrue(n.getNotifyMyMood() && n.getNotifyMyComment() && n.getNotifyMyPriMsg());
        List<IMood> mine = get(a.queryMyMood(MyMoodType.MY_MOOD, ExMyPage.newBuilder().setStartIndex(0).setEndIndex(10).build(), true));
        assertEquals(Arrays.asList(m2.id(), m1.id()), ids(mine));
        // Newest first, index 1 is m1, the mood B acted on.
        IMoodChange change = mine.get(1).recentChanges().get();
        assertEquals(1, change.agreeAdd());
        assertEquals(1, change.commentAdd());
        // B's agree text "抱抱" is what comes back as m1's hot comment.
        assertEquals("抱抱", mine.get(1).hotComment().get().comment().display());
        assertEquals("nice", get(mine.get(1).queryMoreComment(0, 10)).get(0).comment().display());
        IPriMsg received = get(a.loadPriMsg(chat.id()));
        assertEquals("hello", received.lastMsg().display());
        assertFalse(received.lastMsg().isSelf());
        get(received.sendMsg(DefaultUser.wrapperPlainContent("hi back")));

        ServerTestSupport.use(tokenB);
        get(b.queryMyPriMsgChanges());
        // queryMyPriMsgChanges updates the chat object B already holds, so the reply and the count
        // of 2 show on chat itself.
        assertEquals("hi back", chat.lastMsg().display());
        assertEquals(2, chat.allPriMsgSize());
    }

    @Test
    public void readHistoryRestoresTheFeedOnColdStart() throws Exception {
        ServerTestSupport.login(app(), uniq("w"));
        // One published mood makes sure the next user's feed is not empty.
        publish(app(), "r", "s", "c", 1);
        ServerTestSupport.login(app(), uniq("v"));
        List<Long> feed = ids(get(app().queryMoreTagMoods(MoodType.RECOMMAND, null)));
        // A new DefaultUser holds nothing in memory, so the restored feed has to come from the
        // read history saved by the previous user object.
        DefaultUser restarted = new DefaultUser();
        List<IMood> restored = get(restarted.queryLastTagMoods(MoodType.RECOMMAND, null, Constants.INVAILD_MOOD_ID, 6, true));
        // With a feed of 10 moods, for example, the restore returns the first 6, while
        // getLastMoodsSize still reports 10.
        assertEquals(feed.subList(0, Math.min(6, feed.size())), ids(restored));
        assertEquals(feed.size(), restarted.getLastMoodsSize(MoodType.RECOMMAND, null));
    }

    @Test
    public void anIgnoredMoodIsNoLongerGiven() throws Exception {
        ServerTestSupport.login(app(), uniq("o"));
        IMood mood = publish(app(), "r", "s", "c", 1);
        // Logging in as a second user makes the mood someone else's, which can then be ignored.
        ServerTestSupport.login(app(), uniq("i"));
        get(app().ignoreMood(mood));
        // After ignoring it, the mood is missing both from a lookup by id and from the recommended
        // feed.
        assertTrue(get(app().updateMoodListByIds(Lists.newArrayList(mood.id()))).isEmpty());
        assertFalse(ids(get(app().queryMoreTagMoods(MoodType.RECOMMAND, null))).contains(mood.id()));
    }

    @Test
    public void aQuitConversationCannotBeStartedAgain() throws Exception {
        ServerTestSupport.login(app(), uniq("o"));
        IMood mood = publish(app(), "r", "s", "c", 1);
        DefaultUser b = new DefaultUser();
        ServerTestSupport.login(b, uniq("q"));
        final IMood seen = get(b.loadMood(mood.id()));
        b.quitPriMsg(get(b.sendPriMsgToMoodCreator(seen, DefaultUser.wrapperPlainContent("x"), new RoleCT("r"), Gender.MALE)));
        // quitPriMsg is not awaited, so the test polls until the mood no longer has a related
        // private message.
        eventually(() -> !get(b.updateMoodListByIds(Lists.newArrayList(seen.id()))).get(0).getRelatePriMsg().isPresent());
        try {
            get(b.sendPriMsgToMoodCreator(seen, DefaultUser.wrapperPlainContent("y"), new RoleCT("r"), Gender.MALE));
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof Errors.CannotCreatePrimsgHasRemoveException);
        }
    }

    @Test
    public void anUploadedPhotoComesBackAsAResizedImage() throws Exception {
        ServerTestSupport.login(app(), uniq("p"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        // The 200 by 100 PNG goes up as the mood's background stream instead of a color.
        IMood mood = publish(app(), "r", "s", "c", new ByteArrayInputStream(png.toByteArray()));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        String url = TinyLoveUrl.getPhotoHost() + mood.thumbUrlImage().get().uri();
        assertTrue(new ImageFetcher0(TinyLoveApplication.getInstance(), 50).downloadUrlToStream(url, jpeg));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
        // The thumbnail comes back 50 by 50 even though the upload was 2:1.
        assertEquals(50, image.getWidth());
        assertEquals(50, image.getHeight());
    }
}
