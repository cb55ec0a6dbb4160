/*
 * Keeps one eagerly created, process-wide record of device memory and build details, which
 * refreshMemoryInfo updates from ActivityManager.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public final class MemoryMonitor {
    private static MemoryMonitor instance = new MemoryMonitor();
    public long availableMemoryMb = 0;
    public boolean lowMemory = false;
    private int sampleCount = 0;
    public long minFreeMemory = 0;
    public long lastCheckTime = 0;
    public long checkIntervalMs = 60 * 1000;
    /** Uptime in whole hours at the last check. */
    public long uptimeHours = 0;
    public final String vendor = Build.MANUFACTURER;
    public final String model = Build.MODEL;
    public final String systemVersion = Build.VERSION.RELEASE;

    private MemoryMonitor() {
    }

    public static MemoryMonitor getInstance() {
        return instance;
    }

    public void refreshMemoryInfo(Context ctx) {
        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Shifting right by 20 turns bytes into whole mebibytes; for example, 3,221,225,472
            // bytes become 3072.
            availableMemoryMb = memoryInfo.availMem >> 20;
            lowMemory = memoryInfo.lowMemory;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
