/*
 * Puts the feed list from the app's mood layout into a plain Robolectric activity, fills it with
 * 60 rows and counts the calls its listener gets. One test drags the list down with synthetic
 * touches and expects a refresh only when the pull is long enough. The other jumps to the last row
 * and expects one load-more call. The main looper is idled after each step, so posted work has run
 * before the counts are read.
 */
package com.mm.tinylove.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.mm.tinylove.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    XListView list;
    /**
     * Bumped by the listener below; JUnit makes a new instance per test, so both start at zero.
     */
    int refreshes, loads;

    @Before
    public void showFeedList() {
        // The feed list as the app's layout declares it, filled past the screen.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // The layout is set between create and start, so the list exists before the activity
        // becomes visible and is laid out.
        controller.get().setContentView(R.layout.mood_fragment_layout);
        controller.start().resume().visible();
        list = (XListView) controller.get().findViewById(R.id.mood_list_view);
        list.setAdapter(new ArrayAdapter<>(controller.get(), android.R.layout.simple_list_item_1,
                Collections.nCopies(60, "mood")));
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drag(float fromY, float toY) {
        // All three events share one down time, as the events of one gesture do; their event times
        // step by 50 ms.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        // There is a single move straight from fromY to toY, so the pull distance is toY minus
        // fromY.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void releasingTheHeaderPulledPastItsHeightRefreshes() {
        drag(100, 150); // short of the header's 60dp
        assertEquals(0, refreshes);
        // This 300 px pull is expected to pass the header's height, so releasing it gives exactly
        // one refresh and no load.
        drag(100, 400);
        assertEquals(1, refreshes);
        assertEquals(0, loads);
    }

    @Test
    public void reachingTheEndLoadsMore() {
        // Setup triggered no load, so the 1 below comes from the selection alone.
        assertEquals(0, loads);
        // Jumps to the last of the 60 rows; the idle lets the posted layout and scroll work run.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loads);
    }
}
