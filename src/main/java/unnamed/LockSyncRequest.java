/*
 * Builds a body-less request that syncs one lock with the server. The lock's ID string is appended
 * to the URL for this type. The lock info is kept so that it can be handed on to the
 * LockSyncResponse.
 */
package unnamed;

/**
 * 同步锁的信息<br>
 * 
 * <pre>
 * 锁同步请求：
 * 
 * URL:
 * http://[SERVER_URL]/lock/:id
 * 
 * 前后缀分别写到Api接口里面
 * 				锁ID
 * [路由前缀lock],[:id]
 * </pre>
 */
public final class LockSyncRequest extends MethodRequest {

	/**
	 * 需要同步的锁信息
	 */
	private SyncedLockInfo lockInfo;

	public LockSyncRequest(SyncedLockInfo lockInfo) {
		super(7);

		this.lockInfo = lockInfo;

		// 设置URL前缀和锁ID
		ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
		if (serverApi == null) {
			return;
		}

		method = serverApi.getMethod(type);

		// The URL gets the lock's ID string as its path argument, so every lock gets its own
		// address.
		url = serverApi.getUrl(type, lockInfo.getIdString());
	}

	@Override
	public final String getBody() {
		// Everything is in the URL, so no body is sent.
		return null;
	}

	@Override
	public final HttpResponse parseResponse(String body) {
		return new LockSyncResponse(this, lockInfo, body);
	}
}
