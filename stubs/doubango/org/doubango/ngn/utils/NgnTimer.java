// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): a daemon java.util.Timer
// that, like the engine's, logs and ignores a schedule that java.util.Timer refuses.
package org.doubango.ngn.utils;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NgnTimer extends Timer {
    public NgnTimer() {
        super(true);
    }

    @Override
    public void schedule(TimerTask task, long delay, long period) {
        try {
            super.schedule(task, delay, period);
        } catch (IllegalStateException e) {
            Log.e(NgnTimer.class.getSimpleName(), e.toString());
        }
    }
}
