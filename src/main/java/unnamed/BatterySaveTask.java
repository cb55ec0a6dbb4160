/*
 * Runnable that calls BatteryCache.writeBatteryFile with the captured context on a worker thread
 * and only logs, under the cache's tag, when it returns false.
 */
package unnamed;

import android.content.Context;

final class BatterySaveTask implements Runnable {
    private BatteryCache cache;
    private Context context;

    BatterySaveTask(BatteryCache cache, Context context) {
        this.cache = cache;
        this.context = context;
    }

    @Override
    public final void run() {
        if (!this.cache.writeBatteryFile(this.context)) {
            Logger.error(BatteryCache.TAG, "Failed to save battery info.");
        }
    }
}
