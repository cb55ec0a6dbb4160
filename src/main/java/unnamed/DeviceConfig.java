/*
 * Keeps process-wide Bluetooth timing settings: active and idle scan and connect intervals, an
 * operation timeout and a retry count. The first getter call runs initialize, which picks values
 * by Build.MODEL; loadLocalConfig can then overwrite them from a stored configuration. Interval
 * getters answer Long.MAX_VALUE while LockConfigManager disallows unlocking; otherwise they choose
 * the active value when LockStatusHolder reports locked and the idle value when not. updateConfig
 * starts a ConfigUpdateTask only after login and at most once per update interval.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public class DeviceConfig {

    final static String logTag = "bg";

    private static boolean initialized;



    /**
     * Interval defaults are in milliseconds and apply until initialize or loadLocalConfig assigns
     * new values.
     */
    static long activeScanInterval = 30 * 1000;

    static long activeConnectInterval = 30 * 1000;
    static long idleScanInterval = activeScanInterval;
    static long idleConnectInterval = activeConnectInterval;
    static long timeout = 32 * 1000;
    static int retryCount = 1;

    // 数据更新时间
    private static long lastUpdateTime;

    // 数据更新间隔时间( 0:30:00 )
    private static long updateInterval = 30 * 60 * 1000;

    /**
     * Runs once per process, guarded by the initialized flag. If it first runs after
     * loadLocalConfig, it replaces the loaded values with these model-based ones, so it must have
     * run before a stored configuration is loaded for that configuration to survive.
     */
    private static void initialize() {
        if (initialized) {
            return;
        }

        int scanInterval;
        int connectInterval;
        // These locals shadow the static fields, which is why the end of the method assigns
        // through DeviceConfig.retryCount and DeviceConfig.timeout.
        int retryCount = 1;
        int timeout = 32 * 1000;

        if (Logger.isLoggable()) Logger.info(logTag, "Initializing, device model: " + Build.MODEL);

        if (Build.MODEL == null
                || "".equals(Build.MODEL)
                || Build.MODEL.equals("C8817D")
                || Build.MODEL.equals("MI 2SC")
                || Build.MODEL.equals("Lenovo K30-T")
                || Build.MODEL.equals("dazen X7")
                || Build.MODEL.equals("Coolpad 8675")
                || Build.MODEL.equals("PE-TL20")
                || Build.MODEL.equals("Redmi 3X")
                || Build.MODEL.equals("CAM-TL00H")) {
            // Both branches assign 30 seconds, so the listed models and all others get the same
            // scan interval; the connect interval below works the same way.
            scanInterval = 30 * 1000;
        } else {
            scanInterval = 30 * 1000;
        }
        activeScanInterval = scanInterval;

        if (Build.MODEL == null
                || "".equals(Build.MODEL)
                || Build.MODEL.equals("C8817D")
                || Build.MODEL.equals("MI 2SC")
                || Build.MODEL.equals("Lenovo K30-T")
                || Build.MODEL.equals("dazen X7")
                || Build.MODEL.equals("Coolpad 8675")
                || Build.MODEL.equals("PE-TL20")
                || Build.MODEL.equals("Redmi 3X")
                || Build.MODEL.equals("CAM-TL00H")) {
            connectInterval = 30 * 1000;
        } else {
            connectInterval = 30 * 1000;
        }

        activeConnectInterval = connectInterval;
        // Idle values are copied from the active ones, so after initialize both modes use the same
        // intervals.
        idleScanInterval = scanInterval;
        idleConnectInterval = connectInterval;

        // Only one listed model gets a 12-second timeout; every other model, including a missing
        // or empty model name, gets 32 seconds.
        if (Build.MODEL == null
                || "".equals(Build.MODEL)
                || Build.MODEL.equals("C8817D")) {
            timeout = 32 * 1000;
        } else if (Build.MODEL.equals("MI 2SC")) {
            timeout = 12 * 1000;
        } else if (Build.MODEL.equals("Lenovo K30-T")
                || Build.MODEL.equals("dazen X7")
                || Build.MODEL.equals("Coolpad 8675")
                || Build.MODEL.equals("PE-TL20")
                || Build.MODEL.equals("Redmi 3X")
                || Build.MODEL.equals("CAM-TL00H")) {
            timeout = 32 * 1000;
        } else {
            timeout = 32 * 1000;
        }

        // Three listed models get two retries; all others, including a missing or empty model
        // name, get one.
        if (Build.MODEL == null
                || "".equals(Build.MODEL)) {
            retryCount = 1;
        } else if (Build.MODEL.equals("PE-TL20")
                || Build.MODEL.equals("HUAWEI MT7-TL10")
                || Build.MODEL.equals("CAM-TL00H")) {
            retryCount = 2;
        } else {
            retryCount = 1;
        }

        DeviceConfig.retryCount = retryCount;
        DeviceConfig.timeout = timeout;

        initialized = true;
    }

    /**
     * The unlock check comes before initialize, so a disallowed state returns without
     * initializing.
     */
    public static long getScanInterval() {
        // 检查服务器设置，如不允许则返回最大延迟
        if (!LockConfigManager.getInstance().allowUnlock) {
            return Long.MAX_VALUE;
        }
        initialize();
        return !LockStatusHolder.getInstance().isLocked() ? idleScanInterval : activeScanInterval;
    }

    public static long getConnectInterval() {
        // 检查服务器设置，如不允许则返回最大延迟
        if (!LockConfigManager.getInstance().allowUnlock) {
            return Long.MAX_VALUE;
        }
        initialize();
        return !LockStatusHolder.getInstance().isLocked() ? idleConnectInterval : activeConnectInterval;
    }

    public static long getTimeout() {
        initialize();
        return timeout;
    }


    public static void updateConfig(Context context, boolean isForce) {
        initialize();

        if (!SessionManager.getInstance().isLoggedIn(null)) {
            Logger.warn(logTag, "Fail to update device conf: user not login yet, try it next time.");
            return;
        }


        // 更新判定
        if (lastUpdateTime + updateInterval >= System.currentTimeMillis()) {

            // The update interval is thirty minutes, and lastUpdateTime starts at 0, so the first
            // logged-in call passes this check. After that, calls are skipped until 1800000 ms
            // have passed since the last recorded start.
            return;
        }

        // 记录更新时间
        lastUpdateTime = System.currentTimeMillis();

        // The time is recorded before the task runs, so a task that fails still blocks another
        // attempt for the full interval.
        ThreadManager.getInstance().executeWithPriority(new ConfigUpdateTask(context), true);
    }

    /**
     * Does not call initialize, so it returns the default of 1 before the first initialization.
     */
    public static int getRetryCount() {
        return retryCount;
    }

    //////////////////// utility
    // 实用性函数
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // 读取本地保存的蓝牙配置
    static void loadLocalConfig(Context context) {
        // Keeps the current values when the stored ack is not responseOk or parsing throws. Each
        // field present in the stored config overrides one setting, and absent fields leave theirs
        // unchanged.
        ConfigEntry storedConfig = BluetoothConfigFile.loadConfig(context);
        if (storedConfig != null) {
            String content = storedConfig.value;
            if (content != null && !"".equals(content)) {
                try {
                    DeviceConfigResponse response = new DeviceConfigResponse(null, content);
                    if (response.ack != HttpResponseCodes.responseOk) {
                        Logger.warn(logTag, "Error when getting all lock device configuration, use local config: " + response.ack);
                        return;
                    }
                    if (response.bleConnectMode != null) {
                        retryCount = response.bleConnectMode;
                    }
                    if (response.foregroundScanMinDuration != null) {
                        activeScanInterval = response.foregroundScanMinDuration;
                    }
                    if (response.foregroundScanMaxDuration != null) {
                        activeConnectInterval = response.foregroundScanMaxDuration;
                    }
                    if (response.backgroundScanMinDuration != null) {
                        idleScanInterval = response.backgroundScanMinDuration;
                    }
                    if (response.backgroundScanMaxDuration != null) {
                        idleConnectInterval = response.backgroundScanMaxDuration;
                    }
                    // After a successful load, the timeout becomes the active connect interval
                    // plus two seconds (30000 gives 32000), even when that interval was not among
                    // the stored fields.
                    timeout = activeConnectInterval + 2000L;
                    Logger.info(logTag, "Succeed to read local bluetooth configuration.");
                    return;
                } catch (Exception e) {
                    Logger.error(logTag, "Error when parsing local bluetooth configuration info: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
            Logger.warn(logTag, "No content of bluetooth config.");
        }
    }

}
