/*
 * Checks a first launch of the app: the application object is MyApplication, the manifest's
 * launcher intent names WelcomeActivity, starting that activity shows a ProtocolDialog, and
 * agreeing to it brings up the guide pager. Each step depends on the one before, in the order a
 * user meets them, and no server is involved.
 */
package com.britevio.eccalc.ichat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app starts from its manifest; a first run shows the agreement, then the guide pages. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void firstRunShowsTheAgreementThenTheGuide() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // Read from the manifest's launcher entry, so this fails if another activity becomes the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The agreement must already be showing once setup() returns, before any input.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProtocolDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.protocol_agree).performClick();
        // Runs the work the agree click queued, so the guide is in place before it is inspected.
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Three guide pages, and right after agreeing the next button is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_guide_next).getVisibility());
    }
}
