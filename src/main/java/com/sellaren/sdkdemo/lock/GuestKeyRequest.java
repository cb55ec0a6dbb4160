/*
 * Describes a PUT that asks for a guest key on the named lock, valid between two times. The times
 * go in a JSON body as start_time and end_time.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

public class GuestKeyRequest extends HttpRequest {

	private String lockName;
	private long startTime;
	private long endTime;

	public GuestKeyRequest(String onLockName, long onStartTime, long onEndTime) {
		super(0, "PUT");
		// The lock name goes into the URL path; the time bounds go only in the body that
		// getContent returns.
		url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/servers/locks/" + onLockName + "/guestKey";
		lockName = onLockName;

		startTime = onStartTime;
		endTime = onEndTime;

		StringBuilder builder = new StringBuilder(64);
		builder.append("start_time=").append(startTime);
		builder.append("&end_time=").append(endTime);
	}

	@Override
	public String getContent() {
		try {
			JSONObject jsonObj = new JSONObject();
			// The longs are written as JSON numbers unchanged; LockKeyClient passes epoch
			// milliseconds.
			jsonObj.put("start_time", startTime);
			jsonObj.put("end_time", endTime);
			return jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public HttpResult parseResponse(String responseBody) {
		// The lock name passed here becomes the KeyPair name in LockKeyClient.
		return new GuestKeyResponse(this, lockName, responseBody);
	}

}
