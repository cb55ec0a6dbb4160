/*
 * Builds the JSON request that registers a lock with the server. It carries the lock name, ID,
 * owner key, guest key, a list of family keys and optional credentials. All keys are sent as hex
 * strings, and the timestamp is captured at construction. The reply is parsed as an
 * AckMessageResponse, the same as for a gateway registration.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LockRegisterRequest extends MethodRequest {

	private byte[] lockName;
	private byte[] ownerKey;
	private byte[] guestKey;
	private byte[][] familyKeys;
	private byte[] lockId;

	private String username;
	private String password;
	private long timestamp;

	public LockRegisterRequest(String username, String password, byte[] id, byte[] name, byte[] ownerKeyEkey,
			byte[][] ekeyList, byte[] guestEkey) {
		// The lock registration uses its own type number, which selects this call's method and
		// URL.
		super(6);

		this.username = username;
		this.password = password;
		lockId = id;
		lockName = name;
		ownerKey = ownerKeyEkey;
		familyKeys = ekeyList;
		guestKey = guestEkey;

		// The time is recorded once here and reused by each later getBody call.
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

			// 智能锁名称
			body.put("lock_name", new String(lockName));
			// 智能锁ID
			body.put("lock_id", ByteUtils.toHexString(lockId));
			// 管理员密钥
			body.put("owner_key", ByteUtils.toHexString(ownerKey));
			// 访客密钥
			body.put("guest_key", ByteUtils.toHexString(guestKey));

			body.put("time", timestamp);

			// 授权用户ekey
			JSONArray ekeyListJson = new JSONArray();
			// Family keys keep their array order in the JSON list; an empty array sends [], while
			// a null array makes getBody fail and return null.
			for (int i = 0; i < familyKeys.length; i++) {
				ekeyListJson.put(ByteUtils.toHexString(familyKeys[i]));
			}
			body.put("family_keys", ekeyListJson);

			// Both username and password must be non-empty for either to be included.
			if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
				body.put("lockkeeper_user", username);
				body.put("lockkeeper_password", password);
			}
			String result = body.toString();

			return result;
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
