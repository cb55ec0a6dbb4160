/*
 * BLE link that exposes a DataChannel over BaseBleConnection. Notification payloads are queued by
 * handleReceivedData on the broadcast thread and taken by receiveData on the caller's thread.
 * sendData splits outgoing bytes into 20-byte writes, each waiting for its write acknowledgement.
 * Send failures and receive timeouts are reported to BleConnectionMonitor as connection errors.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UartConnection extends BaseBleConnection implements DataChannel {

    private static final String TAG = "eb";

    /**
     * Created without a capacity, so the queue is effectively unbounded and offer returns at once
     * instead of waiting.
     */
    private LinkedBlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<>();
    private static final Long RECEIVE_TIMEOUT_MS = 3000L;
    private static final Long POLL_INTERVAL_MS = 100L;

    public UartConnection(Context c, LockTask lockTask, long connId,
                          GattManager gattService, BaseDevice device, int bleConnectionMode) {
        super(c, lockTask, connId, gattService, device, bleConnectionMode);
    }

    @Override
    public final void handleReceivedData(byte[] data) {
        if (LogUtil.isDebugEnabled()) {
            LogUtil.verbose(TAG, "Receiving GATT data, size: " + data.length);
        }

        try {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.verbose(TAG, "RX: " + ByteUtils.toHex(data));
            }

            receiveQueue.offer(data, RECEIVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (LogUtil.isDebugEnabled()) {
                LogUtil.verbose(TAG, "Finish buffering GATT data: " + receiveQueue.size());
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "Errors when offering data to queue: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public final boolean sendData(byte[] data) {
        if (LogUtil.isDebugEnabled()) {
            LogUtil.verbose(TAG, "Sending data...");
        }

        // Example: 45 bytes go out as chunks of 20, 20 and 5. An empty array skips the loop and
        // returns true without any write. The first failed chunk stops the send, and chunks
        // already written are not undone.
        int dataSize = data.length;
        int index = 0;
        while (dataSize > 0) {
            int chunkSize = 20;
            if (chunkSize > dataSize) {
                chunkSize = dataSize;
            }

            byte[] part = new byte[chunkSize];
            System.arraycopy(data, index, part, 0, chunkSize);

            if (!writeRxCharacteristic(part)) {
                LogUtil.error(TAG, "Failed to writeRXCharacteristic.");
                BleConnectionMonitor.getInstance().onConnectionError();

                return false;
            }

            if (LogUtil.isDebugEnabled()) {
                LogUtil.verbose(TAG, "TX: " + ByteUtils.toHex(part));
            }

            dataSize -= chunkSize;
            index += chunkSize;
        }

        return true;
    }

    @Override
    public final byte[] receiveData(long timeout) {
        // Polls in 100 ms steps until the deadline. Example: a 250 ms timeout allows about three
        // polls. A timeout of 0 or less returns null at once and still counts a connection error.
        long endTime = System.currentTimeMillis() + timeout;
        byte[] data;

        do {

            if (System.currentTimeMillis() >= endTime) {
                break;
            }
            try {
                data = receiveQueue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (data != null) {
                    return data;
                }

                // Leaving state 4 ends the wait early only when nothing is queued, so packets that
                // arrived before a disconnect are still returned.
                if (receiveQueue.size() == 0 && connectionState != 4) {
                    LogUtil.error(TAG, "Connection state changed when receiving data, dataQueue size: "
                            + receiveQueue.size());

                    break;
                }
            } catch (Exception e) {
                LogUtil.error(TAG, "Error when receiving data: " + e.getMessage());
                e.printStackTrace();
            }
        } while (true);

        LogUtil.error(TAG, "Retrieve data timeout.");
        // Every null result, whether from timeout or from a state change, counts as a connection
        // error.
        BleConnectionMonitor.getInstance().onConnectionError();

        return null;
    }

    @Override
    public final void clearReceiveBuffer() {
        if (LogUtil.isDebugEnabled()) {
            LogUtil.info(TAG, "Clear data, currently size: " + receiveQueue.size());
        }

        receiveQueue.clear();
    }

    @Override
    public final int getConnectionState() {
        // Overrides the synchronized base getter with a plain read of the same field.
        return connectionState;
    }
}
