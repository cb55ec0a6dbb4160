/*
 * Verifies a guest ekey with the server, then performs the unlock exchange with the lock. prepare
 * makes a blocking verify call, keeps its elapsed time in lastUnlockTime and decides whether the
 * unlock may proceed. runEccUnlock sends a RandomCodePacket built from the lock's nonce and a
 * device key and waits for a ResponsePacket10 reply. The noResponse flag written by prepare is
 * read by runEccUnlock to count an unlock done without server confirmation, so both must run on
 * one instance in that order. Failures report a numeric code and message and call finishUnlock
 * before returning false.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Unlock the lock with guest ekey. First verify the ekey with remote server synchronously.
 */
public class GuestEkeyUnlockV2 extends ManualAesUnlockTask {

    private static final String TAG = "ff";
    /**
     * True only after prepare got no server response and chose the offline path. A later
     * successful unlock then increments the offline count for this device and code.
     */
    private boolean noResponse = false;

    public GuestEkeyUnlockV2(BaseDevice device) {
        super(device);
    }

    /**
     * The copy starts with noResponse false, so its own prepare decides the offline state.
     */
    @Override
    public final LockTask cloneFor(BaseDevice newOne) {
        LockTask task = new GuestEkeyUnlockV2(newOne);
        return task;
    }

    /**
     * Non-timed devices return true without any server call. For timed locks the verify result
     * chooses the path: null checks the lock's own start and expiry, the expired ack marks the key
     * expired and fails, a non-OK ack fails with the server message, and OK clears the device's
     * offline entry.
     */
    @Override
    public final boolean prepare(Context context) {
        if (!(device instanceof TimedLockInfo))
            return true;

        if (Logger.isEnabled())
            Logger.verbose(TAG, "Verify guest ekey, " + this);
        
        TimedLockInfo lock = (TimedLockInfo)device;
        
        VerifyGuestRequest request = new VerifyGuestRequest(device.getIdString(), lock.code);        
        HttpClient httpClient = new HttpClient(request);
        VerifyGuestResponse response = (VerifyGuestResponse) httpClient.execute();
        // The HTTP elapsed time is kept here for getDescription.
        lastUnlockTime = httpClient.elapsedTime;
        
        boolean success = true;        
        // Without a server answer the key is disabled and the lock's local window decides. Not
        // started or already expired gives code 136; otherwise the device id is queued as a
        // pending offline lock.
        if (response == null) {
            noResponse = true;
            lock.enabled = false;
            Logger.error(TAG, "No Guest ekey response, " + this);
            if (!lock.isStarted()) {
                this.notifyFailure(136, null, ErrorMessages.getMessage("UartTaskFailToGetGuestKeyNotEffective"));
                finishUnlock(1, "No guest ekey:  manual no response.");
                success = false;
            } else if (lock.isExpired()) {
                this.notifyFailure(136, null, ErrorMessages.getMessage("UartTaskFailToGetGuestKeyExpired"));
                finishUnlock(1, "No guest ekey:  manual no response.");
                success = false;
            } else {
                // Lock offline
                LocalOfflineLockStore offlineStore =  LocalOfflineLockStore.getInstance();
                String deviceId = lock.getIdString();
                lock.getBroadcastCode();
                // When queuePendingLock returns false the task continues with success true; when
                // it returns true the task fails with code 134.
                boolean noQueue = !offlineStore.queuePendingLock(deviceId);
                if (noQueue) {
                    success = true;
                } else {
                    this.notifyFailure(134, null, ErrorMessages.getMessage("UartTaskFailToGetGuestKeyNoRsp"));
                    finishUnlock(1, "No guest ekey:  manual no response.");
                    success = false;
                }
            }
        } else if (response.ack == HttpResponseCodes.guestKeyExpired) {
            // The expired flag is stored before the session lock list is refreshed. Failure 135
            // passes the server ack along.
            lock.expiredFlag = true;
            Logger.error(TAG, "Guest key is expired, " + this);
            
            DeviceRegistry.getInstance();
            SessionManager.getInstance().refreshLockList();
            
            this.notifyFailure(135, response.ack, ErrorMessages.getMessage("UartTaskFailToGetGuestKeyExpired"));
            finishUnlock(1, "No guest ekey:  manual ekey expired.");
            success = false;            
        } else {
            // Any ack other than the expired one resets both flags, including the error acks
            // handled just below.
            lock.expiredFlag = false;
            lock.enabled = true;
            if (response.ack != HttpResponseCodes.responseOk) {
                String resultMsg = "Errors when retrieving guest key: " + response.message;
                Logger.error(TAG, resultMsg + ", " + this);
                // With a null context nobody is notified, and finishUnlock gets the unlocalized
                // message.
                if (context != null) {
                    resultMsg = String.format(ErrorMessages.getMessage("UartTaskFailToGetGuestKey"), response.message);
                    this.notifyFailure(135, response.ack, resultMsg);
                }
                finishUnlock(1, "No guest ekey: " + resultMsg);
                success = false;
            } else {
                LocalOfflineLockStore offlineStore =  LocalOfflineLockStore.getInstance();
                offlineStore.removeOfflineLock(lock.getIdString());
                success = true;
            }
        }
        
        return success;
    }

