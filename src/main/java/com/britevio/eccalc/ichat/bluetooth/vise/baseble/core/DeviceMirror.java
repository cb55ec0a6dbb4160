/*
 * Connects to one device and runs all of its GATT work in order on the main-thread handler.
 * tryConnect opens a GATT client and starts a timeout, a connected event starts service discovery,
 * and a successful discovery ends connecting; connectFailed either retries or reports. Operations
 * read the bound channel and callback when their posted task runs, so bindChannel must come before
 * registerNotify or writeData. Operations run one at a time: start issues one, its GATT callback
 * or the timeout ends it, and succeed or fail moves on to the next. Notifications bypass the
 * queue.
 */
package com.britevio.eccalc.ichat.bluetooth.vise.baseble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleConfig;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IConnectCallback;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.PropertyType;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The connection to one device: connects (with timeout and retries) and discovers its services,
 * then runs the GATT operations of its bound channels one at a time (writes, enabling
 * notifications), each with a timeout and retries, and hands received notifications to the
 * listener of their characteristic. Everything runs and reports on the main thread.
 */
public class DeviceMirror {

    private static final String TAG = "DeviceMirror";
    /** Client Characteristic Configuration descriptor, which switches notifications on. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * complete matches a GATT result to the current operation by its kind, so a descriptor-write
     * result cannot finish a characteristic write.
     */
    private static final int OP_WRITE = 1;
    private static final int OP_ENABLE_NOTIFY = 2;

    private final Context context;
    private final BluetoothLeDevice device;
    private final BleConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Replaced on each connect attempt. Events from an older gatt are ignored by comparing them
     * against this field.
     */
    private BluetoothGatt gatt;
    private IConnectCallback connectCallback;
    /**
     * Counts tries since the last connect call; it is reset there and compared with the retry
     * count in connectFailed.
     */
    private int connectAttempts;
    /**
     * connecting covers the time from tryConnect until services are found or the attempt gives up;
     * connected holds from then until the link drops. State events use connecting to tell a failed
     * attempt apart from a lost connection.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Set by disconnect and close, cleared by connect; it is the value that onDisconnect reports.
     */
    private boolean activeDisconnect;

    private BluetoothGattChannel writeChannel;
    private IBleCallback writeCallback;
    private BluetoothGattChannel notifyChannel;
    private IBleCallback notifyCallback;
    /**
     * Keyed by getGattInfoKey; a notification whose key has no listener is dropped.
     */
    private final Map<String, IBleCallback> notifyListeners = new HashMap<>();

    /**
     * Pending operations in order. current is the one that has started and is waiting for its
     * result, or null when nothing is running.
     */
    private final Deque<Operation> operations = new ArrayDeque<>();
    private Operation current;

    private static final class Operation {
        final int kind;
        final BluetoothGattChannel channel;
        final byte[] data;
        final IBleCallback callback;
        /**
         * Counts the starts of this operation, retries included; retryOrFail compares it with the
         * retry count.
         */
        int attempts;

        Operation(int kind, BluetoothGattChannel channel, byte[] data, IBleCallback callback) {
            this.kind = kind;
            this.channel = channel;
            this.data = data;
            this.callback = callback;
        }
    }

    /**
     * Reported as a connect failure, so a timeout is retried like any other failed attempt.
     */
    private final Runnable connectTimeoutTask = () -> connectFailed(BleException.CODE_TIMEOUT, "connect timeout");
    private final Runnable retryConnectTask = this::tryConnect;
    /**
     * Acts on whatever operation is current when it fires, so it has to be removed whenever an
     * operation ends, as complete and retryOrFail do.
     */
    private final Runnable operationTimeoutTask = () -> {
        if (current != null) {
            retryOrFail(current, BleException.CODE_TIMEOUT, "operation timeout");
        }
    };

    public DeviceMirror(Context context, BluetoothLeDevice device, BleConfig config) {
        this.context = context;
        this.device = device;
        this.config = config;
    }

