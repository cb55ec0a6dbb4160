/*
 * Lays out the example row at a fixed 320 by 200 and checks where the slide layout puts its two
 * back views around the front view. It then checks how the front view treats touches once it is
 * opened. Each test builds a fresh SlideRowExample through layOut, so no state carries over
 * between tests. Measure must come before layout, since layout places children from their measured
 * sizes.
 */
package com.briribex.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.common.widget.slidelistview.wrap.SlideItemWrapLayout;
import com.briribex.example.SlideRowExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Slide-list rows (SlideMode, SlideItemWrapLayout, FrontViewWrapLayout), through the example. */
@RunWith(RobolectricTestRunner.class)
public class SlideItemWrapLayoutTest {

    /**
     * Measuring with EXACTLY forces the row to the given size whatever its views ask for. Laying
     * out from 0,0 makes each child's left and top read relative to the row's own edges.
     */
    private static SlideItemWrapLayout layOut(int width, int height) {
        SlideItemWrapLayout row = Robolectric.buildActivity(SlideRowExample.class).setup().get().row;
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, width, height);
        return row;
    }

    @Test
    public void scrollBackViewWaitsBeyondTheFrontsEdgeAndRevealBackViewUnderIt() {
        SlideItemWrapLayout row = layOut(320, 200);
        View left = row.getLeftBackView();
        View right = row.getRightBackView();
        assertEquals(View.INVISIBLE, left.getVisibility());
        // The right back view starts exactly at the front's right edge, so while the row is closed
        // it waits outside the front.
        assertEquals(row.getFrontView().getRight(), right.getLeft());
        assertEquals(row.getFrontView().getRight() + right.getMeasuredWidth(), right.getRight());
        assertEquals(0, left.getLeft());
        // Back views are centred vertically in the 200-pixel row: a view measured 48 high would
        // sit at (200 - 48) / 2 = 76.
        assertEquals((200 - right.getMeasuredHeight()) / 2, right.getTop());
        assertEquals((200 - left.getMeasuredHeight()) / 2, left.getTop());
    }

    @Test
    public void openedFrontLetsTouchesGoAndAShownBackViewIsVisible() {
        SlideItemWrapLayout row = layOut(320, 200);
        long now = SystemClock.uptimeMillis();
        row.getFrontView().setClickable(true);
        // While closed, a clickable front view consumes the down event.
        assertTrue(row.getFrontView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        row.getFrontView().setOpend(true);
        // Once opened, the front returns false, so the touch passes on instead of being taken by
        // the front.
        assertFalse(row.getFrontView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        row.setRightBackViewShow(true);
        assertEquals(View.VISIBLE, row.getRightBackView().getVisibility());
    }
}
