/*
 * Describes a GET for a gateway's admin key, with the gateway name in the URL path and no body.
 * The name is handed to the response object because the reply is not read for it.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

public class AdminGatewayKeyRequest extends HttpRequest {

    private String gatewayName;

	public AdminGatewayKeyRequest(String onGatewayName) {
		super(0, "GET");
		url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/servers/gateways/" + onGatewayName + "/adminKey";
		gatewayName = onGatewayName;
	}

	@Override
	public HttpResult parseResponse(String responseBody) {
		// The stored name travels into the response so that getGatewayName can return it.
		return new AdminGatewayKeyResponse(this, gatewayName, responseBody);
	}

	@Override
	public String getContent() {
		// A null body marks this request as carrying no content.
		return null;
	}

}
