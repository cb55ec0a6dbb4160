/*
 * Process-wide singleton that counts BLE errors and sends throttled error reports to
 * ErrorStatReporter. Scan-start failures are rate-limited under rateLimitLock, and each one
 * submitted also counts as a connection error. onConnectionError counts under scanLock and reports
 * only every fourth call, then resets the count. The constructor creates a BluetoothStateReceiver
 * that holds this monitor and notifies its enabledLock and disabledLock.
 */
package unnamed;

public class BleConnectionMonitor {

	static final String TAG = "du";
	private static BleConnectionMonitor instance = new BleConnectionMonitor();
	public Object scanLock = new Object();
	public int errorCount = 0;
	private long lastActivityTime = 0;
	Object enabledLock = new Object();
	Object disabledLock = new Object();
	public long startTime = 0;
	private Object rateLimitLock = new Object();
	private long lastRetryTime = 0;
	private long lastLongRetryTime = 0;

	private BleConnectionMonitor() {

		new BluetoothStateReceiver(this);
	}

	public static BleConnectionMonitor getInstance() {

		return instance;
	}

	// 报告扫描启动失败.
	public final void reportScanFailure(int status) {

		// Two separate windows. Example: a status 3 reported at t is skipped at t+2h and submitted
		// again after t+4h. Any other status shares a one-minute window, so status 1 at t
		// suppresses status 2 at t+30s.
		synchronized (this.rateLimitLock) {

			boolean skipSubmit = false;
			if (status == 3) {
				// 错误码为3时每4小时提交一次.
				if (this.lastLongRetryTime + (1000 * 3600 * 4) > System.currentTimeMillis()) {
					skipSubmit = true;
				} else {
					// The timestamp is refreshed only when the report is submitted.
					this.lastLongRetryTime = System.currentTimeMillis();
				}
			} else {

				// 每分钟提交一次.
				if (this.lastRetryTime + (1000 * 60) > System.currentTimeMillis()) {
					skipSubmit = true;
				} else {
					this.lastRetryTime = System.currentTimeMillis();
				}
			}

			if (skipSubmit) {
				return;
			}
		}

		// 收集SessionId
		String sessionId = SessionManager.getInstance().sessionId;
		String deviceModel = DeviceConfig.getDeviceModel();
		String osVersion = DeviceConfig.getOsVersion();
		String sdkVersion = Version.getChannel() + "-" + Version.getFullVersion();
		String exception = "无法启动蓝牙扫描:" + status;
		String userId = SessionManager.getInstance().userId;
		long errorTime = System.currentTimeMillis();

		BaseErrorResult errorBaseResult = new BaseErrorResult(sessionId, deviceModel, osVersion,
				sdkVersion, null, null, 5, exception, errorTime);
		ErrorStatReporter.getInstance().addErrorStat(errorBaseResult);

		// Only submitted scan failures reach the connection-error counter; throttled ones return
		// above.
		this.onConnectionError();
	}

	// 出现一个连接错误.
	public final void onConnectionError() {

		// Example: calls 1 to 3 only increment; call 4 reports "Connection Error Count: 4" and
		// resets to 0, so a report goes out on every fourth error.
		synchronized (this.scanLock) {
			this.errorCount++;

			// 超过3次才上报.
			if (this.errorCount < 4) {
				return;
			}

			// 收集SessionId
			int errorCount = this.errorCount;
			String sessionId = SessionManager.getInstance().sessionId;
			String deviceModel = DeviceConfig.getDeviceModel();
			String osVersion = DeviceConfig.getOsVersion();
			String sdkVersion = Version.getChannel() + "-" + Version.getFullVersion();
			String userId = SessionManager.getInstance().userId;
			String message = "Connection Error Count: " + errorCount;
			long errorTime = System.currentTimeMillis();

			BaseErrorResult errorBaseResult = new BaseErrorResult(sessionId, deviceModel, osVersion,
					sdkVersion, null, null, 3, message, errorTime);
			ErrorStatReporter.getInstance().addErrorStat(errorBaseResult);

			// 重置错误计数.
			this.errorCount = 0;
			LockStatusHolder.getInstance();

			return;
		}
	}

	// 判断是否最近连接活跃.
	public final boolean isRecentlyActive() {

		synchronized (this.scanLock) {
			// True only if lastActivityTime lies within the last 45,000 ms; with its initial value
			// 0 it is false.
			return this.lastActivityTime + (1000 * 45) > System.currentTimeMillis();
		}
	}

	public final long secondsSince(long targetTime) {

		// Integer division truncates, so 2,999 ms gives 2 s; a targetTime before startTime gives a
		// negative result.
		return (targetTime - this.startTime) / 1000;
	}

}
