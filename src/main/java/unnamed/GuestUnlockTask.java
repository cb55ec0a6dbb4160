/*
 * Unlocks a lock with a guest key. In prepare, the key is first checked over HTTP. Then
 * sendUnlockData sends an ECC-encrypted unlock request built from the device's key reply and
 * interprets the two-byte answer. When the server gives no reply, the task can still go on
 * offline; the guestKeyMissing flag connects the two steps so that a later successful unlock is
 * counted in LocalOfflineLockStore. Failures are reported through notifyFailure or setResult. Each
 * path also calls finishUnlock with 0, 1 or 2.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A guest unlock task. For guest keys, the key is verified with the server over HTTP first,
 * then the device is unlocked.
 */
public class GuestUnlockTask extends AesUnlockTask {

	private static final String logTag = "";

	/**
	 * Set in prepare only when the server gave no reply, and read after a successful unlock to
	 * record an offline use.
	 */
	private boolean guestKeyMissing = false;

	public GuestUnlockTask(BaseDevice device){
		super(device);
	}

	@Override
	public final LockTask cloneFor(BaseDevice device) {
		return new GuestUnlockTask(device);
	}

	@Override
	public final boolean prepare(Context context) {
		// Only TimedLockInfo devices carry a guest code; any other device skips verification and
		// is treated as ready.
		if(!(device instanceof TimedLockInfo)) {
			return true;
		}

		if(Logger.isLoggable()){
			Logger.verbose(logTag, "Verify guest ekey for AES unlock: " + this);
		}

        VerifyGuestRequest request = new VerifyGuestRequest(device.getIdString(), ((TimedLockInfo)device).code);

        HttpClient httpClient = new HttpClient(request);
        VerifyGuestResponse response = (VerifyGuestResponse) httpClient.execute();

        // Stores the HTTP call's elapsed time, which getDescription reports after ";GuestTime:".
        startTime = httpClient.elapsedTime;

		boolean failStatus = false;
		
		// With no server reply, the device is marked disabled and the unlock goes on offline
		// unless queuePendingLock returns true. In that case the task fails with code 134 and
		// prepare returns false.
		if (response == null) {
			// No remote response, try an offline unlock.
			guestKeyMissing = true;
			((TimedLockInfo) device).enabled = false;
			Logger.error(logTag, "Get no response for retrieving guest key: " + this);

			LocalOfflineLockStore lockStore = LocalOfflineLockStore.getInstance();
			String deviceId = device.getIdString();
			((TimedLockInfo) device).getBroadcastCode();
			boolean allowLocal = !lockStore.queuePendingLock(deviceId);

			if (!allowLocal) {
                failStatus = true;
				notifyFailure(134,
						null,
						ErrorMessages.getMessage("UartTaskFailToGetGuestKeyNoRsp"));
				finishUnlock(1, "No guest ekey:  manual no response.");
			}
		}
		else if (response.ack == HttpResponseCodes.guestKeyExpired) {
			// The guest key is expired.
			((TimedLockInfo) device).expiredFlag = true;
			Logger.error(logTag, "Guest key is expired: " + this);

			DeviceRegistry registry = DeviceRegistry.getInstance();
			SessionManager.getInstance().refreshLockList();

            failStatus = true;
			notifyFailure(135,
					Integer.valueOf(response.ack),
					ErrorMessages.getMessage("UartTaskFailToGetGuestKeyExpired"));
			finishUnlock(1, "No guest ekey:  manual ekey expired.");
		}
		else if (response.ack != HttpResponseCodes.responseOk) {
			((TimedLockInfo) device).expiredFlag = false;
			((TimedLockInfo) device).enabled = true;

			String msg = "Errors when retrieving guest key: " + response.message;
			Logger.error(logTag, msg + ", " + this);

			if (context != null) {
				msg = String.format(ErrorMessages.getMessage("UartTaskFailToGetGuestKey"), response.message);
				notifyFailure(135, Integer.valueOf(response.ack), msg);
			}
            failStatus = true;
			finishUnlock(1, "No guest ekey: " + msg);
		}

		else {
			// Guest key is valid.
			((TimedLockInfo)device).expiredFlag = false;
			((TimedLockInfo)device).enabled = true;

			// Remove the device from the offline store.
			LocalOfflineLockStore lockStore = LocalOfflineLockStore.getInstance();
			lockStore.removeOfflineLock(device.getIdString());
		}

		// Only the no-reply case with offline unlocking allowed and the valid-key case let the
		// task proceed.
		return !failStatus;
	}

    @Override
    public final String getDescription() {
        if (getStartTime() == null) {
            return "";
        }
        // Joins the default zone's short standard-time name (false means the daylight name is
        // never chosen) with ";GuestTime:" and the stored HTTP time.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + ";GuestTime:" + startTime;
    }

