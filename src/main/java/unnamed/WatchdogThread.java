/*
 * Runs a background loop that uploads pending devices and reports error statistics while the
 * network is available. It paces itself by the work still pending. The state field is 0 when idle,
 * 1 after start, and a value of 2 makes the loop exit.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

import com.sellaren.ulocksdk.util.NetworkUtils;

public final class WatchdogThread extends TrackedThread {

	private Context context;
	public volatile int state = 0;
	
	public WatchdogThread(Context context) {
		super(false);
		this.context = context;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		for (;;) {
			// state is volatile, so a write of 2 from another thread is seen on the next pass.
			if (state == 2) { // 已请求停止
				break;
			}
			try {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Thread.sleep(10000L);
					continue;
				}

				if (UnreportedDeviceManager.getInstance().hasDevices()) {
					UnreportedDeviceManager.getInstance().upload(context, null);
				}

				// Reports one error stat per pass, then sleeps 1 s while more remain, 5 s while
				// devices are pending, and 10 s otherwise.
				ErrorStatReporter.getInstance().reportOne();
				if (ErrorStatReporter.getInstance().hasErrorStats()) {
					Thread.sleep(1000L);
				} else if (UnreportedDeviceManager.getInstance().hasDevices()) {
					Thread.sleep(5000L);
				} else {
					Thread.sleep(10000L);
				}
			} catch (InterruptedException e) {
			    // Restores the interrupt flag and ends the loop.
			    Thread.currentThread().interrupt();
			    break;
			} catch (Exception e) {
			    e.printStackTrace();
			    try {
			        Thread.sleep(10000L);
			    } catch (InterruptedException ie) {
			        Thread.currentThread().interrupt();
			        break;
			    }
			}
		}
		// Resets state to 0 so start's guard lets a later start call through.
		state = 0;
		super.run();
	}

	@Override
	public final synchronized void start() {
		// Calls made while the state is 1 or 2 are ignored; the method is synchronized, so two
		// concurrent callers cannot both pass this check.
		if (state != 0) {
			return;
		}
		state = 1;
		super.start();
	}

}
