/*
 * Runnable that calls BatteryCache.readBatteryFile with the captured context on a worker thread
 * and only logs, under the cache's tag, when it returns false.
 */
package unnamed;

import android.content.Context;

final class BatteryReadTask implements Runnable {
    private BatteryCache cache;
    private Context context;

    BatteryReadTask(BatteryCache cache, Context context) {
        this.cache = cache;
        this.context = context;
    }

    @Override
    public final void run() {
        if (!this.cache.readBatteryFile(this.context)) {
            Logger.error(BatteryCache.TAG, "Failed to read battery info.");
        }
    }
}
