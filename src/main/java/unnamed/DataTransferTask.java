/*
 * Sends a caller's payload to a lock through the AES unlock exchange and reads the data it
 * returns. prepare accepts only SyncedLockInfo or LockInfoWithKey devices. runEccUnlock builds the
 * message from the lock's nonce, that device's key and the payload, sends it, and waits up to
 * 65000 ms for a DataResponse. The response status is then mapped to a task result and a
 * finishUnlock call.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.util.ByteUtils;

public class DataTransferTask extends ManualAesUnlockTask {

    private static final String TAG = "";

    /**
     * Passed unchanged into each message, and to the clone by cloneFor.
     */
    private byte[] payload;

    public DataTransferTask(BaseDevice d, byte[] payload) {
        super(d);

        this.payload = payload;
    }

    @Override
    public final LockTask cloneFor(BaseDevice d) {
        return new DataTransferTask(d, payload);
    }

    @Override
    public final boolean prepare(Context context) {

        // Any other device type, TimedLockInfo included, makes prepare return false; runEccUnlock
        // builds messages only for these two types.
        if (device instanceof SyncedLockInfo)
            return true;

        if (device instanceof LockInfoWithKey)
            return true;

        return false;
    }


    @Override
    protected final boolean runEccUnlock(Context context, DataChannel adaptor, KeyInfoResponse rsp) {
        AesCodeTailMessage msg = null;
        // SyncedLockInfo is tested first, so a device that is both types uses its public key, not
        // its key bytes. For any other type msg stays null, so this relies on prepare having
        // rejected it.
        if (device instanceof SyncedLockInfo) {
            msg = new AesCodeTailMessage(
                    rsp.nonce,
                    ((SyncedLockInfo) device).getPublicKey(),
                    this.payload
            );

        } else if (device instanceof LockInfoWithKey) {
            msg = new AesCodeTailMessage(
                    rsp.nonce,
                    ((LockInfoWithKey) device).getKeyBytes(),
                    this.payload
            );
        }

        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "Sending data transfer request, " + this);
        }

        byte[] StatusSendData = msg.getBody();
        // A null body gives code 130 and returns false without sending anything.
        if (StatusSendData == null) {

            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGenDataForDataTransfer");
            this.setResult(130, null, resultMessgae);

            Logger.error(TAG, "No transfer data to send, " + this);
            this.finishUnlock(1, "Failed to send data:  Generate data.");
            return false;
        }

        boolean ret = adaptor.sendData(StatusSendData);
        if (!ret) {

            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToSendDataForDataTransfer");
            this.setResult(131, null, resultMessgae);

            Logger.error(TAG, "Failed to send transfer data, " + this);
            this.finishUnlock(1, "Failed to send data:  transfer data.");
            return false;
        }

        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "Retrieving data transfer response, " + this);
        }

        DataResponse dataResponse = new DataResponse(adaptor);
        // Waits up to 65000 ms for the data reply.
        ret = dataResponse.receive(65000);

        if (!ret) {

            Logger.error(TAG, "No data transfer response, " + this);
            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGetDataTransferRsp");
            this.setResult(132, null, resultMessgae);

            this.finishUnlock(1, "Wrong unlock response:  manual no response");
            return false;
        } else if (dataResponse.status == 0) {
            if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Transfer data succeeded, " + this);
            }

            // Status 0 is the only success: code 128 with body2 as payload, and the device's
            // unlock time set to now.
            this.setResult(128, dataResponse.body2, "SUCCESS");

            long now = System.currentTimeMillis();
            ((AbstractLockInfo) device).setUnlockTime(Long.valueOf(now));

            this.finishUnlock(0, "");

            return true;
        } else if (dataResponse.status == -10) {

            // Status -10 stores the time in configuringTime and finishes with 2, which
            // finishUnlock records as 1.
            Logger.warn(TAG, "The device is configuring, " + this);
            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToTransferDataWhenConfiguring");
            this.setResult(dataResponse.status, null, resultMessgae);

            ((AbstractLockInfo) device).configuringTime = System.currentTimeMillis();

            this.finishUnlock(2, "Wrong unlock response:  configuring");
        } else if (dataResponse.status == -5) {

            // Status -5 marks the device abnormal through setAbnormal with the context; the raw
            // status is used as the result code.
            Logger.warn(TAG, "Ineffective ekey, " + this);
            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToTransferDataForIneffectiveEkey");
            this.setResult(
                    dataResponse.status,
                    null,
                    resultMessgae
            );

            LockStatusHolder.getInstance().isValid("Abnormal found when transferring data...");
            ((AbstractLockInfo) device).setAbnormal(context, true);

            this.finishUnlock(1, "Wrong unlock response:  manual ineffective ekey");
        } else {

            // Any other status is written in hex, followed by a dash and body2 in hex, and is used
            // as the result code together with body2.
            Logger.error(TAG, "Response error: " + ByteUtils.byteToHex(dataResponse.status) + ", " + this);
            String resultMessgae = String.format(
                    ErrorMessages.getMessage("UartTaskFailToTransferData"), ByteUtils.byteToHex(dataResponse.status) + "-" + ByteUtils.toHexString(dataResponse.body2)
            );
            this.setResult(dataResponse.status, dataResponse.body2, resultMessgae);
            this.finishUnlock(2, "Wrong unlock response: " + ByteUtils.byteToHex(dataResponse.status));
        }

        // Every response other than status 0 ends here with false.
        return false;
    }

    @Override
    public final String getDescription() {
        return "";
    }
}
