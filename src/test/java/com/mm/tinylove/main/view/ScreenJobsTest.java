/*
 * Plays user jobs through real activities on this device while a second DefaultUser, other, acts
 * through app calls on the same server. twoDevices runs before each test: it starts the server,
 * fixes the city through tinylove.city, logs other in and has it publish a mood, then logs this
 * device in and saves its token to preferences for the activities. Both users share one global
 * token, so as(token) must switch before each side's calls. until() runs main-looper tasks while
 * polling, because screens update from background futures.
 */
package com.mm.tinylove.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.exchange.proto.ExTinyLove.ExLocation;
import com.mm.exchange.proto.ExTinyLove.ExMoodList.MoodType;
import com.mm.exchange.proto.ExTinyLove.ExMoodRet;
import com.mm.exchange.proto.ExTinyLove.ExTagRet;
import com.mm.tinylove.MSPreferenceManager;
import com.mm.tinylove.R;
import com.mm.tinylove.ServerTestSupport;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents.PlainCT;
import com.mm.tinylove.ins.Contents.RoleCT;
import com.mm.tinylove.ins.Contents.StatuCT;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.imp.DefaultMood;
import com.mm.tinylove.ins.imp.DefaultUser;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User jobs on this device's screens, the other device using the app's calls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The per-test nanoTime suffix keeps roles, states, cities and uids unique across tests on the
     * shared server.
     */
    final String n = String.valueOf(System.nanoTime());
    final DefaultUser other = new DefaultUser();
    String otherToken, myToken;
    IMood theirs;

    @Before
    public void twoDevices() throws Exception {
        ServerTestSupport.start();
        System.setProperty("tinylove.city", "北京市");
        otherToken = ServerTestSupport.login(other, "o" + n);
        theirs = publish(other);
        myToken = ServerTestSupport.login(app(), "me" + n);
        // The token is saved to preferences so activities that read it from there act as this
        // device's user.
        MSPreferenceManager.saveAccessToken(myToken);
    }

    static DefaultUser app() {
        return (DefaultUser) TinyLoveApplication.getInstance().getUser_2();
    }

    static void as(String token) {
        ServerTestSupport.use(token);
    }

    static <T> T get(ListenableFuture<T> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    IMood publish(DefaultUser u) throws Exception {
        return get(u.publishMood(new RoleCT("园丁" + n), new StatuCT("开心" + n), Gender.MALE, new PlainCT("心情" + n),
                Futures.immediateFuture(ExLocation.newBuilder().setCity("上海" + n).build()), 0xff336699, Optional.absent()));
    }

    /**
     * Each of up to 200 rounds advances the main looper's clock by 50 ms, running tasks now due,
     * and sleeps 50 ms so background threads can move on; that is about 10 s in all.
     */
    static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; !c.call(); i++) {
            assertTrue("timed out", i < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tip_value)).getText().toString();
    }

    /** Opens the role or state grid with this view and picks its first entry. */
    static void pick(View opener) throws Exception {
        opener.performClick();
        ViewGroup grid = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        // More than one child means the grid has been filled before the first entry is picked.
        until(() -> grid.getChildCount() > 1);
        grid.getChildAt(0).findViewById(R.id.content_field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(View sendMsgView, String text) {
        ((EditText) sendMsgView.findViewById(R.id.msg_field)).setText(text);
        sendMsgView.findViewById(R.id.msg_btn).performClick();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // MainActivity is opened only after preLoadMoods completes.
        if (type == MainActivity.class) {
            get(app().preLoadMoods()); // as the splash leaves it
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    MoodDetailActivity detail() throws Exception {
        MoodDetailActivity d = open(MoodDetailActivity.class, new Intent().putExtra("mood_id", theirs.id()));
        // The mood loads asynchronously; holder.mood being set marks it as shown.
        until(() -> d.holder.mood != null);
        return d;
    }

    /** The publish screen with a text, a role and a state. */
    PublishMoodActivity publishing() throws Exception {
        PublishMoodActivity p = open(PublishMoodActivity.class, null);
        ((EditText) p.findViewById(R.id.content_field)).setText("我的" + n);
        pick(p.findViewById(R.id.role_btn_value));
        pick(p.findViewById(R.id.state_btn_value));
        return p;
    }

    @Test
    public void publishedMoodOpensMyMoodsTopsTheFeedAndShowsItsComments() throws Exception {
        PublishMoodActivity p = publishing();
        p.findViewById(R.id.publish_btn).performClick();
        // A successful publish finishes the screen and starts MyMoodActivity with the intent
        // checked next.
        until(() -> p.isFinishing());
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(MyMoodActivity.class.getName(), next.getComponent().getClassName());
        MoodFragment f = open(MyMoodActivity.class, next).fragmentAdapter.fragmentList.get(0);
        until(() -> f.moods.size() == 1);
        IMood mine = f.moods.get(0).getMood();
        assertEquals("我的" + n, mine.content().display());

        // The other user comments on my new mood under its own token, then this device's token is
        // restored.
        as(otherToken);
        get(get(other.loadMood(mine.id())).publishComment(new RoleCT("路人"), new PlainCT("评论"), Gender.MALE));
        as(myToken);
        MainActivity m = open(MainActivity.class, null);
        // The refresh icon on the my-mood button signals the new comment on my mood.
        until(() -> m.isSync && m.myMoodBtn.findViewById(R.id.refresh_icon).isShown());
        assertEquals("我的" + n, m.moodOnView.getFirst().content().display());
        m.myMoodBtn.findViewById(R.id.button).performClick();
        MoodFragment f2 = open(MyMoodActivity.class, shadowOf(m).getNextStartedActivity()).fragmentAdapter.fragmentList.get(0);
        // the local mood shows at once, its change once the server's page is in
        until(() -> f2.moods.size() == 1 && f2.myMoodListView.getChildCount() > 2
                && ((TextView) f2.myMoodListView.findViewById(R.id.comment_change_value)).getText().length() > 0);
        // "评论＋1" is the one new comment made by the other user.
        assertEquals("评论＋1", ((TextView) f2.myMoodListView.findViewById(R.id.comment_change_value)).getText().toString());
        // Opening my moods clears the badge on the main screen.
        until(() -> !m.myMoodBtn.findViewById(R.id.refresh_icon).isShown());
    }

    @Test
    public void aPublishThatFailsAtOnceCanBeTriedAgain() throws Exception {
        PublishMoodActivity p = publishing();
        p.albumClick(null);
        // The picked photo points at a file that does not exist, and the crop result carries no
        // intent.
        Uri photo = Uri.fromFile(new File(p.getCacheDir(), "gone.jpg"));
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // no crop written
        Thread.sleep(500); // the location has come
        p.findViewById(R.id.publish_btn).performClick();
        assertEquals(p.getString(R.string.net_work_error), toast());
        // After failing at once with the network-error toast, the publish button must be enabled
        // again for a retry.
        assertTrue(p.findViewById(R.id.publish_btn).isEnabled());
    }

    @Test
    public void detailOpensOnSixCommentsAndLoadsTheRest() throws Exception {
        as(otherToken);
        // Eight comments, so the detail screen shows 6 and the footer loads the remaining 2.
        for (int i = 0; i < 8; i++) {
            get(theirs.publishComment(new RoleCT("路人"), new PlainCT("评论" + i), Gender.MALE));
        }
        as(myToken);
        MoodDetailActivity d = detail();
        ListAdapter rows = ((ListView) d.findViewById(R.id.comment_list_view)).getAdapter();
        ListAdapter comments = ((HeaderViewListAdapter) rows).getWrappedAdapter();
        // The last row of the header-wrapped adapter is the footer; its first child is the
        // load-more view.
        View footer = ((ViewGroup) rows.getView(rows.getCount() - 1, null, null)).getChildAt(0);
        until(() -> comments.getCount() == 6 && footer.getVisibility() == View.VISIBLE);
        footer.performClick();
        until(() -> comments.getCount() == 8);
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void detailAgreesCommentsAndFollowsIntoMyMoods() throws Exception {
        MoodDetailActivity d = detail();
        // The comment pop lists the mood's tags; tapping the first one agrees, which disables
        // agreeBtn.
        d.holder.commentBtn.performClick();
        View pop = d.commentPop.getContentView();
        ViewGroup tags = (ViewGroup) pop.findViewById(R.id.comment_list);
        until(() -> tags.getChildCount() > 0 && pop.findViewById(R.id.comment_view).isShown());
        tags.getChildAt(0).performClick();
        until(() -> !d.holder.agreeBtn.isEnabled());
        pick(d.findViewById(R.id.role_value));
        ((EditText) d.findViewById(R.id.msg_field)).setText("说得好");
        ((ViewGroup) d.findViewById(R.id.msg_field).getParent()).getChildAt(2).performClick(); // publishComment
        // The empty view hides once the new comment is listed.
        until(() -> !d.findViewById(R.id.empty_view).isShown());
        d.holder.moreBtn.performClick();
        until(() -> ((ListView) d.moodMoreMenu.getContentView()).getChildCount() == 3);
        ((ListView) d.moodMoreMenu.getContentView()).getChildAt(0).findViewById(R.id.menu_view).performClick(); // 关注
        as(otherToken);
        // Following is sent without waiting, so the test polls from the other side until the
        // follow count reaches 2.
        until(() -> get(other.updateMoodListByIds(java.util.Collections.singletonList(theirs.id()))).get(0).getFollowNum() == 2);
        assertEquals(1, theirs.getAllAgreeNum());
        assertEquals("说得好", get(theirs.queryMoreComment(0, 6)).get(0).comment().display());
        as(myToken);

        MoodFragment f = open(MyMoodActivity.class, null).fragmentAdapter.fragmentList.get(0);
        until(() -> f.moods.size() == 1 && f.myMoodListView.getChildCount() > 2);
        assertEquals(theirs.id(), f.moods.get(0).getMood().id());
        // The wait and idle let any late toast appear, so the latest toast must still be the
        // follow success.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(d.getString(R.string.follow_mood_succ), toast()); // and no "nothing new" tip
    }

    @Test
    public void firstFeedSyncStoresAFeedNewerThanThePreloadShows() throws Exception {
        get(app().preLoadMoods()); // nothing read yet: it holds no moods
        while (!get(app().queryMoreTagMoods(MoodType.RECOMMAND, null)).isEmpty()) {
            // every mood is read, so the feed's own query then finds none newer
        }
        // The feed reads are stored in this preferences file; clearing it leaves MainActivity's
        // first sync as the only thing that can write it again.
        SharedPreferences db = TinyLoveApplication.getInstance().getSharedPreferences("ty.moods.storage", 0);
        until(() -> !db.getAll().isEmpty()); // those reads stored, then dropped
        db.edit().clear().commit();
        MainActivity m = open(MainActivity.class, null);
        until(() -> m.isSync && !db.getAll().isEmpty());
    }

    @Test
    public void agreePopPagesBackToTheEarlierPage() throws Exception {
        // Nine tags with agree counts 9 down to 1; the first is also set as the viewer's own tag.
        ExMoodRet.Builder m = ExMoodRet.newBuilder().setId("0").setTotalTagNum(9);
        for (int i = 0; i < 9; i++) { // one long tag a row, three rows a page
            m.addTagPreview(ExTagRet.newBuilder().setTagContent("很长很长很长很长的标签" + i).setAgreeNum(9 - i));
        }
        CommentPop pop = new CommentPop(TinyLoveApplication.getInstance(), R.layout.comment_layout);
        pop.showMoodComment(new DefaultMood(m.setSelfTag(m.getTagPreview(0)).build()));
        ViewGroup tags = (ViewGroup) pop.getContentView().findViewById(R.id.comment_list);
        // An exact width of 60 px and an unspecified height; the wide tags fill one row each.
        Runnable lay = () -> tags.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), 0);
        // With three rows a page, next, next and last move from page 0 to 1, to 2, and back to 1,
        // and page 1 starts at tag 3.
        for (int id : new int[] { R.id.next_btn, R.id.next_btn, R.id.last_btn }) { // pages 0, 1, 2 and back
            lay.run();
            pop.getContentView().findViewById(id).performClick();
        }
        lay.run();
        assertEquals("很长很长很长很长的标签3", ((IAgree) tags.getChildAt(0).getTag()).comment().display());
    }

    @Test
    public void feedRowOpensListsByRoleStateAndCity() throws Exception {
        MainActivity m = open(MainActivity.class, null);
        until(() -> m.moodOnView.contains(theirs));
        for (int id : new int[] { R.id.mood_list_role_btn, R.id.mood_list_state_btn, R.id.mood_list_location_btn }) {
            // The row is built from the adapter for the other user's mood; each tag opens a list
            // filtered by that role, state or city.
            TextView tag = (TextView) m.adapter.getView(m.moodOnView.indexOf(theirs), null, null).findViewById(id);
            tag.performClick();
            MoodListActivity l = open(MoodListActivity.class, shadowOf(m).getNextStartedActivity());
            until(() -> l.moodOnView.contains(theirs));
            // The toast reports one matching mood and the tag's text.
            assertEquals(l.getString(R.string.tip_recommand_mood_list_suc_result, 1, tag.getText()), toast());
        }
    }

    @Test
    public void messageStartedFromAMoodGoesOnInTheChat() throws Exception {
        MoodDetailActivity d = detail();
        pick(d.holder.msgBtn); // no role yet: the role dialog comes first
        // The message pop appears only after a role has been picked.
        until(() -> d.sendMsgPopWindow != null && d.sendMsgPopWindow.isShowing());
        send(d.sendMsgPopWindow.sendMsgView, "你好");
        until(() -> d.getString(R.string.msg_send_suc).equals(toast()));
        // With a chat now started, a second tap opens ChatRecordActivity on it.
        d.holder.msgBtn.performClick();
        var cc = Robolectric.buildActivity(ChatRecordActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        ChatRecordActivity c = cc.get();
        until(() -> c.msgList.size() == 1);
        send(c.sendMsgView, "还在吗");
        until(() -> c.msgList.size() == 2);
        // The chat is paused while the other user replies; on resume it must bring in the reply as
        // a third message.
        cc.pause();
        as(otherToken);
        IPriMsg got = get(other.queryMyPriMsg()).get(0);
        assertEquals("还在吗", got.lastMsg().display());
        get(got.sendMsg(DefaultUser.wrapperPlainContent("在的")));
        as(myToken);
        cc.resume();
        until(() -> c.msgList.size() == 3);
        assertEquals("在的", c.msgList.getLast().display());
        cc.pause().stop().destroy();
    }

    @Test
    public void aMessageOnMyMoodLightsTheBadgesAndIsAnswered() throws Exception {
        IMood mine = publish(app());
        as(otherToken);
        IMood seen = get(other.loadMood(mine.id()));
        get(seen.publishComment(new RoleCT("路人"), new PlainCT("评论"), Gender.MALE));
        IPriMsg sent = get(other.sendPriMsgToMoodCreator(seen, DefaultUser.wrapperPlainContent("hi"), new RoleCT("路人"), Gender.MALE));
        as(myToken);
        MainActivity m = open(MainActivity.class, null);
        // A private message lights the message badge, and the comment lights the my-mood badge.
        until(() -> m.msgBtn.findViewById(R.id.refresh_icon).isShown() && m.myMoodBtn.findViewById(R.id.refresh_icon).isShown());
        m.msgBtn.findViewById(R.id.button).performClick();

        MyPriMsgActivity mp = open(MyPriMsgActivity.class, shadowOf(m).getNextStartedActivity());
        ListView l = (ListView) mp.findViewById(R.id.my_pri_msg_listview);
        until(() -> l.getChildCount() == 1);
        l.getChildAt(0).findViewById(R.id.chat_view).performClick();
        var cc = Robolectric.buildActivity(ChatRecordActivity.class, shadowOf(mp).getNextStartedActivity()).setup();
        until(() -> cc.get().msgList.size() == 1);
        assertEquals("hi", cc.get().msgList.getFirst().display());
        // The first message of a chat shows its time.
        assertEquals(View.VISIBLE, cc.get().adapter.getView(0, null, null).findViewById(R.id.time_value).getVisibility());
        cc.pause().stop().destroy(); // its 5 s poll stops

        l.getChildAt(0).findViewById(R.id.reply_btn).performClick();
        send(mp.sendMsgView, "好的");
        // The send view hides once the reply has gone.
        until(() -> !mp.sendMsgView.isShown());
        as(otherToken);
        get(other.queryMyPriMsgChanges());
        // queryMyPriMsgChanges updates the other user's sent chat in place, so it now ends with
        // this device's reply.
        assertEquals("好的", sent.lastMsg().display());
    }
}
