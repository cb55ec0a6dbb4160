/*
 * Runs the opening step of a manual unlock over a DataChannel: runProtocol sends a
 * PublicKeyRequest, waits through receive(10000) for a KeyInfoResponse and, if one arrives, passes
 * it to the subclass's runEccUnlock. Each failure sets a result code (131 send failed, 132 no
 * reply, 133 no context or an exception), calls finishUnlock and returns false; finishUnlock files
 * a BaseErrorResult with ErrorStatReporter.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.util.ByteUtils;

/**
 * Manual unlock task: retrieves the lock's public key, then hands over to the ECC unlock step.
 */
public abstract class ManualAesUnlockTask extends BusyWaitTask implements ManualUnlockable {

	private static final String logTag = "";
	/**
	 * Starts as null, and getLastUnlockTime returns the boxed Long as is, so callers must allow
	 * null.
	 */
	protected Long lastUnlockTime = null;

	/**
	 * Constructor for lock unlocking.
	 * 
	 * @param device
	 */
	public ManualAesUnlockTask(BaseDevice device) {
		super(device);
	}

	/**
	 * Finish the unlocking.
	 */
	public final void finishUnlock(int result, String message) {
		// The task's statusMessage prefixes the detail, and any result other than 0 is filed as 1,
		// so result 1 and result 133 both record 1.
		String text = this.statusMessage + message;
		if(result == 0) {
			sendRecord(0, text);
		}
		else {
			sendRecord(1, text);
		}

		long current = System.currentTimeMillis();
		// LockTask's static fields keep the device name and time of the latest finished attempt,
		// whether it succeeded or failed.
		LockTask.lastResult = device.getName();
		LockTask.lastResultTime = current;
	}

	private void sendRecord(final int result, final String text) { // 0 for Success.
		String sessionId = SessionManager.getInstance().sessionId;
		String model = DeviceConfig.getDeviceModel();
		String version = DeviceConfig.getOsVersion();
		String sdkInfo = Version.getChannel() + "-" + Version.getFullVersion();
		// The cast requires device to be an AbstractLockInfo; any other BaseDevice throws
		// ClassCastException here.
		byte[] broadcastCode = ((AbstractLockInfo)device).getBroadcastCode();
		String deviceToken = SessionManager.getInstance().token;
		BaseErrorResult record = new BaseErrorResult(sessionId, model,
				version, sdkInfo, broadcastCode, device.getIdString(),
				result, text, createdAt);
		ErrorStatReporter.getInstance().addErrorStat(record);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected final boolean runProtocol(Context context, DataChannel dataChannel) {
		try {
			if(context == null) {
				Logger.error(logTag, "No context for unlocking: " + this);
				setResult(133, null, "No context for unlocking");
				finishUnlock(1, "Context is null.");
				return false;
			}

			Thread.sleep(100);

			byte[] data = new PublicKeyRequest().getBody();

			KeyInfoResponse resp = null;

			if(Logger.isLoggable()){
				Logger.info(logTag, "Sending manual AES unlock request for public key: " + this);
			}

			// A failed send leaves resp null, so the single check below returns false.
			if(!dataChannel.sendData(data)) {
				setResult(131, null,
						ErrorMessages.getMessage("UartTaskFailToSendDataForAESPublicKey"));
				Logger.error(logTag, "Failed to send data for AES unlock public key: " + this);
				finishUnlock(1, "Failed to send data: manual AES public key.");
				resp = null;
			} else {
				if(Logger.isLoggable()){
					Logger.info(logTag, "Retrieving manual AES unlock response for public key: " + this);
				}

				resp = new KeyInfoResponse(dataChannel);
				if(!resp.receive(10000)) {
					setResult(132, null,
							ErrorMessages.getMessage("UartTaskFailToGetAESPublicKey"));
					Logger.error(logTag, "Get no response for retrieving public key: " + this);
					finishUnlock(1, "No public key.");
					resp = null;
				} else {
					if(Logger.isLoggable()){
						Logger.verbose(logTag, "Get public key x: " + ByteUtils.toHexString(resp.firstKey));
					}
					if(Logger.isLoggable()){
						Logger.verbose(logTag, "Get public key y: " + ByteUtils.toHexString(resp.secondKey));
					}
					if(Logger.isLoggable()){
						Logger.verbose(logTag, "Get random code: " + ByteUtils.toHexString(resp.nonce));
					}
				}
			}

			// Both failure branches have already set a result and called finishUnlock, so only the
			// return is left.
			if (resp == null) {
				return false;
			}

			return runEccUnlock(context, dataChannel, resp);
		}
		catch (Exception e) {
			// Any exception, including an interrupt during the 100 ms sleep or one thrown by
			// runEccUnlock, lands here and is mapped to result 133.
			Logger.error(logTag, "Error happens when unlocking: " + e.toString() + ", task: " + this);
			e.printStackTrace();

			setResult(133, null, "开锁失败,发生异常:" + e.toString());
			String text = "Exception: " + e.toString();
			finishUnlock(1, text);
			return false;
		}
	}

	protected abstract boolean runEccUnlock(Context context, DataChannel dataChannel,
			KeyInfoResponse response);

	public final Long getLastUnlockTime() {
		return lastUnlockTime;
	}
}
