/*
 * Builds AlbumPagerExample and checks that its pager intercepts a sideways drag only while
 * interception is enabled. Interception is on by default, off after disableTouchIntercept, and on
 * again after enableTouchIntercept.
 */
package com.briribex.common.photocapture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.briribex.common.photocapture.mult.PhotoLocalAlbumViewPager;
import com.briribex.example.AlbumPagerExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PhotoLocalAlbumViewPager takes a sideways drag unless a zoomed picture has locked it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumViewPagerTest {

    private static boolean takesSidewaysDrag(PhotoLocalAlbumViewPager pager) {
        long now = SystemClock.uptimeMillis();
        // The down only starts the gesture, and its result is ignored; the decision comes on the
        // move.
        pager.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // A 100 px move left with a 2 px vertical drift is clearly horizontal, so an unlocked
        // pager takes it.
        return pager.onInterceptTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 102, 0));
    }

    @Test
    public void lockedPagerLeavesTheDragToThePictureUntilUnlocked() {
        PhotoLocalAlbumViewPager pager = Robolectric.buildActivity(AlbumPagerExample.class).setup().get().pager;
        assertTrue(takesSidewaysDrag(pager));
        // This lock is the only change between the first check and the second.
        pager.disableTouchIntercept();
        assertFalse(takesSidewaysDrag(pager));
        pager.enableTouchIntercept();
        assertTrue(takesSidewaysDrag(pager));
    }
}
