/*
 * Describes a GET for a lock's permanent key, with the lock name in the URL path and no body. The
 * reply is parsed into a KeyResponse carrying that name.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

public class PermanentKeyRequest extends HttpRequest {

	private String lockName;

	public PermanentKeyRequest(String onLockName) {
		super(0, "GET");
		url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/servers/locks/" + onLockName + "/permanentKey";
		lockName = onLockName;
	}

	@Override
	public HttpResult parseResponse(String responseBody) {
		// The name passed here is what requestPermanentKey uses as the KeyPair name.
		return new KeyResponse(this, lockName, responseBody);
	}

	@Override
	public String getContent() {
		// No body is sent; the lock is identified only by the URL.
		return null;
	}

}
