/*
 * Tests the app's uncaught-exception handler by letting a worker thread die and checking what it
 * leaves behind. It should write crash logs named im_*.txt in the app's external "CrashLog"
 * directory, set an RTC alarm that reopens WelcomeActivity, and kill the process, as ShadowProcess
 * records. setUp makes external storage look mounted, clears kill records and cancels existing
 * alarms, so any alarm found afterwards came from the handler. With FLAG_DEBUGGABLE set, the
 * handler starts ErrorActivity instead, and the process is killed only once its dialog is
 * confirmed.
 */
package com.britevio.eccalc.ichat.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.britevio.eccalc.ichat.ErrorActivity;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An uncaught exception leaves a crash log and restarts the app; a debuggable build shows it on the error screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashRecoveryTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowProcess.clearKilledProcesses();
        // The shadow lets the tests read the alarms scheduled through the system AlarmManager.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Leave only what the crash handler schedules.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
    }

    /** A worker thread of the app dies of an exception nobody catches. */
    private static void crashAWorkerThread(String message) throws InterruptedException {
        // Thrown with a cause, so the log must show both exceptions. The uncaught-exception
        // handler runs on this thread before it ends, so join returns only after the handler is
        // done and the checks need no wait.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message, new ArithmeticException("the cause"));
        }, "worker");
        worker.start();
        worker.join();
    }

    private File crashLogDir() {
        return app.getExternalFilesDir("CrashLog");
    }

    private String crashLogs() throws Exception {
        StringBuilder all = new StringBuilder();
        // Only im_*.txt files count; listFiles returns null for a missing directory, and the
        // result is then an empty string.
        File[] files = crashLogDir().listFiles((d, name) -> name.startsWith("im_") && name.endsWith(".txt"));
        if (files != null) {
            for (File f : files) {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }

    @Test
    public void anUncaughtExceptionWritesTheLogAndRestartsIntoTheWelcomeScreen() throws Exception {
        // Taken before the crash, so the restart time can be bounded: it must fall between before
        // + 1000 and now + 1000 ms, about one second after the crash.
        long before = System.currentTimeMillis();
        crashAWorkerThread("boom-1");

        String log = crashLogs();
        assertTrue(log.contains("java.lang.IllegalStateException: boom-1"));
        assertTrue(log.contains("java.lang.ArithmeticException: the cause"));
        // The log also carries build details, with versionCode=1 for this build.
        assertTrue(log.contains("versionCode=1"));

        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertNotNull(restart);
        assertEquals(AlarmManager.RTC, restart.type);
        assertTrue(restart.triggerAtTime >= before + 1000 && restart.triggerAtTime <= System.currentTimeMillis() + 1000);
        Intent welcome = shadowOf(restart.operation).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The alarm fires outside any activity, so the intent must carry FLAG_ACTIVITY_NEW_TASK to
        // start one.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashesOfOneDayGoToOneFileAndWithoutStorageOnlyTheRestartHappens() throws Exception {
        crashAWorkerThread("first");
        crashAWorkerThread("second");
        File[] files = crashLogDir().listFiles((d, name) -> name.startsWith("im_"));
        // Two crashes on the same day go into one file, appended in the order they happened.
        assertEquals(1, files.length);
        String log = crashLogs();
        assertTrue(log.indexOf("first") < log.indexOf("second"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Clears the alarm of the earlier crashes, so the alarm found after the third crash is its
        // own.
        alarms.getScheduledAlarms().forEach(a -> ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation));
        crashAWorkerThread("third");
        assertFalse(crashLogs().contains("third"));
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aDebuggableBuildShowsTheCrashOnTheErrorScreenWhichReportsItAndEndsTheApp() throws Exception {
        // Set only around the crash and cleared in finally, even if the crash helper throws.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            crashAWorkerThread("boom-debug");
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        assertTrue(crashLogs().contains("boom-debug"));
        // In a debuggable build no restart alarm is scheduled.
        assertEquals(null, alarms.peekNextScheduledAlarm());

        // The handler starts ErrorActivity from the application, so the intent is recorded on the
        // application's shadow.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, shown).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The process must stay alive while the dialog is open.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        dialog.findViewById(R.id.sure_btn).performClick();
        // Runs the main-thread work posted by the confirm click before the log and kill checks.
        ShadowLooper.idleMainLooper();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorLogger")) {
            // ORs over every ErrorLogger entry, so one error-level entry with the crash text is
            // enough.
            reported |= item.type == Log.ERROR && item.msg.contains("IllegalStateException: boom-debug");
        }
        assertTrue(reported);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(screen.isFinishing());
    }
}
