/*
 * Checks the measuring of TileLayout and TileCenterLayout. Children of fixed sizes are added, and
 * the layout is measured at exactly 100 px wide and then laid out. The tests then check that the
 * measured height leaves room for the last child's bottom edge, and that padding is counted in the
 * measured size.
 */
package com.mm.tinylove.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tag grids: children flow in rows 100 px wide, a pixel apart. */
@RunWith(RobolectricTestRunner.class)
public class TileLayoutTest {

    /** Adds children of these widths and heights, then measures and lays out the layout. */
    static <T extends TileLayout> T lay(T t, int... wh) {
        // wh holds width and height pairs; an odd length throws ArrayIndexOutOfBoundsException at
        // wh[i + 1].
        for (int i = 0; i < wh.length; i += 2) {
            final int w = wh[i], h = wh[i + 1];
            t.addView(new View(t.getContext()) {
                @Override
                protected void onMeasure(int ws, int hs) {
                    // Each child reports its fixed size whatever spec it gets, so row widths are
                    // exact.
                    setMeasuredDimension(w, h);
                }
            }, new TileLayout.LayoutParams(1, 0));
        }
        // A height spec of 0 is UNSPECIFIED with size 0, so the height comes wholly from the
        // layout's own sum of its rows.
        t.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
        t.layout(0, 0, t.getMeasuredWidth(), t.getMeasuredHeight());
        return t;
    }

    static boolean lastChildFits(TileLayout t) {
        // A child whose bottom passes the measured height would be cut off when drawn.
        return t.getChildAt(t.getChildCount() - 1).getBottom() <= t.getMeasuredHeight();
    }

    @Test
    public void aTallerChildInALaterRowIsNotCut() {
        // rows: 60x10 | 60x10 | 60x10 30x30
        assertTrue(lastChildFits(lay(new TileLayout(RuntimeEnvironment.getApplication()), 60, 10, 60, 10, 60, 10, 30, 30)));
    }

    @Test
    public void aTallerLaterCentredRowIsNotCut() {
        // Two 60 px children cannot share a 100 px row, so each child gets a row of its own. The
        // heights 40, 60 and 50 make a later row taller than the first.
        assertTrue(lastChildFits(lay(new TileCenterLayout(RuntimeEnvironment.getApplication()), 60, 40, 60, 60, 60, 50)));
    }

    @Test
    public void paddingIsPartOfTheMeasuredSize() {
        for (TileLayout t : new TileLayout[] { new TileLayout(RuntimeEnvironment.getApplication()),
                new TileCenterLayout(RuntimeEnvironment.getApplication()) }) {
            t.setPadding(10, 10, 10, 10);
            lay(t, 30, 30);
            assertEquals(100, t.getMeasuredWidth());
            // With one 30x30 child and 10 px padding all round, the height is 10 + 30 + 10 = 50,
            // and the width stays the exact 100 asked for.
            assertEquals(50, t.getMeasuredHeight());
        }
    }
}
