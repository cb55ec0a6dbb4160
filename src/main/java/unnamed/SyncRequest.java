/*
 * Builds a body-less request that syncs one gateway with the server. The gateway's ID string is
 * appended to the URL for this type. The gateway object is passed on to the SyncResponse.
 */
package unnamed;

/**
 * 同步网关的信息<br>
 * 
 * <pre>
 * 网关同步请求：
 * 
 * URL:
 * http://[SERVER_URL]/box/:id
 * 
 * 前后缀分别写到Api接口里面
 * 				网关ID
 * [路由前缀box],[:id]
 * </pre>
 */
public final class SyncRequest extends MethodRequest {

	/**
	 * 需要同步的网关信息
	 */
	private Gateway lockInfo;

	public SyncRequest(Gateway lockInfo) {
		super(5);

		// The field name says lock, but it holds the Gateway being synced.
		this.lockInfo = lockInfo;

		// 设置URL前缀和网关ID
		ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
		if (serverApi == null) {
			return;
		}

		method = serverApi.getMethod(type);

		// The gateway's ID string becomes the URL path argument.
		url = serverApi.getUrl(type, lockInfo.getIdString());
	}

	@Override
	public final String getBody() {
		return null;
	}

	@Override
	public final HttpResponse parseResponse(String body) {
		return new SyncResponse(this, lockInfo, body);
	}
}
