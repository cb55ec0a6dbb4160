/*
 * Manages one BLE link to the device whose address comes from deviceInfo, through GattManager.
 * connect() starts the link and blocks on connectLock while broadcasts, routed by the registered
 * GattEventReceiver, move connectionState from 1 (connecting) through 2 (connected) and 3
 * (services discovered) to 4 (ready). Discovery triggers enableTxNotification, and the
 * notification result wakes connect(), which turns the state it finds into success or a
 * disconnect. Outgoing bytes go to the rx characteristic one synchronized write at a time, and
 * incoming notification bytes reach the subclass through handleReceivedData. Each state change is
 * also pushed to deviceInfo, and eventLog collects timing entries.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.sellaren.ulocksdk.core.ble.BleService;

import java.util.UUID;

public abstract class BaseBleConnection implements BleConnection {

    static final String TAG = "dz";

    /**
     * Default service and characteristic set, used for every device except those whose getType()
     * is 2.
     */
    private static UUID serviceUuid = UUID.fromString("e9060001-5079-4bcc-b047-94586edd7b4e");
    private static UUID rxCharUuid = UUID.fromString("e9060002-5079-4bcc-b047-94586edd7b4e");
    private static UUID txCharUuid = UUID.fromString("e9060003-5079-4bcc-b047-94586edd7b4e");

    /**
     * Alternate set, copied into the *InUse fields by the constructor when deviceInfo.getType() ==
     * 2.
     */
    private static UUID altServiceUuid = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    private static UUID altRxCharUuid = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    private static UUID altTxCharUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    // Timeouts in milliseconds.
    private static final Long CONNECT_TIMEOUT_MS = 10 * 1000L;
    private static final Long DISCOVERY_TIMEOUT_MS = 200L;
    private static final Long ENABLE_TIMEOUT_MS = 200L;
    /**
     * Upper bound, per write, on how long writeRxCharacteristic waits for the write-completed
     * broadcast.
     */
    private static final Long WRITE_TIMEOUT_MS = 500L;
    private static final Object stateLock = new Object();

    /**
     * Message of the most recent failure; onServicesDiscovered logs it when enabling notifications
     * fails.
     */
    String lastError;
    private Context context;
    /**
     * Per-instance copies, so one connection can switch to the alternate set without changing the
     * static defaults used by others.
     */
    private UUID serviceUuidInUse = BaseBleConnection.serviceUuid;
    private UUID rxCharUuidInUse = BaseBleConnection.rxCharUuid;
    private UUID txCharUuidInUse = BaseBleConnection.txCharUuid;

    private BaseDevice deviceInfo;
    private GattManager gattManager;
    long connectionId;
    String address;
    // 0 已初始化, 1 连接中, 2 已连接, 3 已发现服务, 4 可发送数据, 5 正在断开, 6 已断开.
    protected int connectionState;
    /**
     * Passed to gattManager.connect; mode 2 also makes onGattConnected set LockConfigManager
     * flags.
     */
    int connectMode;
    public int rssi;
    /**
     * Baseline for recordEvent; connect() sets it when the attempt starts, so the first CONN entry
     * measures connect latency.
     */
    private long lastEventTime;

    /**
     * Entries use the form NAME:value;, for example CONN:820; where 820 is milliseconds since the
     * previous event.
     */
    public StringBuilder eventLog = new StringBuilder(512);

    /**
     * connectLock is waited on by connect() and notified by the disconnect, discovery-failure and
     * notification callbacks; writeLock pairs writeRxCharacteristic with onCharacteristicWritten.
     */
    Object connectLock = new Object();
    Object disconnectLock = new Object();
    Object writeLock = new Object();

    /**
     * BLE event receiver for GATT broadcasts.
     */
    private final BroadcastReceiver gattReceiver = new GattEventReceiver(this);

    public BaseBleConnection(
            Context context,
            LockTask taskAdapter,
            long id,
            GattManager bleGattManager,
            BaseDevice deviceInfo,
            int connectMode) {

        this.context = context;
        this.connectionId = id;
        this.deviceInfo = deviceInfo;
        // The address is the key GattEventReceiver compares against each broadcast's ADDRESS
        // extra.
        this.address = deviceInfo.getName();
        this.gattManager = bleGattManager;
        this.connectMode = connectMode;

        this.rssi = deviceInfo.getValidity(Long.valueOf(DeviceConfig.getTimeout()));
        this.eventLog.append("RSSI:").append(this.rssi).append(";");

        if (deviceInfo != null && deviceInfo.getType() == 2) {
            this.serviceUuidInUse = altServiceUuid;
            this.rxCharUuidInUse = altRxCharUuid;
            this.txCharUuidInUse = altTxCharUuid;
        }

        LogUtil.info(TAG, "Using service UUID: " + this.serviceUuidInUse);

        if (taskAdapter != null) {
            // Milliseconds from the task's creation until this connection was built, logged as the
            // Handle entry.
            long events = System.currentTimeMillis() - taskAdapter.createdAt;
            this.eventLog.append("Handle:").append(events).append(";");
        } else {
            this.eventLog.append("Handle:null;");
        }

        // The field is set directly and setState mirrors the value into deviceInfo; both steps go
        // together throughout this class.
        this.connectionState = 0;
        setState(0, "已初始化");

        // Registered for this object's whole life. close() unregisters it, so close() must run
        // exactly once, because unregistering twice throws IllegalArgumentException.
        // From Android 13 a receiver of the app's own broadcasts is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.gattReceiver, BleService.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.gattReceiver, BleService.createIntentFilter());
        }
    }

    /**
     * Connect the service, block this thread until the connection is ready and
     * returns whether it is ready.
     */
    public final boolean connect() {

        // Preconditions: an address, a GattManager with an enabled adapter, and state 0; each
        // failure sets lastError and returns false without touching the link.
        if (this.address == null) {
            this.lastError = "unspecified address, skip.";
            LogUtil.error(TAG, this.lastError);

            return false;
        }

        if (this.gattManager == null || !this.gattManager.isAdapterEnabled()) {
            this.lastError = "BLE service is null or adapter is not enabled, skip.";
            LogUtil.error(TAG, this.lastError);
            return false;
        } else {
            // Within this class state returns to 0 only when gattManager.connect refuses at the
            // start, so after any other outcome a second connect() fails with "not idle".
            if (this.connectionState != 0) {
                this.lastError = "Bluetooth is not idle...";
                LogUtil.error(TAG, this.lastError);
                return false;
            } else {
                this.connectionState = 1;
                setState(1, "正在连接中");
                // Starts the CONN timing baseline before the request goes out.
                this.lastEventTime = System.currentTimeMillis();

                // If the request cannot be issued, the state is reset to 0 so connect() may be
                // tried again.
                if (!this.gattManager.connect(this.address, this.connectMode)) {
                    this.lastError = "Failed to initialize the connection: " + this.connectionId;
                    LogUtil.error(TAG, this.lastError);
                    this.connectionState = 0;
                    setState(0, "无法发起连接请求");

                    return false;
                }

                if (LogUtil.isDebugEnabled()) {
                    LogUtil.info(TAG, "Creating a new connection: " + this.connectionId);
                }

                synchronized (this.connectLock) {
                    try {
                        LogUtil.info(TAG, Build.MODEL);
                        // Waits up to 10 s. The connected and discovered broadcasts do not notify,
                        // so the wait continues through states 2 and 3 until the link is ready,
                        // notifications fail, or the link drops. registerReceiver is called
                        // without a Handler, so broadcasts arrive on the main thread; calling
                        // connect() there would hold them back until the timeout.
                        this.connectLock.wait(CONNECT_TIMEOUT_MS);
                    } catch (Exception e) {
                        LogUtil.warn(TAG, "Connection " + this.connectionId + " timeout when waiting for UART to be ready, address: " + this.address);
                    }
                }

                if (LogUtil.isDebugEnabled()) {
                    LogUtil.info(TAG, "Finish waiting for connection, state: " + this.connectionState);
                }

                // The state seen after waking decides the result. For example, waking at 10 s in
                // state 2 means GATT connected but discovery never finished, so the link is torn
                // down and false returned; only state 4 returns true.
                try {
                    if (this.connectionState == 6) {
                        return false;
                    }

                    if (this.connectionState == 1) {
                        // disconnect sets state 5, which is then overwritten with 6, since no
                        // disconnected broadcast is awaited here.
                        this.disconnect(0L);
                        this.connectionState = 6;
                        setState(6, "建立连接超时");
                        return false;
                    } else if (this.connectionState == 2) {
                        // For states 2 and 3 the state is left at 5; the final 6 arrives later
                        // through onGattDisconnected.
                        this.connectionState = 5;
                        setState(5, "Discover超时,正在断开连接");
                        this.disconnect(0L);
                        return false;
                    } else if (this.connectionState == 3) {
                        this.connectionState = 5;
                        setState(5, "Enable超时,正在断开连接");
                        this.disconnect(0L);
                        return false;
                    } else if (this.connectionState == 4) {
                        return true;
                    } else {
                        LogUtil.warn(TAG, "Unhandled state when connecting: " + this.connectionState);
                        return false;
                    }
                } catch (Exception e) {
                    LogUtil.warn(TAG, "Exception when connecting (ignored): " + e.getMessage());
                    return false;
                }
            }
        }
    }

    public final void disconnect(long timeout) {
        // No-op once disconnected. Otherwise it sets state 5 and asks gattManager to drop the
        // link; state 6 comes only from the disconnected broadcast. Any exception, including one
        // from a null gattManager, is logged and swallowed.
        if (this.connectionState == 6) {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug(TAG, "Connection " + this.connectionId, " already disconnected, do nothing.");
            }
        } else {
            LogUtil.info(TAG, "Trying to disconnect...");

            try {
                this.connectionState = 5;
                this.setState(5, "正在断开连接");
                this.gattManager.disconnect(this.address);
            } catch (Exception e) {
                LogUtil.error(TAG, "Exception when disconnecting (ignored): " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public final void close() {
        // Marks the state as 6 without asking gattManager to disconnect. Once the receiver is
        // unregistered, later broadcasts for this address are no longer seen.
        if (this.connectionState != 6) {
            this.connectionState = 6;
            this.setState(6, "强制断开连接");
        }

        this.context.unregisterReceiver(this.gattReceiver);
    }

    /**
     * 蓝牙特征写入
     *
     * @param cmd 命令
     * @return 结果
     */
    protected final synchronized boolean writeRxCharacteristic(byte[] cmd) {
        // Runs under this object's monitor, so writes from several threads go out one at a time.
        // Every failure after the gattManager check records its reason in lastError.
        if (this.gattManager == null) {
            LogUtil.warn(TAG, "BLE service not initialized when writeRXCharacteristic");
            return false;
        } else {
            GattService rxService = this.gattManager.getService(this.address, this.serviceUuidInUse);
            if (rxService == null) {
                this.lastError = "Rx service not found in writeRXCharacteristic!";
                return false;
            } else {
                // The value is first set on the characteristic object, then the write is issued
                // through gattManager; both must succeed.
                GattWriter rxChar = rxService.getCharacteristic(this.rxCharUuidInUse);
                if (rxChar == null) {
                    this.lastError = "Rx charateristic not found in writeRXCharacteristic!";
                    return false;
                } else if (!rxChar.write(cmd)) {
                    this.lastError = "Fail to set RxChar value.";
                    return false;
                } else if (!this.gattManager.writeCharacteristic(this.address, rxChar, "")) {
                    this.lastError = "Fail to write RxChar Characteristic.";
                    return false;
                } else {
                    synchronized (this.writeLock) {
                        try {
                            // Waits up to 500 ms for onCharacteristicWritten, which does not take
                            // this monitor, so it can notify while this method holds it. True is
                            // returned even if the wait times out, so true means the write was
                            // issued, not confirmed.
                            this.writeLock.wait(WRITE_TIMEOUT_MS);
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }

            }
        }
    }

    /**
     * Looks up the tx characteristic in the same service as rx. A true result means only that the
     * request was accepted; the actual outcome arrives later as onTxNotificationChanged.
     */
    private synchronized boolean enableTxNotification() {
        if (this.gattManager == null) {
            LogUtil.warn(TAG, "BLE service not initialized when enableTXNotification");
            return false;
        } else {
            GattService rxService = this.gattManager.getService(this.address, this.serviceUuidInUse);
            if (rxService == null) {
                this.lastError = "Rx service not found in enableTXNotification!";
                return false;
            } else {
                GattWriter txChar = rxService.getCharacteristic(this.txCharUuidInUse);
                if (txChar == null) {
                    this.lastError = "Tx charateristic not found!";
                    return false;
                } else {
                    return this.gattManager.enableNotification(this.address, txChar);
                }
            }
        }
    }

    public synchronized int getConnectionState() {
        return this.connectionState;
    }

    public final synchronized long getConnectionId() {
        return this.connectionId;
    }

    /**
     * 设置连接状态
     *
     * @param state 状态
     * @param desc  描述
     */
    final void setState(Integer state, String desc) {
        // A null state leaves the device status unchanged, and exceptions from deviceInfo are
        // swallowed, so state tracking never throws into connect() or the broadcast callbacks.
        try {
            if (this.deviceInfo != null) {
                if (state != null) {
                    this.deviceInfo.setStatus(state);
                }

                synchronized (stateLock) {
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * 记录事件
     *
     * @param event 事件
     */
    private void recordEvent(String event) {
        // Example: lastEventTime 1000 and now 1820 append CONN:820; and move the baseline to 1820,
        // so the next entry measures from this one.
        long currentTime = System.currentTimeMillis();
        long timespan = currentTime - this.lastEventTime;
        this.eventLog.append(event).append(":").append(timespan).append(";");
        this.lastEventTime = currentTime;
    }

    void onGattConnected(Bundle bundle) {
        // Does not notify connectLock, so connect() keeps waiting for discovery and notification
        // enabling.
        this.connectionState = 2;

        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug(TAG, "Connection " + this.connectionId, " connected to GATT server: ", this.address);
        }

        if (this.connectMode == 2) {
            LockConfigManager.getInstance().setFlags(true, false);
        }

        this.recordEvent("CONN");

        this.setState(2, "已建立连接,正在尝试Discover");
    }

    void onGattDisconnected(Bundle bundle) {
        // STATUS is read from the broadcast extras and logged as a DISC entry instead of a time
        // span.
        int status = bundle.getInt("STATUS");
        this.connectionState = 6;
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug(TAG, "Connection " + this.connectionId, " disconnected from GATT server: ", this.address, ", status: " + status);
        }

        this.eventLog.append("DISC:").append(status).append(";");

        this.setState(6, "已断开连接,状态码:" + status);

        // Wakes connect() so it returns false at once in state 6 instead of waiting for its
        // timeout; each notify wakes at most one waiter.
        synchronized (this.connectLock) {
            this.connectLock.notify();
        }

        synchronized (this.disconnectLock) {
            this.disconnectLock.notify();
        }
    }

    void onServicesDiscovered(Bundle bundle) {
        // Runs on the broadcast thread and issues the notification-enable request from there.
        this.connectionState = 3;
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug(TAG, "Connection " + this.connectionId, " GATT services discovered.");
        }

        this.recordEvent("SERV");

        this.setState(3, "Discover成功,正在尝试Enable TX");
        boolean enabled = this.enableTxNotification();
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug(TAG, "Connection " + this.connectionId, " Enables TX Notification..: " + enabled);
        }

        // Only a failure notifies here; connect() then finds state 3 and disconnects. On success
        // connect() keeps waiting for onTxNotificationChanged.
        if (!enabled) {
            LogUtil.error(TAG, this.lastError);
            synchronized (this.connectLock) {
                this.connectLock.notify();
            }
        }
    }

    void onTxNotificationChanged(Bundle bundle) {
        boolean enabled = bundle.getBoolean("VALUE");
        if (LogUtil.isDebugEnabled()) {
            LogUtil.info(TAG, "TX notification enabled? " + enabled);
        }

        // Only a true VALUE advances to state 4. connect() is woken in both cases, and a false
        // value leaves state 3, which connect() treats as a failure.
        if (enabled) {
            this.connectionState = 4;
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug(TAG, "Connection " + this.connectionId, " onDescriptorWrite, GATT services are ready.");
            }

            this.recordEvent("TXNE");

            this.setState(4, "已准备好发送数据");
        }

        synchronized (this.connectLock) {
            this.connectLock.notify();
        }
    }

    void onCharacteristicWritten(Bundle bundle) {
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug(TAG, "Connection " + this.connectionId, " onCharacteristicWrite, finish sending data.");
        }

        synchronized (this.writeLock) {
            try {
                this.writeLock.notify();
            } catch (Exception ignored) {
            }
        }
    }

    void onCharacteristicChanged(Bundle bundle) {
        byte[] value = bundle.getByteArray("VALUE");
        // Null or empty payloads are dropped, so handleReceivedData always receives at least one
        // byte.
        if (value != null && value.length > 0) {
            this.handleReceivedData(value);
        }
    }

    /**
     * Called on the broadcast delivery thread for each notification payload, in arrival order.
     */
    public abstract void handleReceivedData(byte[] data);

    static {
        UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }
}
