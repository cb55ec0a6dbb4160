/*
 * Parses the device configuration reply into the scan timings and BLE connect mode. The "ack" and
 * "msg" fields are always read. The "info" object is read only when ack equals responseOk, so on
 * any other code the Long and Integer fields stay null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 服务器应答包
 *
 */
public final class DeviceConfigResponse extends HttpResponse {

	private String message;

	// 应答
	public int ack;

	/**
	 * Boxed types keep null as "not provided", which tells an error reply apart from a real zero.
	 */
	public Long foregroundScanMinDuration;
	public Long foregroundScanMaxDuration;
	public Long backgroundScanMinDuration;
	public Long backgroundScanMaxDuration;
	public Integer bleConnectMode;

	public DeviceConfigResponse(DeviceConfigRequest request, String body) {
		super(request, body);

		try {
			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			// 应答代码
			ack = Integer.parseInt(responseObj.getString("ack"));
			// 错误信息
			message = responseObj.getString("msg");

			if (ack != HttpResponseCodes.responseOk) {
				return;
			}

			JSONObject info = responseObj.getJSONObject("info");
			// The model and OS values are not kept, but a missing key still fails the whole parse.
			info.getString("s_model");
			info.getString("s_os");
			foregroundScanMinDuration = info.getLong("l_foreground_scan_min_duration");
			foregroundScanMaxDuration = info.getLong("l_foreground_scan_max_duration");
			backgroundScanMinDuration = info.getLong("l_background_scan_min_duration");
			backgroundScanMaxDuration = info.getLong("l_background_scan_max_duration");
			bleConnectMode = info.getInt("int_ble_connect_mode");

		} catch (JSONException e) {
			// A parse failure reports unknownError and clears nothing already set, so fields read
			// before the failing key keep their values.
			ack = HttpResponseCodes.unknownError;
			message = "Error happens locally when parsing JSON: " + e.getMessage();

			Logger.error("GetDeviceConfigurationResponse", message);
		}
	}

}
