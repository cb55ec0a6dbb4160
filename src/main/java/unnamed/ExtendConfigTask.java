/*
 * Resets a lock or gateway over a data channel, in two round trips. It sends a public-key request
 * and waits up to 15 s for a KeyInfoResponse carrying two key parts and a nonce. It then picks the
 * owner key from the device and sends an EccEncryptedRequest built from that key, the nonce and
 * both key parts. The task succeeds only when the ResultResponse reports 0. Every exit stores its
 * outcome through setResult, which runTask later hands to the listeners, and all but the
 * missing-key exit also file a record through reportResult.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

import java.util.List;

public class ExtendConfigTask extends BusyWaitTask {

	private static final String logTag = "";

	private List<MessageField> configItems;

	public ExtendConfigTask(BaseDevice device, List<MessageField> configItems) {
		super(device);
		this.configItems = configItems;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	protected final boolean runProtocol(Context context, DataChannel dataChannel) {
		try {
			Thread.sleep(100);
			dataChannel.sendData(new PublicKeyRequest().getBody());
			KeyInfoResponse resp = new KeyInfoResponse(dataChannel);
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
            if (device instanceof SyncedLockInfo) {
                keys = ((SyncedLockInfo)device).getPublicKey();
            }
            if (device instanceof Gateway) {
                keys = ((Gateway)device).getGatewayKey();
            }
			if(keys == null){
				setResult(133, null,
						"Get no owner key to config.");
				Logger.error(logTag, "Cannot find owner key.");
				return false;
			}

			EncryptedMessage msg = new EncryptedMessage(resp.nonce,
					keys, configItems);

			byte[] data = msg.getBody();

			if(data != null){
				dataChannel.sendData(data);

				ReadStatusCommand result = new ReadStatusCommand(dataChannel);
				if(!result.receive(15000)){
					Logger.info(logTag, "Get no response for extend config.");
					setResult(132, null,
							"Get no response for extend config.");
					reportResult(1, "Wrong extend config response: manual no response");
					return false;
				}
				else if (result.status != 0) {
					Logger.error(logTag, "Response error for extend config: " + result.status + ", " + this);
					setResult(result.status, null,
							"Response error for extend config: " + result.status);
					reportResult(1, "Wrong extend config response: " + result.status);
					return false;
				}

				Logger.info(logTag, "Extend config succeeded!");
				setResult(128, result, "SUCCESS");

				reportResult(0, "");

				return true;

			}
			else {
				setResult(130, null,
						"Get no request data to send.");
				Logger.error(logTag, "No data to send.");
			}

			reportResult(1, "Failed to send data to extend config.");
			return false;
		}
		catch (Exception e) {
			Logger.error(logTag, "Error when running extend config task:" + e.toString());
			e.printStackTrace();

			setResult(133, null, "配置失败,发生异常:" + e.toString());

			reportResult(1, "Exception: " + e.toString());
			return false;
		}
	}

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
		return true;
	}

	@Override
	public final LockTask cloneFor(BaseDevice device) {
		return new ExtendConfigTask(device, configItems);
	}
}
