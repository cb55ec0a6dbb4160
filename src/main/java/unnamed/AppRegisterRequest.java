/*
 * Builds the app registration call to the server. The constructor stores the device details and
 * looks up the HTTP method and URL for this request's type from the shared ServerApi. getBody
 * turns the stored fields, plus version, channel and a language flag, into JSON. parseResponse
 * wraps the reply in an AppRegisterResponse.
 */
package unnamed;

import java.util.Locale;

import org.json.JSONObject;

public class AppRegisterRequest extends MethodRequest {

	private static final String TAG = "di";

	/**
	 * app name
	 */
	String appName;

	private String appId;

	private String deviceToken;

	private String deviceMac;

	private String deviceOs;

	public AppRegisterRequest(String appName, String appId, String deviceToken, String deviceMac,
			String deviceOs) {
		// Every request class passes its own number here, and that same value is later used to
		// look up the method and URL.
		super(1);

		this.appName = appName;
		this.appId = appId;
		this.deviceToken = deviceToken;
		this.deviceMac = deviceMac;
		this.deviceOs = deviceOs;

		// 设置URL
		ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
		// Without a configured ServerApi the request keeps no method or URL, so it has to be built
		// after the holder is set up.
		if (serverApi == null) {
			return;
		}

		method = serverApi.getMethod(type);
		url = serverApi.getUrl(type);
	}

	@Override
	public final String getBody() {
		try {
			// JSON encoded string as:
			// {
			// "app": <app_name_str>,
			// "app_id": <app_id_str>,
			// "device_token": <token_id_str>,
			// "device_mac": <device_mac_str>,
			// "device_os": <device_os_str>,
			// "app_version": <app_version_str>,
			// "app_type": <app_type_str>,
			// "language": <en or cn>
			// }

			JSONObject json = new JSONObject();

			json.put("app", appName);
			json.put("app_id", appId);
			json.put("device_token", deviceToken);
			json.put("device_mac", deviceMac);
			json.put("device_os", deviceOs);
			// 软件版本号
			json.put("app_version", Version.getVersion());
			// 产品渠道
			json.put("app_type", Version.getChannel());

			// The language comes from the default locale's country, not its language: country "CN"
			// lowercases to "cn" and sends "cn", while "US" or "TW" send "en".
			String lang = Locale.getDefault().getCountry().toLowerCase();
			if (lang != null && lang.startsWith("cn")) {
				json.put("language", "cn");
			} else {
				json.put("language", "en");
			}

			String result = json.toString();

			Logger.info(TAG, result);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public final HttpResponse parseResponse(String body) {
		return new AppRegisterResponse(this, body);
	}

	/**
	 * Receives the server's answer to the registration, or null without one.
	 */
	public interface LoginCallback {
		void onResponse(AppRegisterResponse response);
	}
}