    public BluetoothLeDevice getBluetoothLeDevice() {
        return device;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public boolean isConnected() {
        return connected;
    }

    // ------------------------------------------------------------ connection

    public void connect(IConnectCallback callback) {
        // Posted, so connection state is changed only on the main thread.
        handler.post(() -> {
            connectCallback = callback;
            // Already connected and not being disconnected: the new callback is stored and success
            // is reported again without reconnecting.
            if (connected && !activeDisconnect) {
                callback.onConnectSuccess(this);
                return;
            }
            connected = false; // a disconnect asked for before: connect anew
            connectAttempts = 0;
            activeDisconnect = false;
            tryConnect();
        });
    }

    private void tryConnect() {
        connectAttempts++;
        // The previous attempt's gatt is closed first, so only one client is open; its late events
        // then fail the g != gatt check.
        closeGatt();
        connecting = true;
        try {
            BluetoothDevice remote = device.getDevice();
            // autoConnect is false, so the attempt connects directly and can time out. On API 23
            // and later the LE transport is requested explicitly.
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? remote.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : remote.connectGatt(context, false, gattCallback);
        } catch (SecurityException e) {
            // A missing permission is reported at once, without retries.
            connecting = false;
            connectCallback.onConnectFailure(new BleException(BleException.CODE_CONNECT, "no Bluetooth permission"));
            return;
        }
        // A null gatt counts as a failed attempt and follows the retry rule.
        if (gatt == null) {
            connectFailed(BleException.CODE_CONNECT, "connectGatt failed");
            return;
        }
        if (config.getConnectTimeout() > 0) {
            handler.postDelayed(connectTimeoutTask, config.getConnectTimeout());
        }
    }

    private void connectFailed(int code, String why) {
        handler.removeCallbacks(connectTimeoutTask);
        // Returns when no attempt is running, so a late timeout or a state event after disconnect
        // or close does nothing.
        if (!connecting) {
            return;
        }
        closeGatt();
        Log.w(TAG, device.getAddress() + ": " + why + " (attempt " + connectAttempts + ")");
        // With a retry count of 3, failed attempts 1 to 3 are retried after the interval, and the
        // 4th failure is reported. A negative interval is treated as 0.
        if (connectAttempts <= config.getConnectRetryCount()) {
            handler.postDelayed(retryConnectTask, Math.max(0, config.getConnectRetryInterval()));
        } else {
            connecting = false;
            if (connectCallback != null) {
                connectCallback.onConnectFailure(new BleException(code, why));
            }
        }
    }

    /** Asks the device to disconnect; onDisconnect(true) follows. */
    public void disconnect() {
        handler.post(() -> {
            activeDisconnect = true;
            connecting = false;
            handler.removeCallbacks(connectTimeoutTask);
            handler.removeCallbacks(retryConnectTask);
            // Only a live connection gets gatt.disconnect. Its later disconnected event arrives
            // with connecting false, so it goes to lostConnection, which reports onDisconnect.
            // Otherwise the gatt is only closed and nothing is reported.
            if (gatt != null && connected) {
                try {
                    gatt.disconnect();
                } catch (SecurityException e) {
                    // Without permission to disconnect, the link is torn down locally and handled
                    // as lost.
                    lostConnection();
                }
            } else {
                closeGatt();
            }
        });
    }

    /** Disconnects at once and frees the connection, without reporting it. */
    public void close() {
        handler.post(() -> {
            activeDisconnect = true;
            connecting = false;
            connected = false;
            // Removes every task this mirror's handler still holds, including writes, binds and
            // GATT results that were posted but have not run yet.
            handler.removeCallbacksAndMessages(null);
            // Queued operations are dropped without their callbacks being called.
            operations.clear();
            current = null;
            notifyListeners.clear();
            if (gatt != null) {
                try {
                    gatt.disconnect();
                } catch (SecurityException ignored) {
                    // closed below all the same
                }
            }
            closeGatt();
        });
    }

    /**
     * Does nothing when gatt is already null, so every path can call it.
     */
    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.close();
            } catch (SecurityException ignored) {
                // nothing more can be freed
            }
            gatt = null;
        }
    }

    private void lostConnection() {
        // Saved before it is cleared, so onDisconnect is reported only when a connection had been
        // set up.
        boolean wasConnected = connected;
        connected = false;
        handler.removeCallbacks(operationTimeoutTask);
        if (current != null) {
            // fails it and, as nothing is connected, every queued operation after it
            fail(current, BleException.CODE_CONNECT, "connection lost");
        }
        operations.clear();
        current = null;
        closeGatt();
        if (wasConnected && connectCallback != null) {
            connectCallback.onDisconnect(activeDisconnect);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Events from a gatt that a later attempt or close has replaced are ignored.
                if (g != gatt) {
                    return;
                }
                // Connected, but the attempt is not finished until services are discovered, so the
                // connect timeout keeps running.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    boolean started;
                    try {
                        started = g.discoverServices();
                    } catch (SecurityException e) {
                        started = false;
                    }
                    if (!started) {
                        connectFailed(BleException.CODE_GATT, "service discovery failed to start");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // During an attempt, a disconnect or an error status counts as a failed
                    // attempt and is retried; after success it counts as a lost connection.
                    if (connecting) {
                        connectFailed(BleException.CODE_CONNECT, "connection failed, status " + status);
                    } else {
                        lostConnection();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                // Ignores results that arrive after connecting has ended, for example after
                // disconnect.
                if (g != gatt || !connecting) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(connectTimeoutTask);
                    connecting = false;
                    connected = true;
                    connectCallback.onConnectSuccess(DeviceMirror.this);
                } else {
                    connectFailed(BleException.CODE_GATT, "service discovery failed, status " + status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The value is copied on the callback thread before posting, so what is passed on is
            // the value at the time of the callback.
            final byte[] value = copy(characteristic.getValue());
            handler.post(() -> complete(g, OP_WRITE, status, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            final byte[] value = copy(descriptor.getValue());
            handler.post(() -> complete(g, OP_ENABLE_NOTIFY, status, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Both platform overloads are handled: this one reads the value from the
            // characteristic, and the one below receives it as a parameter.
            received(g, characteristic, copy(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(g, characteristic, copy(value));
        }
    };

    private static byte[] copy(byte[] value) {
        return value == null ? null : Arrays.copyOf(value, value.length);
    }

    // ------------------------------------------------------------ channels and operations

    /** Binds the channel of its PropertyType; callback gets the results of its operations. */
    public void bindChannel(IBleCallback callback, BluetoothGattChannel channel) {
        // Runs on the handler, so it takes effect before operations queued after it, and it
        // replaces an earlier channel of the same kind. Channels of other property types are not
        // stored.
        handler.post(() -> {
            PropertyType type = channel.getPropertyType();
            if (type == PropertyType.PROPERTY_WRITE) {
                writeChannel = channel;
                writeCallback = callback;
            } else if (type == PropertyType.PROPERTY_NOTIFY || type == PropertyType.PROPERTY_INDICATE) {
                notifyChannel = channel;
                notifyCallback = callback;
            }
        });
    }

    /** Switches notifications (or indications) on for the bound notify channel. */
    public void registerNotify(boolean isIndication) {
        // The enable value chosen here is the data that start later writes to the descriptor.
        handler.post(() -> enqueue(new Operation(OP_ENABLE_NOTIFY, notifyChannel,
                isIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                notifyCallback)));
    }

    /** Who receives the notifications of the characteristic named by key (getGattInfoKey). */
    public void setNotifyListener(String key, IBleCallback listener) {
        handler.post(() -> notifyListeners.put(key, listener));
    }

    /** Writes data to the bound write channel, after the operations before it. */
    public void writeData(byte[] data) {
        // Copied at once, so the caller may reuse its array after this returns.
        final byte[] bytes = copy(data);
        handler.post(() -> enqueue(new Operation(OP_WRITE, writeChannel, bytes, writeCallback)));
    }

    private void enqueue(Operation op) {
        operations.add(op);
        // Starts the operation only when nothing is running; otherwise it waits until succeed or
        // fail calls next.
        if (current == null) {
            next();
        }
    }

    private void next() {
        // poll returns null on an empty queue, which leaves the mirror idle.
        current = operations.poll();
        if (current != null) {
            start(current);
        }
    }

    private void start(Operation op) {
        // Counted before any check, so the first start makes it 1 and each retry raises it.
        op.attempts++;
        // Fails at once when not connected. fail then calls next, so each queued operation fails
        // the same way in turn.
        if (!connected || gatt == null) {
            fail(op, BleException.CODE_CONNECT, "not connected");
            return;
        }
        BluetoothGattCharacteristic characteristic = op.channel == null ? null : op.channel.getCharacteristic();
        if (characteristic == null) {
            fail(op, BleException.CODE_GATT, "no such characteristic");
            return;
        }
        boolean started;
        try {
            if (op.kind == OP_WRITE) {
                characteristic.setValue(op.data);
                started = gatt.writeCharacteristic(characteristic);
            } else {
                // Notifications are switched on locally first. Only if that works is the
                // descriptor written, using the channel's descriptor or else the Client
                // Characteristic Configuration one.
                started = gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = op.channel.getDescriptor();
                if (descriptor == null) {
                    descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                }
                if (started && descriptor == null) {
                    // no configuration descriptor: switching it on locally is all there is
                    succeed(op, op.data);
                    return;
                }
                if (started) {
                    descriptor.setValue(op.data);
                    started = gatt.writeDescriptor(descriptor);
                }
            }
        } catch (SecurityException e) {
            fail(op, BleException.CODE_GATT, "no Bluetooth permission");
            return;
        }
        // An operation that could not be issued is retried like a failed one; one that started
        // waits for its callback or for the operation timeout.
        if (!started) {
            retryOrFail(op, BleException.CODE_GATT, "the operation could not be started");
        } else if (config.getOperateTimeout() > 0) {
            handler.postDelayed(operationTimeoutTask, config.getOperateTimeout());
        }
    }

    private void complete(BluetoothGatt g, int kind, int status, byte[] value) {
        Operation op = current;
        // Drops results from an old gatt, results that arrive when nothing is running, and results
        // of the other kind.
        if (g != gatt || op == null || op.kind != kind) {
            return;
        }
        handler.removeCallbacks(operationTimeoutTask);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            succeed(op, value);
        } else {
            retryOrFail(op, BleException.CODE_GATT, "GATT status " + status);
        }
    }

    private void retryOrFail(Operation op, int code, String why) {
        handler.removeCallbacks(operationTimeoutTask);
        // Retries only while connected; with a retry count of 3, an operation gets up to 4 starts.
        if (op.attempts <= config.getOperateRetryCount() && connected) {
            handler.postDelayed(() -> {
                // The retry runs only if the operation is still current, so a fail or close in the
                // meantime cancels it.
                if (current == op) {
                    start(op);
                }
            }, Math.max(0, config.getOperateRetryInterval()));
        } else {
            fail(op, code, why);
        }
    }

    private void succeed(Operation op, byte[] value) {
        // current is cleared before the callback and next runs after it, so the following
        // operation starts only once the callback has returned.
        current = null;
        if (op.callback != null) {
            op.callback.onSuccess(value, op.channel, device);
        }
        next();
    }

    private void fail(Operation op, int code, String why) {
        current = null;
        Log.w(TAG, device.getAddress() + ": " + why);
        if (op.callback != null) {
            op.callback.onFailure(new BleException(code, why));
        }
        next();
    }

    private void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        // A characteristic without a service gives no key, so its notification is dropped.
        if (characteristic.getService() == null) {
            return;
        }
        // Built the same way as getGattInfoKey, so keys passed to setNotifyListener must come from
        // that method.
        final String key = BluetoothGattChannel.keyOf(characteristic.getService().getUuid(), characteristic.getUuid());
        handler.post(() -> {
            if (g != gatt) {
                return;
            }
            IBleCallback listener = notifyListeners.get(key);
            if (listener != null) {
                // Reuses the bound notify channel when the keys match; otherwise a NOTIFY channel
                // is built for the characteristic that sent the notification.
                BluetoothGattChannel channel = notifyChannel != null && key.equals(notifyChannel.getGattInfoKey()) ? notifyChannel
                        : new BluetoothGattChannel.Builder().setBluetoothGatt(g).setPropertyType(PropertyType.PROPERTY_NOTIFY)
                        .setServiceUUID(characteristic.getService().getUuid()).setCharacteristicUUID(characteristic.getUuid()).builder();
                listener.onSuccess(value, channel, device);
            }
        });
    }
}
