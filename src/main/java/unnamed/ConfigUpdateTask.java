/*
 * Fetches the device configuration from the server for this device model and OS version, copies
 * each returned value into the static DeviceConfig settings, and saves the raw response body
 * through BluetoothConfigFile. When the request yields no response or a non-OK ack, it calls
 * DeviceConfig.loadLocalConfig instead and changes no setting itself.
 */
package unnamed;

import android.content.Context;

final class ConfigUpdateTask implements Runnable {
    private Context context;

    ConfigUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Logger.info(DeviceConfig.logTag, "Trying to update user device configuration.");
        DeviceConfigRequest request = new DeviceConfigRequest(DeviceConfig.getDeviceModel(), "Android " + DeviceConfig.getOsVersion());
        DeviceConfigResponse response = (DeviceConfigResponse) new HttpClient(request).execute();
        // HttpClient.execute returns null for any transport failure or empty body, so null is
        // treated as being offline.
        if (response == null) {
            Logger.warn(DeviceConfig.logTag, "Network is not available, use local config.");
            DeviceConfig.loadLocalConfig(context);
            return;
        }
        if (response.ack != HttpResponseCodes.responseOk) {
            Logger.warn(DeviceConfig.logTag, "Error when getting all lock device configuration, use local config: " + response.ack);
            DeviceConfig.loadLocalConfig(context);
            return;
        }
        // Each field is applied only when present, so an absent value leaves the current setting
        // unchanged.
        if (response.bleConnectMode != null) {
            DeviceConfig.retryCount = response.bleConnectMode;
        }
        if (response.foregroundScanMinDuration != null) {
            DeviceConfig.activeScanInterval = response.foregroundScanMinDuration;
        }
        if (response.foregroundScanMaxDuration != null) {
            DeviceConfig.activeConnectInterval = response.foregroundScanMaxDuration;
        }
        if (response.backgroundScanMinDuration != null) {
            DeviceConfig.idleScanInterval = response.backgroundScanMinDuration;
        }
        if (response.backgroundScanMaxDuration != null) {
            DeviceConfig.idleConnectInterval = response.backgroundScanMaxDuration;
        }
        // Derived from whatever activeConnectInterval now holds, whether or not it was just
        // updated: 10000 gives a timeout of 12000.
        DeviceConfig.timeout = DeviceConfig.activeConnectInterval + 2000L;
        // A save failure is only logged; the values applied above stay in effect.
        if (!BluetoothConfigFile.saveConfig(context, response.getContent())) {
            Logger.warn(DeviceConfig.logTag, "Failed to save bluetooth config.");
        }
    }
}
