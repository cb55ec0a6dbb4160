/*
 * Base for unlock tasks that share one opening exchange. runProtocol needs a context; it sends an
 * empty PublicKeyRequest, waits up to 10000 ms for the lock's KeyInfoResponse, and passes it to
 * the subclass's sendUnlockData. Each attempt ends through finishUnlock, which folds the code to 0
 * or 1 and files a stat record with the lock's broadcast code. It also stores the device name and
 * the time as the last result.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.util.ByteUtils;

public abstract class AesUnlockTask extends BaseLockTask implements ManualUnlockable {

    private static final String TAG = "";

    /**
     * Null until assigned; read through getStartTime.
     */
    protected Long startTime = null;

    public AesUnlockTask(BaseDevice d) {
        super(d);
    }

    /**
     * Any non-zero resultCode becomes 1. For example, finishUnlock(2, "configuring") records
     * status 1 with the message statusMessage + ";configuring".
     */
    public final void finishUnlock(int resultCode, String resultMessage) {

        String message = statusMessage + ";" + resultMessage;
        int resultStatus = resultCode;
        if (resultStatus == 0) {
            resultStatus = 0;
        } else {
            resultStatus = 1;
        }

        this.sendRecord(resultStatus, message);

        long now = System.currentTimeMillis();
        // lastResult receives the device name, not a result text; lastResultTime receives the
        // wall-clock milliseconds of this call.
        lastResult = this.device.getName();
        lastResultTime = now;
    }


    // 发送"记录"
    private void sendRecord(int status, String message) {

        String sessionID = SessionManager.getInstance().sessionId;
        String phoneSerial = DeviceConfig.getDeviceModel();
        String phoneOsVersion = DeviceConfig.getOsVersion();
        String appVersion = Version.getChannel() + "-" + Version.getFullVersion();
        // Casts the device to LockBase, so the device must be a LockBase or a ClassCastException
        // is thrown here.
        byte[] broadcastId = ((LockBase) this.device).getBroadcastCode();
        String isType00000001 = SessionManager.getInstance().typeFlag;
        String lockMacAddr = this.device.getIdString();
        BaseErrorResult pst = new BaseErrorResult(sessionID, phoneSerial, phoneOsVersion, appVersion, broadcastId, lockMacAddr, status, message, createdAt);

        ErrorStatReporter.getInstance().addErrorStat(pst);
    }

    /**
     * 处理实用协议
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    protected final boolean runProtocol(Context context, DataChannel adapter) {

        // Everything, including sendUnlockData, runs inside the try, so any exception ends as code
        // 133.
        try {

            // A null context fails at once with code 133, before anything is sent.
            if (context == null) {
                Logger.error(TAG, "No context for unlocking: " + this);
                String resultMessage = "No context for unlocking";
                this.setResult(133, null, resultMessage);
                this.finishUnlock(1, "Context is null.");

                return false;
            }

            // 200 ms pause before the first send; an interrupt lands in the catch block.
            Thread.sleep(200);
            PublicKeyRequest keyReq = new PublicKeyRequest();
            byte[] sendData = keyReq.getBody();

            if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Sending AES unlock request for public key: " + this);
            }
            boolean sendStatus = adapter.sendData(sendData);
            KeyInfoResponse keyInfoRsp = null;


            // A send failure sets 131 and leaves keyInfoRsp null, which ends the attempt with
            // false.
            if (!sendStatus) {

                String resultMessgae = ErrorMessages.getMessage("UartTaskFailToSendDataForAESPublicKey");
                this.setResult(131, null, resultMessgae);
                Logger.error(TAG, "Failed to send data for AES unlock public key: " + this);
                this.finishUnlock(1, "Failed to send data: AES public key.");
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "Retrieving AES unlock response for public key: " + this);
                }
                keyInfoRsp = new KeyInfoResponse(adapter);

                // Waits up to 10000 ms; on timeout code 132 is set and the attempt ends.
                boolean ret = keyInfoRsp.receive(10000);

                if (!ret) {

                    String resultMessage = ErrorMessages.getMessage("UartTaskFailToGetAESPublicKey");
                    this.setResult(132, null, resultMessage);

                    Logger.error(TAG, "Get no response for retrieving public key: " + this);
                    this.finishUnlock(1, "No public key.");
                    keyInfoRsp = null;
                } else {
                    if (Logger.isDebugEnabled()) {
                        Logger.debug(TAG, "Get public key x: " + ByteUtils.toHex(keyInfoRsp.firstKey));
                    }
                    if (Logger.isDebugEnabled()) {
                        Logger.debug(TAG, "Get public key y: " + ByteUtils.toHex(keyInfoRsp.secondKey));
                    }
                    if (Logger.isDebugEnabled()) {
                        Logger.debug(TAG, "Get random code: " + ByteUtils.toHex(keyInfoRsp.nonce));
                    }
                }
            }


            // Only a response received in time reaches sendUnlockData; each failure above has
            // already set its result and filed its record.
            if (keyInfoRsp == null) {
                return false;
            }
            return sendUnlockData(context, adapter, keyInfoRsp);
        } catch (Exception e) {
            // The result message embeds the exception's toString, and the same text goes to
            // finishUnlock.
            Logger.error(TAG, "Error happens when unlocking: " + e.toString() + ", task: " + this);
            e.printStackTrace();


            String resultMessage = "开锁失败,发生异常:" + e.toString();
            setResult(133, null, resultMessage);

            this.finishUnlock(1, "Exception: " + e.toString());

            return false;
        }
    }

    /**
     * Receives a KeyInfoResponse that arrived in time; its return value becomes runProtocol's
     * result.
     */
    protected abstract boolean sendUnlockData(Context context, DataChannel adapter, KeyInfoResponse keyInfoRsp);

    public final Long getStartTime() {
        return startTime;
    }
}
