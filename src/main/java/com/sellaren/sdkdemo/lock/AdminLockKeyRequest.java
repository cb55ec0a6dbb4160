/*
 * Describes a GET for a lock's admin key, with the lock name in the URL path and no body. The name
 * is passed on to the response because the reply is not read for it.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

public class AdminLockKeyRequest extends HttpRequest {

	private String lockName;

	public AdminLockKeyRequest(String onLockName) {
		super(0, "GET");
		url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/servers/locks/" + onLockName + "/adminKey";
		lockName = onLockName;
	}

	@Override
	public HttpResult parseResponse(String responseBody) {
		// The name passed here is what getLockName later returns, and requestLockKeys uses it as
		// the KeyPair name.
		return new AdminLockKeyResponse(this, lockName, responseBody);
	}

	@Override
	public String getContent() {
		// No request body is sent; only the URL path identifies the lock.
		return null;
	}

}
