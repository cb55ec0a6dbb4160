package unnamed;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;

import com.sellaren.ulocksdk.core.ble.BleService;

/**
 * Holds the application given to LockSdk.bindBleService and the GATT manager of the bound
 * BleService. gattManager is null until the service is connected and again after it is lost.
 */
public final class AppContextHolder {
    public static final String logTag = "ab";
    private static final AppContextHolder instance = new AppContextHolder();

    public volatile Application application;
    public volatile GattManager gattManager;

    public final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof BleService.LocalBinder) {
                gattManager = ((BleService.LocalBinder) service).getGattManager();
                Logger.info(logTag, "BLE service connected.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gattManager = null;
            Logger.warn(logTag, "BLE service disconnected.");
        }
    };

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    /**
     * Whether the screen is on; true when it cannot be told, so nothing is held back for lack of
     * information.
     */
    public boolean isScreenOn() {
        Application app = this.application;
        if (app == null) {
            return true;
        }
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }
}
