/*
 * Opens the app's screens under Robolectric, checks that their views have the types and state the
 * code casts to, and drives a few click handlers that open dialogs or popups. The local server is
 * started once before the class, and a token is saved before each test. Each screen is built
 * through open, which runs the activity's full start and then drains the main looper before the
 * assertions. Resource strings and arrays that the code formats or compares are also checked here.
 */
package com.mm.tinylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.tinylove.main.view.ChatRecordActivity;
import com.mm.tinylove.main.view.MainActivity;
import com.mm.tinylove.main.view.MoodDetailActivity;
import com.mm.tinylove.main.view.MoodListActivity;
import com.mm.tinylove.main.view.MoodViewHolder;
import com.mm.tinylove.main.view.MyMoodActivity;
import com.mm.tinylove.main.view.MyPriMsgActivity;
import com.mm.tinylove.main.view.PublishMoodActivity;
import com.mm.tinylove.main.view.RolePopWindow;
import com.mm.tinylove.main.view.SendMsgPopWindow;
import com.mm.tinylove.member.view.LoginActivity;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.XListView;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each screen opens with its layout: the activities' own onCreate looks up and casts every view.
 * The server address points at the server replacement, where the stored token is unknown.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * ServerTestSupport guards the start with a JVM-wide mark, so calling it once per class is
     * cheap.
     */
    @BeforeClass
    public static void server() throws Exception {
        ServerTestSupport.start();
    }

    @Before
    public void loggedIn() {
        // Saved before each activity is built, so every screen starts with a stored token.
        MSPreferenceManager.saveAccessToken("token");
    }

    /**
     * setup() runs create, start, resume and makes the activity visible; idling the main looper
     * then runs posted work, so the assertions see the screen after its queued tasks.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * An explicit intent to the activity under test; callers chain the extras each screen reads.
     */
    private static Intent extras(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void mainScreenAndItsMenu() {
        MainActivity a = open(MainActivity.class, null);
        assertTrue(a.findViewById(R.id.xlistview_header_time) instanceof TextView);
        // Passes null as the clicked view; the latest dialog must then be showing.
        a.topMoreClick(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moodListScreenAndItsPopups() {
        MoodListActivity a = open(MoodListActivity.class,
                extras(MoodListActivity.class).putExtra("mood_type", "ROLE").putExtra("mood_tag", "学生"));
        // The tag passed in the extras must appear as the text of the type_value button.
        assertEquals("学生", ((Button) a.findViewById(R.id.type_value)).getText().toString());
        // The role popup is shown and the message popup only constructed; the test fails only if
        // either throws.
        new RolePopWindow(a, R.layout.role_selector_layout).show();
        new SendMsgPopWindow(a, R.layout.send_msg_layout, null);
    }

    @Test
    public void moodCardsBindThroughMoodUtil() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        View row = inflater.inflate(R.layout.pic_mood_adapter0, null);
        // Binds a list row through initMoodView and then initMoodListBtn, with no mood and no
        // listeners.
        MoodViewHolder h = MoodUtil.initMoodListBtn(row, MoodUtil.initMoodView(row, null), null);
        // the agree animation walks from mood_info up to the animated button's parent
        MoodUtil.getRelatePositionToRelateParent(h.moodInfo, (View) h.animBtn.getParent());
        // The binding code expects LinearLayout params on the content view, so a layout change of
        // its parent shows up here.
        assertTrue(h.contentView.getLayoutParams() instanceof LinearLayout.LayoutParams);

        View detail = inflater.inflate(R.layout.mood_detail_container, null);
        MoodViewHolder d = MoodUtil.initMoodDetailView(detail, null);
        MoodUtil.initMoodDetailBtn(RuntimeEnvironment.getApplication(), null, d, null);
        MoodUtil.getRelatePositionToRelateParent(d.moodInfo, (View) d.animBtn.getParent());
        // The detail card's container must sit in a LinearLayout, and its content view must use
        // LinearLayout params as in the list row.
        assertTrue(d.moodContainer.getParent() instanceof LinearLayout);
        assertTrue(d.contentView.getLayoutParams() instanceof LinearLayout.LayoutParams);
    }

    @Test
    public void moodDetailScreen() {
        // mood_id is passed as a long, unlike pri_msg_id below, which is a String.
        MoodDetailActivity a = open(MoodDetailActivity.class,
                extras(MoodDetailActivity.class).putExtra("mood_id", 1L));
        assertTrue(a.findViewById(R.id.comment_list_view) instanceof XListView);
    }

    @Test
    public void myMoodScreenShowsItsPage() {
        MyMoodActivity a = open(MyMoodActivity.class, null);
        assertTrue(a.findViewById(R.id.mood_list_view) instanceof XListView);
    }

    @Test
    public void privateMessageScreens() {
        MyPriMsgActivity list = open(MyPriMsgActivity.class, null);
        // Expects the message view GONE once the start work has run.
        assertEquals(View.GONE, list.findViewById(R.id.my_pri_msg_view).getVisibility());

        ChatRecordActivity chat = open(ChatRecordActivity.class,
                extras(ChatRecordActivity.class).putExtra("pri_msg_id", "1"));
        chat.moreClick(null);
        LayoutInflater inflater = LayoutInflater.from(chat);
        // Both chat row layouts must give the voice ImageView an AnimationDrawable, which the code
        // starts and stops.
        for (int layout : new int[] { R.layout.chat_record_receiver_adapter, R.layout.chat_record_sender_adapter }) {
            ImageView anim = (ImageView) inflater.inflate(layout, null).findViewById(R.id.iv_voice_anim);
            assertTrue(anim.getDrawable() instanceof AnimationDrawable);
        }
    }

    @Test
    public void publishScreenAndItsSelectors() {
        PublishMoodActivity a = open(PublishMoodActivity.class, null);
        a.bgColorClick(null);
        // Index 0 is the left compound drawable; after bgColorClick its bounds must not be empty.
        assertFalse(((Button) a.findViewById(R.id.bg_color_btn)).getCompoundDrawables()[0].getBounds().isEmpty());
        a.roleClick(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginScreen() {
        LoginActivity a = open(LoginActivity.class, null);
        // The content frame must hold exactly one child, the layout the activity set.
        assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void formatsAndWordListsFollowTheCode() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Formats the string with 3 and the tag, and checks that both values appear in the result.
        String found = res.getString(R.string.tip_recommand_mood_list_suc_result, 3, "学生");
        assertTrue(found.contains("3") && found.contains("学生"));
        // One text must pass the forbidden-word check and the other must be caught.
        assertFalse(MoodUtil.checkContainsForbidden(res, "今天天气很好"));
        assertTrue(MoodUtil.checkContainsForbidden(res, "我是管理员"));
        String[] menu = res.getStringArray(R.array.msg_menu_array);
        String[] ignored = res.getStringArray(R.array.msg_menu_array1);
        // The two menu arrays must agree at indexes 0 and 2; index 1 is not compared.
        assertEquals(menu[0], ignored[0]);
        assertEquals(menu[2], ignored[2]);
    }
}
