/*
 * Installs the crash handler, lets an uncaught exception end a background thread, and then checks
 * two effects. One is a scheduled alarm whose PendingIntent targets WelcomeActivity; the other is
 * a line naming the exception in today's log file. ShadowStatFs fakes the storage figures so that
 * any free-space check sees room.
 */
package com.briribex.common.crash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.briribex.common.storage.StorageUtil;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The library's crash handler (installed as ApplicationBase does) logs the crash and restarts at config.xml's screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsLoggedToTheDayLogAndTheAppRestartsAtTheConfiguredScreen() throws Exception {
        Context context = MyApplication.getAppContext();
        // Registers 1<<20 blocks, of which 1<<19 are free and available, for both the external and
        // the internal files directory.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        // This must run before the thread starts, so that the handler is in place when the
        // exception goes uncaught.
        CrashHandler.getInstance().init(context);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boiler controller lost");
        });
        crashing.start();
        crashing.join();

        boolean restart = false;
        // Any scheduled alarm may match; operation is null for alarms set with a listener instead
        // of a PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            restart |= intent != null && intent.getComponent() != null
                    && WelcomeActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue("a restart at config.xml's crash screen is scheduled", restart);

        // The expected file name is the current day as eight digits (yyyyMMdd) in the default
        // locale, followed by .log.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        File log = new File(StorageUtil.getStoragePath(context, day + ".log", StorageUtil.StorageType.TYPE_LOG));
        // Polls every 50 ms for up to 10 s, because the log may be written after the crashing
        // thread has ended.
        long end = System.currentTimeMillis() + 10000;
        String text = "";
        while (System.currentTimeMillis() < end && !text.contains("boiler controller lost")) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        // The file text is the failure message, so a failed assertion shows what the log held.
        assertTrue(text, text.contains("ToumServer CrashHandler") && text.contains("IllegalStateException: boiler controller lost"));
    }
}