    /**
     * Sends the code packet, reads the status reply and records the result. Returns true only for
     * status 0 or (byte)0xF7. Result codes are 130 when no body is built, 131 when sending fails,
     * 132 when no reply arrives, or the reply status itself.
     */
    @Override
    protected final boolean runEccUnlock(Context context, DataChannel dataChannel, KeyInfoResponse keyinfo) {        
        RandomCodePacket codePacket = null;
        // The key source follows type order: SyncedLockInfo's public key first, then
        // LockInfoWithKey's key bytes, then TimedLockInfo's data2. Each is combined with keyinfo's
        // nonce.
        if (device instanceof SyncedLockInfo) {
            byte[] nonce = keyinfo.nonce;
            byte[] enappKey = ((SyncedLockInfo)device).getPublicKey();
            codePacket = new RandomCodePacket(nonce, enappKey);            
        } else if (device instanceof LockInfoWithKey) {
            byte[] nonce = keyinfo.nonce;
            byte[] enappKey = ((LockInfoWithKey) device).getKeyBytes();
            codePacket = new RandomCodePacket(nonce, enappKey);
        } else if (device instanceof TimedLockInfo) {
            byte[] nonce = keyinfo.nonce;
            byte[] enappKey = ((TimedLockInfo) device).data2;;
            codePacket = new RandomCodePacket(nonce, enappKey);
        }
        
        if (Logger.isEnabled())
            Logger.info(TAG, "Sending unlock request, " + this);
        
        // A null body stops the task before sending, with code 130.
        byte[] msg = codePacket.getBody();
        if (msg == null) {
            this.setResult(130, null, ErrorMessages.getMessage("UartTaskFailToGenDataForAESUnlock"));
            Logger.error(TAG, "No unlock data to send, " + this);
            finishUnlock(1, "Failed to send data:  manual Generate AES data.");
            return false;
        }
        
        boolean transmission = dataChannel.sendData(msg);
        if (!transmission) {
            this.setResult(131, null, ErrorMessages.getMessage("UartTaskFailToSendDataForAESUnlock"));
            Logger.error(TAG, "Failed to send unlock data, " + this);
            finishUnlock(1, "Failed to send data:  manual AES unlock.");
            return false;
        }
        
        if (Logger.isEnabled())
            Logger.info(TAG, "Retrieving unlock response, " + this);
        
        ResponsePacket10 response = new ResponsePacket10(dataChannel);
        // The reply is awaited for at most 10000 ms.
        boolean received = response.receive(10000L);
        
        if (!received) {
            Logger.error(TAG, "No unlock response, " + this);
            this.setResult(132, null, ErrorMessages.getMessage("UartTaskFailToGetUnlockRsp"));
            finishUnlock(1, "Wrong unlock response:  manual no response");
            return false;
        }
        
        // 0 and (byte)0xF7, which is -9 as a signed byte, are success. Every other status ends the
        // method with false.
        if (response.status != 0 && response.status != (byte)0xF7)
        {
            // -10 records configuringTime and finishes with 2. -5 finishes with 1. Any other
            // value, for example -3, is formatted into the generic unlock message and finishes
            // with 2.
            if (response.status == -10) {
                Logger.warn(TAG, "The device is configuring, " + this);
                String resultMsg = ErrorMessages.getMessage("UartTaskFailToUnlockWhenConfiguring");
                this.setResult(response.status, null, resultMsg);
                ((AbstractLockInfo)device).configuringTime = System.currentTimeMillis();
                finishUnlock(2, "Wrong unlock response:  configuring");
             } else if (response.status == -5) {
                Logger.warn(TAG, "Ineffective ekey, " + this);
                String resultMsg = ErrorMessages.getMessage("UartTaskFailToUnlockForIneffectiveEkey");
                this.setResult(response.status, null, resultMsg);
                // On -5 the status holder is told of the abnormal unlock before the wrong code is
                // saved on the device.
                LockStatusHolder.getInstance().isValid("Abnormal found when unlocking...");
                ((AbstractLockInfo)device).saveWrongCode(context, true);
                finishUnlock(1, "Wrong unlock response:  manual ineffective ekey");
            } else {
                Logger.error(TAG, "Response error: " + response.status + ", " + this);
                String resultMsg = String.format(ErrorMessages.getMessage("UartTaskFailToUnlock"), response.status);
                this.setResult(response.status, null, resultMsg);          
                finishUnlock(2, "Wrong unlock response: " + response.status);
            }
            return false;
        }

        if (Logger.isEnabled()) {
            Logger.info(TAG, "Unlock succeeded, " + this);
        }
        
        // The offline count grows only for unlocks that prepare allowed without a server answer.
        if (noResponse) {
            LocalOfflineLockStore offlineStore =  LocalOfflineLockStore.getInstance();
            offlineStore.incrementOfflineCount(device.getIdString(), ((TimedLockInfo)device).code);
        }

        long thisTimestamp = System.currentTimeMillis();
        ((AbstractLockInfo)device).setLastReceivedTime(thisTimestamp);
        // By this point the status is already 0 or (byte)0xF7, so battery is always set. subStatus
        // is masked to 0..255, so a byte of -56 is stored as 200. The same timestamp goes to both
        // device records.
        Integer battery = null;
        if (response.status == 0 || response.status == (byte)0xF7)
            battery = Integer.valueOf(response.subStatus & 0xFF);
        ((AbstractLockInfo)device).storeRssi(context, battery, thisTimestamp);
        
        finishUnlock(0, "");
        
        if (device instanceof TimedLockInfo) {
            TimedLockInfo tli = (TimedLockInfo)device;
            if ("1".equals(null)) {                
                Logger.info(TAG, "SDK Server doesn't support one-time unlock...");
                return true;
            }
        } 
        LockStatusHolder.getInstance().promptUnlock((AbstractLockInfo)device);
        
        return true;
    }

	/**
	 * Returns an empty string while getLastUnlockTime() is null. Otherwise it returns the default
	 * zone's short standard-time name, then ";GuestTime:" and lastUnlockTime.
	 */
	@Override
	public final String getDescription() {
		if (getLastUnlockTime() == null)
			return "";
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + ";GuestTime:" + lastUnlockTime;
	}
}
