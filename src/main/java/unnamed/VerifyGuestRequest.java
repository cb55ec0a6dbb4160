/*
 * Builds the request that sends a guest's verification code to the server. The code goes into the
 * query string, and the username is appended to the URL for this type. There is no body, and the
 * reply is parsed into a VerifyGuestResponse.
 */
package unnamed;

/**
 * 发送访客注册验证码<br>
 * 
 * <pre>
 * 发送访客注册验证码：
 * 
 * URL:
 * http://[SERVER_URL]/client_verify/:username_ascii
 * 
 * 用户名ASCII码字符串
 * [路由前缀client_verify],[:username_ascii]
 * 
 * 
 * 查询参数:
 * verify_code=3e23ed
 * </pre>
 */
public final class VerifyGuestRequest extends HttpRequest {

	/**
	 * 用户名
	 */
	private String username;

	/**
	 * 验证码
	 */
	private String verifyCode;

	public VerifyGuestRequest(String username, String code) {
		super(8);

		this.username = username;
		this.verifyCode = code;

		// The code is appended as given, so code "abc" produces the query "verify_code=abc".
		StringBuilder queryBuf = new StringBuilder(64);
		queryBuf.append("verify_code=");
		queryBuf.append(this.verifyCode);
		query = queryBuf.toString();

		// 设置URL前缀和用户名
		ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
		if (serverApi == null) {
			return;
		}

		method = serverApi.getMethod(type);

		// The username becomes the URL path argument, so every user gets their own address.
		url = serverApi.getUrl(type, this.username);
	}

	@Override
	public final String getBody() {
		// All data is in the URL and query, so no body is sent.
		return null;
	}

	@Override
	public final HttpResponse parseResponse(String body) {
		return new VerifyGuestResponse(this, username, body);
	}
}
