/*
 * Unlocks a lock through the AES exchange; for TimedLockInfo guest keys it first checks the key
 * with a server. prepare sends a VerifyGuestRequest. If the server gives no answer, the key's
 * start, its expiry and an offline queue decide whether an offline unlock may go on, and
 * noResponse records that case. runEccUnlock picks the key bytes by device type, sends the unlock
 * message and waits up to 10000 ms for a StatusResponse. On success it records the unlock time,
 * counts an offline unlock when noResponse is set, and prompts the unlock.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;

import java.util.Locale;
import java.util.TimeZone;

public class GuestKeyTask extends ManualAesUnlockTask {

    private static final String TAG = "";

    /**
     * Set by prepare when the server gave no answer, and read after a successful unlock to count
     * an offline use. A clone starts with false again.
     */
    private boolean noResponse = false;

    public GuestKeyTask(BaseDevice d) {
        super(d);
    }

    @Override
    public final LockTask cloneFor(BaseDevice d) {
        return new GuestKeyTask(d);
    }

    // @校验>请求服务器.授权数据
    @Override
    public final boolean prepare(Context context) {

        // 只有临时钥匙需要向服务器校验
        if (!(device instanceof TimedLockInfo)) {
            // Devices that are not TimedLockInfo skip the server check and always pass prepare.
            return true;
        }

        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "Verify guest ekey, " + this);
        }
        TimedLockInfo li = (TimedLockInfo) device;

        VerifyGuestRequest lockReq = new VerifyGuestRequest(device.getIdString(), ((TimedLockInfo) device).code);
        HttpClient client = new HttpClient(lockReq);
        // A null response counts as no server answer. lastUnlockTime is set from the client's
        // elapsedTime either way, and getDescription shows it.
        VerifyGuestResponse lockRsp = (VerifyGuestResponse) client.execute();
        lastUnlockTime = client.elapsedTime;

        boolean success = true;
        // With no answer the key is disabled and noResponse is set. Offline use then goes on only
        // when the key has started, has not expired, and queuePendingLock returns false; e.g. a
        // started, unexpired key whose queuePendingLock returns true fails with 134.
        if (lockRsp == null) {

            noResponse = true;
            li.enabled = false;

            Logger.error(TAG, "No Guest ekey response, " + this);
            // Both the not-started and the expired case use code 136, with different messages.
            if (!li.isStarted()) {
                String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGetGuestKeyNotEffective");
                notifyFailure(
                        136,
                        null,
                        resultMessgae
                );
                this.finishUnlock(1, "No guest ekey:  manual no response.");
                success = false;
            } else if (li.isExpired()) {
                String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGetGuestKeyExpired");
                notifyFailure(
                        136,
                        null,
                        resultMessgae
                );
                this.finishUnlock(1, "No guest ekey:  manual no response.");
                success = false;
            } else {
                LocalOfflineLockStore store = LocalOfflineLockStore.getInstance();
                String lockId = device.getIdString();
                li.getBroadcastCode();
                boolean pending = store.queuePendingLock(lockId);
                if (!pending) {
                    success = true;
                } else {
                    String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGetGuestKeyNoRsp");
                    notifyFailure(
                            134,
                            null,
                            resultMessgae
                    );
                    this.finishUnlock(1, "No guest ekey:  manual no response.");
                    success = false;
                }
            }
        } else if (lockRsp.ack == HttpResponseCodes.guestKeyExpired) {
            // An expired answer sets expiredFlag and asks the session to refresh its lock list,
            // then fails with 135 and the ack as payload.
            li.expiredFlag = true;
            Logger.error(TAG, "Guest key is expired, " + this);

            DeviceRegistry.getInstance();
            SessionManager.getInstance().refreshLockList();

            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGetGuestKeyExpired");
            notifyFailure(135, lockRsp.ack, resultMessgae);
            this.finishUnlock(1, "No guest ekey:  manual ekey expired.");
            success = false;
        } else {
            // Any other answer clears expiredFlag and re-enables the key before the ack is
            // checked, so a non-OK ack still leaves enabled true.
            li.expiredFlag = false;
            li.enabled = true;
            if (lockRsp.ack != HttpResponseCodes.responseOk) {
                String resultMessgae = "Errors when retrieving guest key: " + lockRsp.message;
                Logger.error(TAG, resultMessgae + ", " + this);
                // With a null context no failure is notified, but finishUnlock still records the
                // failure and prepare returns false.
                if (context != null) {
                    resultMessgae = String.format(
                            ErrorMessages.getMessage("UartTaskFailToGetGuestKey"), lockRsp.message
                    );
                    notifyFailure(135, lockRsp.ack, resultMessgae);
                }
                this.finishUnlock(1, "No guest ekey: " + resultMessgae);
                success = false;
            } else {
                // An OK answer removes any offline record for this lock.
                LocalOfflineLockStore.getInstance().removeOfflineLock(device.getIdString());
                success = true;
            }
        }

        return success;
    }

    @Override
    public final String getDescription() {
        // Returns "" until a time has been stored. Otherwise it gives the default zone's short
        // standard-time name, then ";GuestTime:" and the value, e.g. "<zone>;GuestTime:350" for
        // 350.
        return lastUnlockTime == null ? "" :
                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + ";" + "GuestTime:" + lastUnlockTime;
    }

    // 密钥>直连.Protocol
    @Override
    protected final boolean runEccUnlock(Context context, DataChannel adaptor, KeyInfoResponse rsp) {

        AesCodeWithTailMessage msg = null;
        // Checked in this order, so a device that matches several types uses the first key source;
        // TimedLockInfo supplies its data2 bytes. Any other type leaves msg null.
        if (device instanceof SyncedLockInfo) {
            msg = new AesCodeWithTailMessage(
                    rsp.nonce,
                    ((SyncedLockInfo) device).getPublicKey(),
                    null
            );
        } else if (device instanceof LockInfoWithKey) {
            msg = new AesCodeWithTailMessage(
                    rsp.nonce,
                    ((LockInfoWithKey) device).getKeyBytes(),
                    null
            );
        } else if (device instanceof TimedLockInfo) {
            msg = new AesCodeWithTailMessage(
                    rsp.nonce,
                    ((TimedLockInfo) device).data2,
                    null
            );
        }

        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "Sending unlock request, " + this);
        }

        byte[] StatusSendData = msg.getBody();
        // A null body gives code 130 and returns false without sending.
        if (StatusSendData == null) {

            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGenDataForAESUnlock");
            setResult(130, null, resultMessgae);

            Logger.error(TAG, "No unlock data to send, " + this);
            this.finishUnlock(1, "Failed to send data:  manual Generate AES data.");
            return false;
        }

        boolean ret = adaptor.sendData(StatusSendData);
        if (!ret) {

            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToSendDataForAESUnlock");
            setResult(131, null, resultMessgae);

            Logger.error(TAG, "Failed to send unlock data, " + this);
            this.finishUnlock(1, "Failed to send data:  manual AES unlock.");
            return false;
        }

        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "Retrieving unlock response, " + this);
        }

        StatusResponse unlockResponse = new StatusResponse(adaptor);
        // Waits up to 10000 ms for the lock's unlock status.
        ret = unlockResponse.receive(10000);

        if (!ret) {

            Logger.error(TAG, "No unlock response, " + this);
            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToGetUnlockRsp");
            setResult(132, null, resultMessgae);

            this.finishUnlock(1, "Wrong unlock response:  manual no response");
            return false;
        } else if (unlockResponse.status == 0 || unlockResponse.status == -9) {
            // Both 0 and -9 are handled as a successful unlock.
            if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Unlock succeeded, " + this);
            }
            // 服务器之前无响应时, 记录一次离线开锁
            if (noResponse) {
                // noResponse is set only on prepare's TimedLockInfo path, so the cast matches the
                // device here.
                LocalOfflineLockStore.getInstance().incrementOfflineCount(device.getIdString(), ((TimedLockInfo) device).code);
            }

            // The same timestamp goes to setUnlockTime and onUnlocked, so both record one moment.
            long unlockTime = System.currentTimeMillis();
            ((AbstractLockInfo) device).setUnlockTime(Long.valueOf(unlockTime));
            ((AbstractLockInfo) device).onUnlocked(context, unlockResponse.getValueOrNull(), unlockTime);
            this.finishUnlock(0, "");

            if (device instanceof TimedLockInfo && "1".equals(null)) {
                Logger.info(TAG, "SDK Server doesn't support one-time unlock...");
            } else {
                LockStatusHolder.getInstance().promptUnlock((AbstractLockInfo) device);
            }

            return true;
        } else if (unlockResponse.status == -10) {

            // Status -10 stores the time in configuringTime and finishes with 2, which
            // finishUnlock records as 1.
            Logger.warn(TAG, "The device is configuring, " + this);
            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToUnlockWhenConfiguring");
            setResult(unlockResponse.status, null, resultMessgae);

            ((AbstractLockInfo) device).configuringTime = System.currentTimeMillis();

            this.finishUnlock(2, "Wrong unlock response:  configuring");
        } else if (unlockResponse.status == -5) {

            Logger.warn(TAG, "Ineffective ekey, " + this);
            String resultMessgae = ErrorMessages.getMessage("UartTaskFailToUnlockForIneffectiveEkey");
            setResult(
                    unlockResponse.status,
                    null,
                    resultMessgae
            );


            // Status -5 marks the device abnormal, and finishUnlock records 1.
            LockStatusHolder.getInstance().isValid("Abnormal found when unlocking...");
            ((AbstractLockInfo) device).setAbnormal(context, true);

            this.finishUnlock(1, "Wrong unlock response:  manual ineffective ekey");
        } else {

            // Any other status is written in decimal in the message and used as the result code,
            // finishing with 2.
            Logger.error(TAG, "Response error: " + unlockResponse.status + ", " + this);
            String resultMessgae = String.format(ErrorMessages.getMessage("UartTaskFailToUnlock"), unlockResponse.status);
            setResult(unlockResponse.status, null, resultMessgae);
            this.finishUnlock(2, "Wrong unlock response: " + unlockResponse.status);
        }

        // Every failed status that did get a response returns false here.
        return false;
    }
}
