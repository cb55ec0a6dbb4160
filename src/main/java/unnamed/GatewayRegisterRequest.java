/*
 * Builds the JSON request that registers a gateway with the server. It stores the gateway's name,
 * broadcast ID, owner key and optional credentials, plus a timestamp taken when the object is
 * created. The byte arrays are sent as hex strings, and the reply is parsed by AckMessageResponse.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

import org.json.JSONObject;

public final class GatewayRegisterRequest extends MethodRequest {

	private byte[] broadcastId;
	private byte[] gatewayName;
	private byte[] ownerKey;
	private String username;
	private String password;
	private long timestamp;
	public GatewayRegisterRequest(String username, String password, byte[] id, byte[] name, byte[] ownerKey) {
		super(4);

		this.username = username;
		this.password = password;
		broadcastId = id;
		gatewayName = name;
		this.ownerKey = ownerKey;
		// The time is fixed at construction, so a request sent later still reports when it was
		// built.
		this.timestamp = System.currentTimeMillis();

		ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
		if (serverApi == null) {
			return;
		}

		method = serverApi.getMethod(type);

		url = serverApi.getUrl(type);
	}

	@Override
	public final String getBody() {
		try {
			JSONObject body = new JSONObject();

			// 网关名称
			body.put("gw_name", new String(gatewayName));
			// 网关广播ID

			body.put("gw_broadcast_id", ByteUtils.toHexString(broadcastId));
			// 网关的管理员密钥
			body.put("gw_ownerkey", ByteUtils.toHexString(ownerKey));
			// 当前时间
			body.put("time", timestamp);

			// Credentials are added only when both are non-null and non-empty; with one of them
			// blank, neither is sent.
			if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
				body.put("lockkeeper_user", username);
				body.put("lockkeeper_password", password);
			}

			return body.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public final HttpResponse parseResponse(String body) {
		return new AckMessageResponse(this, body);
	}
}
