/*
 * Builds a query-string request for the device configuration that matches a phone model and OS
 * version. The query is assembled in the constructor, and the method and URL come from the shared
 * ServerApi by type. There is no body, and the reply is parsed into a DeviceConfigResponse.
 */
package unnamed;

/**
 * 设备配置请求
 */
public final class DeviceConfigRequest extends HttpRequest {

	private String model; // 产品型号
	private String os; // 操作系统版本

	public DeviceConfigRequest(String model, String os) {
		super(3);

		this.model = model;
		this.os = os;

		// The values are appended unencoded: model "M1" and os "9" give "model=M1&os=9".
		StringBuilder queryBuf = new StringBuilder(64);
		queryBuf.append("model=");
		queryBuf.append(this.model);
		queryBuf.append("&");
		queryBuf.append("os=");
		queryBuf.append(this.os);
		query = queryBuf.toString();

		// 设置URL
		ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
		if (serverApi == null) {
			return;
		}

		method = serverApi.getMethod(type);

		url = serverApi.getUrl(type);
	}

	@Override
	public final String getBody() {
		// All data travels in the query, so no body is sent.
		return null;
	}

	@Override
	public final HttpResponse parseResponse(String body) {
		return new DeviceConfigResponse(this, body);
	}
}