	@Override
	protected final boolean sendUnlockData(Context context, DataChannel dataChannel, KeyInfoResponse response) {
		// The else-if order decides the key when a device matches more than one type:
		// SyncedLockInfo first, then LockInfoWithKey, then TimedLockInfo.
		EccOptionalEncryptedRequest dataGuest = null;
        if (device instanceof SyncedLockInfo) {
            dataGuest = new EccOptionalEncryptedRequest(response.nonce,
                    ((SyncedLockInfo)device).getPublicKey(), response.firstKey, response.secondKey);
        } else if (device instanceof LockInfoWithKey) {
            dataGuest = new EccOptionalEncryptedRequest(response.nonce,
                    ((LockInfoWithKey)device).getKeyBytes(), response.firstKey, response.secondKey);
        } else if (device instanceof TimedLockInfo) {
            dataGuest = new EccOptionalEncryptedRequest(response.nonce,
                    ((TimedLockInfo)device).data2, response.firstKey, response.secondKey);
        }

		if(Logger.isLoggable()){
			Logger.info(logTag, "Sending request for ECC unlocking: " + this);
		}

		byte[] requestData = dataGuest.getBody();

		// A null body stores code 130 and ends the unlock with finishUnlock(1) before anything is
		// sent.
		if(requestData == null){
			setResult(130, null, "Get no ECC request data to send: " + this);
			Logger.error(logTag, "No ECC request data to send.");
			finishUnlock(1, "Failed to send data: Generate ECC data.");
			return false;
		}

		if(!dataChannel.sendData(requestData)){
			setResult(131, null,
					"Failed to send data for ECC unlocking: " + this);
			Logger.error(logTag, "Failed to send data for ECC unlocking.");
			finishUnlock(1, "Failed to send data: ECC unlock.");
			return false;
		}

		if(Logger.isLoggable()){
			Logger.info(logTag, "Retrieving response for ECC unlocking: " + this);
		}

		TwoByteResponse msg = new TwoByteResponse(dataChannel);
		// The lock gets 10000 ms to answer, a shorter wait than the 15 s key exchange.
		if(!msg.receive(10000)){
			Logger.error(logTag, "No response for ECC unlocking:" + this);
			setResult(132, null,
					"No response for ECC unlocking.");
			finishUnlock(1, "Wrong unlock response: no response");
			return false;
		}

		// The first byte is read as a signed status: 0 and -9 both count as unlocked, but only 0
		// makes the second byte the battery value. For example, reply {0, 80} gives battery 80,
		// while {-9, 80} gives null.
		if (msg.firstByte == 0 || msg.firstByte == -9) {
			if(Logger.isLoggable()){
				Logger.info(logTag, "ECC Unlock succeeded! " + this);
			}
			
			if(guestKeyMissing){
				// Unlocked without server verification, record it in the offline store.
				LocalOfflineLockStore store = LocalOfflineLockStore.getInstance();
				store.incrementOfflineCount(device.getIdString(), ((TimedLockInfo)device).code);
			}

			// The same timestamp goes to setUnlockTime and onUnlocked, so both see an identical
			// unlock time.
			Long unlockTime = System.currentTimeMillis();
			((AbstractLockInfo)device).setUnlockTime(unlockTime);
			Integer battery = (msg.firstByte == 0) ? (int)msg.secondByte : null;
			((AbstractLockInfo)device).onUnlocked(context, battery, unlockTime);
			finishUnlock(0, "");
			if(device instanceof TimedLockInfo) {
				TimedLockInfo timed = (TimedLockInfo)device;
				if("1".equals(null)) {
					Logger.info(logTag, "SDK Server doesn't support one-time unlock...");
					return true;
				}
			}
			LockStatusHolder.getInstance().promptUnlock((AbstractLockInfo) device);
		}
		else {
			// Status -10 stores the current time as configuringTime and ends the unlock with
			// finishUnlock(2).
			if (msg.firstByte == -10) {
				Logger.warn(logTag, "The lock is configuring: " + this);
				setResult(msg.firstByte, null, "The lock is configuring.");
				((AbstractLockInfo) device).configuringTime = System.currentTimeMillis();
				finishUnlock(2, "Wrong unlock response: configuring");
			}
			else if (msg.firstByte == -5) {
				Logger.warn(logTag, "Using ineffective ekey to unlock: " + this);
				setResult(msg.firstByte, null,
						ErrorMessages.getMessage("UartTaskFailToUnlockForIneffectiveEkey"));
				((AbstractLockInfo) device).setAbnormal(context, true);
				finishUnlock(1, "Wrong unlock response: ineffective ekey");
			}
			else {
				Logger.error(logTag, "Response error for ECC unlocking: " + msg.firstByte + ", " + this);
				setResult(msg.firstByte, null, "Response error for ECC unlocking: " + msg.firstByte);
				finishUnlock(2, "Wrong unlock response: " + msg.firstByte);
			}

			return false;
		}
		return true;
	}
}
