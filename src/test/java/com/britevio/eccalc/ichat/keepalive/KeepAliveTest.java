/*
 * Robolectric tests that follow the keep-alive service from the start request the application
 * queued at launch. The test pulls that request out of the shadow application's queue and runs the
 * service through a ServiceController. It then sends screen-off and screen-on broadcasts and
 * watches the one-pixel activity open and close. The static TraceServiceImpl.shouldStopService
 * flag is state shared by every test, so setUp clears it and tearDown raises it only around
 * destroying a running service. Other tests read the one-pixel activity's manifest entry and the
 * repeating alarm already scheduled before any test code runs.
 */
package com.britevio.eccalc.ichat.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.britevio.eccalc.ichat.ui.OnePiexlActivity;
import com.britevio.eccalc.ichat.xmpp.helloDemon.TraceServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The keep-alive service the app starts, and the one-pixel screen it shows while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private Application app;
    /**
     * Set only once a test runs the service; tearDown destroys it when non-null, and a test that
     * destroys it itself sets it back to null.
     */
    private ServiceController<TraceServiceImpl> keepAlive;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starts every test with the flag cleared, whatever an earlier test left in this static
        // field.
        TraceServiceImpl.shouldStopService = false;
    }

    @After
    public void tearDown() {
        if (keepAlive != null) {
            // The flag is raised only around destroy and cleared again on the next step, so the
            // following test starts with it false.
            TraceServiceImpl.shouldStopService = true;
            keepAlive.destroy();
        }
        TraceServiceImpl.shouldStopService = false;
    }

    /** Runs the keep-alive service from the start request the app made at start-up. */
    private void runTheKeepAliveServiceTheAppStarted() {
        Intent start = null;
        // Drains every queued start request, keeping the last one aimed at TraceServiceImpl;
        // requests for other components are read and dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && TraceServiceImpl.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertNotNull("the app did not start the keep-alive service", start);
        // The service is built from the app's own intent and then given startId 1; a later
        // startCommand with startId 2 stands for a repeat start.
        keepAlive = Robolectric.buildService(TraceServiceImpl.class, start).create().startCommand(0, 1);
    }

    @Test
    public void theScreenGoingOffOpensTheOnePixelScreenAndComingOnClosesIt() {
        runTheKeepAliveServiceTheAppStarted();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is handled on the main looper, so the looper is idled before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePiexlActivity.class.getName(), opened.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the window attributes read next are those set while it came up.
        ActivityController<OnePiexlActivity> onePixel = Robolectric.buildActivity(OnePiexlActivity.class, opened).setup();
        WindowManager.LayoutParams window = onePixel.get().getWindow().getAttributes();
        assertEquals(1, window.width);
        assertEquals(1, window.height);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // Screen-on must both finish the one-pixel activity and start the home screen, checked as
        // an ACTION_MAIN intent with CATEGORY_HOME.
        assertTrue(onePixel.get().isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Takes the activity through destroy within the test so its own cleanup runs.
        onePixel.destroy();
    }

    @Test
    public void theOnePixelScreenIsDeclaredTransparentAndOutOfTheRecentScreens() throws Exception {
        // Reads the manifest entry, not a running activity, so this test needs no service or
        // broadcast.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, OnePiexlActivity.class), 0);
        assertTrue((info.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0);
        assertEquals(android.R.style.Theme_Translucent_NoTitleBar, info.getThemeResource());
    }

    @Test
    public void startUpSetsTheWakeUpAlarmAndAStoppedServiceNoLongerWatchesTheScreen() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Peeked before the service is run here, so this alarm can only have been scheduled while
        // the application started up.
        ShadowAlarmManager.ScheduledAlarm wakeUp = alarms.peekNextScheduledAlarm();
        assertNotNull(wakeUp);
        // Every five minutes, as MyApplication asks.
        assertEquals(5 * 60 * 1000, wakeUp.getIntervalMs());
        // The alarm's PendingIntent must target TraceServiceImpl, checked through the intent saved
        // in its shadow.
        assertEquals(TraceServiceImpl.class.getName(), shadowOf(wakeUp.operation).getSavedIntent().getComponent().getClassName());

        runTheKeepAliveServiceTheAppStarted();
        // Stops through the service's own static call first, then destroys it; after both, no
        // alarm may remain scheduled.
        TraceServiceImpl.stopService();
        keepAlive.destroy();
        // Cleared so tearDown does not destroy the same service a second time.
        keepAlive = null;
        assertNull(alarms.peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Passes when nothing was started or when something other than the one-pixel activity was;
        // only a new OnePiexlActivity fails it.
        assertTrue(next == null || !OnePiexlActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void aSecondStartOfTheRunningServiceDoesNotWatchTheScreenTwice() {
        runTheKeepAliveServiceTheAppStarted();
        keepAlive.startCommand(0, 2);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Exactly one activity start is allowed: the first read must find it and the second must
        // find the queue empty, even after two start commands.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
