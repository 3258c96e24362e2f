/*
 * Drives the publish-mood screen under Robolectric: it opens the role picker and then the state
 * picker, taps the first choice in each dialog's grid, and checks that both choices replace the
 * texts on the screen. The class setup runs once, before any activity is built. Each pick idles
 * the main looper before and after the tap, so posted layout and click work has run before views
 * are read.
 */
package com.mm.tinylove.main.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.mm.tinylove.R;
import com.mm.tinylove.ServerTestSupport;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StateAndRoleSelectionDialogTest {

    @BeforeClass
    public static void noServer() throws Exception {
        ServerTestSupport.start();
        // The location client stub in this program reports this property as the city of its fix,
        // so any location request made during these tests gets a city.
        System.setProperty("tinylove.city", "北京市");
    }

    /**
     * Returns the text of the first cell's button in the newest dialog, then clicks it. The grid's
     * children exist only once it has been laid out, which the first idle lets happen.
     */
    String pickFirstInLatestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        Button first = (Button) grid.getChildAt(0).findViewById(R.id.content_field);
        String picked = first.getText().toString();
        first.performClick();
        // Idling again lets whatever the click posted to the main thread run before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return picked;
    }

    @Test
    public void roleAndStatePickedInTheDialogShowOnThePublishScreen() {
        PublishMoodActivity activity = Robolectric.buildActivity(PublishMoodActivity.class).setup().get();
        TextView role = (TextView) activity.findViewById(R.id.role_btn_value);
        TextView state = (TextView) activity.findViewById(R.id.state_btn_value);
        // Before any pick the role field shows the hint string, so the later equality shows the
        // pick changed it.
        assertEquals(activity.getString(R.string.role_hint), role.getText().toString());

        activity.roleClick(null);
        String pickedRole = pickFirstInLatestDialog();
        // The role is picked before the state picker opens, so getLatestDialog in the second pick
        // finds the state dialog.
        activity.stateClick(null);
        String pickedState = pickFirstInLatestDialog();

        assertEquals(pickedRole, role.getText().toString());
        assertEquals(pickedState, state.getText().toString());
    }
}
