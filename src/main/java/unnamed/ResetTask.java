package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

public class ResetTask extends BusyWaitTask {

	private static final String logTag = "";

	public ResetTask(BaseDevice device) {
		super(device);
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	protected final boolean runProtocol(Context context, DataChannel dataChannel) {
		try {
			// A thread interrupt during this pause throws, and the catch block below turns it into
			// a failed task with code 133.
			Thread.sleep(100);

			PublicKeyRequest data = new PublicKeyRequest();
			dataChannel.sendData(data.getBody());

			KeyInfoResponse resp = new KeyInfoResponse(dataChannel);
			// On a 15000 ms timeout the reply is discarded by setting resp to null, so the check
			// that follows returns false once the result and report are already stored.
			if(!resp.receive(15000)){
				Logger.info(logTag, "Get no response for retrieving public key for reset.");
				setResult(132, null,
						"Get no response for retrieving public key for reset.");
				reportResult(1, "Failed to send data: public key for activation.");
				resp = null;
			} else {
				if(Logger.isLoggable())
					Logger.info(logTag, "Get public key x: " + ByteUtils.toHexString(resp.firstKey));
				if(Logger.isLoggable())
					Logger.info(logTag, "Get public key y: " + ByteUtils.toHexString(resp.secondKey));
				if(Logger.isLoggable())
					Logger.info(logTag, "Get random code: " + ByteUtils.toHexString(resp.nonce));
			}

			if (resp == null) {
				return false;
			}

			byte[] keys = null;
            // These checks are independent ifs, so a device that is both kinds ends up with the
            // gateway key.
            if (device instanceof SyncedLockInfo) {
                keys = ((SyncedLockInfo)device).getPublicKey();
            }
            if (device instanceof Gateway) {
                keys = ((Gateway)device).getGatewayKey();
            }
			// Without an owner key nothing is sent; this exit stores code 133 but files no
			// statistics record.
			if(keys == null){
				setResult(133, null,
						"Get no owner key to reset.");
				Logger.error(logTag, "Cannot find owner key.");
				return false;
			}

			// The request combines the device's fresh nonce and both key parts from the reply
			// above with the owner key, so it can only be built after that reply arrives.
			EccEncryptedRequest msg = new EccEncryptedRequest(resp.nonce,
					keys, resp.firstKey, resp.secondKey);

			byte[] reqData = msg.getBody();

			if(reqData != null){
				dataChannel.sendData(reqData);

				ResultResponse result = new ResultResponse(dataChannel);
				if(!result.receive(15000)){
					Logger.info(logTag, "Get no response for resetting.");
					setResult(132, null,
							"Get no response for resetting.");
					reportResult(1, "Wrong reset response: manual no response");
					return false;
				}
				else if (result.result != 0) {
					Logger.error(logTag, "Response error for resetting: " + result.result + ", " + this);
					setResult(result.result, null,
							"Response error for resetting: " + result.result);
					reportResult(1, "Wrong reset response: " + result.result);
					return false;
				}

				Logger.info(logTag, "Reset succeeded!");
				// runTask passes code 128, the ResultResponse as data and "SUCCESS" to the success
				// listener.
				setResult(128, result, "SUCCESS");

				reportResult(0, "");

				return true;

			}
			else {
				setResult(130, null,
						"Get no request data to send.");
				Logger.error(logTag, "No data to send.");
			}

			// Reached only when getBody returned null, after code 130 has been stored.
			reportResult(1, "Failed to send data to reset.");
			return false;
		}
		catch (Exception e) {
			Logger.error(logTag, "Error when running reset task:" + e.toString());
			e.printStackTrace();

			setResult(133, null, "重置失败,发生异常:" + e.toString());

			reportResult(1, "Exception: " + e.toString());
			return false;
		}
	}

	/**
	 * Turns an outcome into a statistics record for ErrorStatReporter: 0 keeps error flag 0 and
	 * any other value, such as 1, gives flag 1. The text is appended to statusMessage, and the
	 * record carries createdAt, which is the task's creation time rather than the time of the
	 * report.
	 */
	private void reportResult(final int result, final String text) { // 0 for Success.
		String message = statusMessage + text;

		int errorFlag = (result == 0) ? 0 : 1;

		String sessionId = SessionManager.getInstance().sessionId;
		String model = DeviceConfig.getDeviceModel();
		String version = DeviceConfig.getOsVersion();
		String sdkInfo = Version.getChannel() + "-" + Version.getFullVersion();
		byte[] broadcastCode = ((LockBase)device).getBroadcastCode();
		String deviceToken = SessionManager.getInstance().token;
		BaseErrorResult record = new BaseErrorResult(sessionId, model,
				version, sdkInfo, broadcastCode, device.getIdString(),
				errorFlag, message, createdAt);
		ErrorStatReporter.getInstance().addErrorStat(record);
	}

	@Override
	public final String getDescription() {
		return "";
	}
	
	@Override
	public final boolean prepare(Context context) {
		// There is no precondition, so the task is always ready to run.
		return true;
	}

	@Override
	public final LockTask cloneFor(BaseDevice device) {
		// Only the device is passed on; cloneForDevice then copies the listeners, state and other
		// shared fields onto this new task.
		return new ResetTask(device);
	}
}
