/*
 * Drives the SlidingMenuExample activity through Robolectric. After setup the window is full
 * screen and the menu hidden. A tap on the content opens the menu, the first back press closes it,
 * and only the second back press finishes the activity.
 */
package com.briribex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.briribex.example.SlidingMenuExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** EcBaseActivity over EcSlidingMenuActivity, through its example. */
@RunWith(RobolectricTestRunner.class)
public class EcBaseActivityTest {

    @Test
    public void menuSlidesInOnTapAndBackClosesItBeforeTheScreen() {
        // setup runs create, start, resume and visible, so the window flags and views are in place
        // before the checks.
        SlidingMenuExample screen = Robolectric.buildActivity(SlidingMenuExample.class).setup().get();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.INVISIBLE, screen.menu.getVisibility());

        screen.content.performClick();
        assertTrue(screen.isMenuShowing());
        assertEquals(View.VISIBLE, screen.menu.getVisibility());

        screen.onBackPressed();
        // Runs the main looper for a simulated second so that work posted while closing has run
        // before the menu state is read.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(screen.isMenuShowing());
        assertEquals(View.INVISIBLE, screen.menu.getVisibility());
        assertFalse(screen.isFinishing());

        // With the menu closed, back now reaches the activity and finishes it.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
