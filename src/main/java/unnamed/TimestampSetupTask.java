/*
 * Lock task that sends a timestamp to a lock through a request-reply exchange on a DataChannel.
 * runProtocol fetches key info to get the lock's nonce, then combines the nonce, the owner public
 * key of a SyncedLockInfo and the stored timestamp in a TimedEncryptedFrame. It sends the frame
 * and reads a ByteStatusMessage. setResult keeps the outcome, with 128 on success, and sendResult
 * logs it to ErrorStatReporter in every branch except a missing owner key.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

public class TimestampSetupTask extends BusyWaitTask {
    private static final String TAG = "";
    /**
     * The timestamp is placed as-is in the frame and copied by cloneFor.
     */
    private long timestamp;

    public TimestampSetupTask(BaseDevice device, long timestamp) {
        super(device);
        this.timestamp = timestamp;
    }

    @Override
    public final boolean prepare(Context context)
    {
        return true;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    protected final boolean runProtocol(Context context, DataChannel channel)
    {
        try {
            Thread.sleep(100);

            PublicKeyRequest keyRequest = new PublicKeyRequest();
            channel.sendData(keyRequest.getBody());
            // The key reply is read from the channel the request has just gone out on.
            KeyInfoResponse infoResponse = new KeyInfoResponse(channel);
            byte[] publicKey = null;
            if(!infoResponse.receive(15000L)) {
                Logger.info(TAG, "Get no response for retrieving public key for reset.");
                setResult(132, null, "Get no response for retrieving public key for reset.");
                sendResult(1, "Failed to send data: public key for activation.");
                // Nulling the response routes the no-reply case to the return false below, once
                // both the result and the statistic have been recorded.
                infoResponse =null;
            } else {
                // The key halves are only logged; the nonce alone feeds the frame.
                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "Get public key x: " + ByteUtils.toHexString(infoResponse.firstKey));
                }
                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "Get public key y: " + ByteUtils.toHexString(infoResponse.secondKey));
                }
                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "Get random code: " + ByteUtils.toHexString(infoResponse.nonce));
                }

            }
            if(infoResponse == null) {
                return false;
            }

            // Only a synced lock carries the owner key used to build the request.
            if(device instanceof SyncedLockInfo) {
                publicKey = ((SyncedLockInfo) device).getPublicKey();
            }
            // Without an owner key the task stops with code 133 and, unlike the other failures,
            // sends no statistic.
            if(publicKey == null) {
                setResult(133, null, "Get no owner key to setup timestamp.");
                Logger.error(TAG, "Cannot find owner key.");
                return false;
            }

            TimedEncryptedFrame timedEncryptedFrame = new TimedEncryptedFrame(infoResponse.nonce,
                    publicKey, timestamp);
            // The frame needs this session's nonce, so it is built only after the key reply. A
            // null body ends the task with code 133 before anything more is sent.
            byte[] encrypted = timedEncryptedFrame.getBody();
            if (encrypted != null) {
                channel.sendData(encrypted);
            } else {
                setResult(133, null, "Get no request data to send.");
                Logger.error(TAG, "No data to send.");
                sendResult(1, "Failed to send data to reset.");
                return false;
            }

            // The lock answers with a single status value, and only 0 counts as accepted.
            ByteStatusMessage response = new ByteStatusMessage(channel);
            if(!response.receive(15000L)) {
                setResult(132, null, "Get no response for timestamp setup.");
                Logger.error(TAG, "Get no response for timestamp setup.");
                sendResult(1, "Wrong reset response: manual no response");
                return false;
            }

            if(response.status != 0x00) {
                Logger.error(TAG, "Response error for timestamp setup: " + (int) response.status +", "+ this);
                // The lock's nonzero status is stored as the result code itself.
                setResult(response.status, null, "Response error for timestamp setup: " + (int) response.status);
                sendResult(1, "Wrong timestamp setup response: " + (int) response.status);
                return false;
            }

            Logger.info(TAG, "Reset succeeded!");
            // Success stores code 128 and keeps the response object as the result.
            setResult(128, response, "SUCCESS");
            sendResult(0, "");
            return true;

        } catch (Exception e) {
            // Any exception, an interrupted sleep included, ends the task as code 133 with the
            // exception text in both the result and the statistic.
            Logger.error(TAG, "Error when running timestamp setup task:" + e.toString());
            e.printStackTrace();
            setResult(133, null, "设置时间失败,发生异常:" + e.toString());
            sendResult(1, "Exception: " + e.toString());
            return false;
        }
    }

    /*
     * Records the outcome of the task as an error statistic.
     */
    private void sendResult(int failureReason, String message) {
        // desc is statusMessage followed by the given text. failureReason 0 reports code 0, and
        // any other value reports code 1.
        String desc = statusMessage + message;
        int code = failureReason == 0 ? 0 : 1;
        String userAccount = SessionManager.getSession().userId;
        String deviceModel = DeviceConfig.getDeviceModel();
        String systemVersion = DeviceConfig.getOsVersion();
        String sdkVersion = Version.getChannel() + "-" + Version.getFullVersion();
        byte[] broadcastCode = ((LockBase)device).getBroadcastCode();
        String lockId = SessionManager.getSession().token;
        String deviceName = device.getIdString();
        // The statistic ties the outcome to the session user, the phone model and OS, the SDK
        // channel and version, the lock's broadcast code and id string, and createdAt.
        BaseErrorResult result = new BaseErrorResult(userAccount,
                deviceModel, systemVersion, sdkVersion, broadcastCode, deviceName,
                code, desc, createdAt);
        ErrorStatReporter.getInstance().addErrorStat(result);
    }
    @Override
    public final String getDescription() {
        return "";
    }

    @Override
    public final LockTask cloneFor(BaseDevice device) {
        // The clone reuses the same timestamp value; it is not taken again for the new device.
        return new TimestampSetupTask(device, timestamp);
    }
}
