/*
 * Queues a data-transfer task that asks a lock for user ids in a range, and hands the reply to a
 * UserIdQueryCallback. addUserIdQueryTask looks up the local lock and builds a six-byte request.
 * It attaches success and failure listeners that repost to ThreadManager and submits the task to
 * TaskScheduler. The deliver methods later strip the reply's first byte.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.util.ByteUtils;

public class UserIdQueryHelper extends MessageBase
{
	private static final String logTag = "";
	
	private Context context;
	
	public UserIdQueryHelper(Context context)
	{
		this.context = context;
	}
	
	public final boolean addUserIdQueryTask(ActivatedLock lock, int id_from, int id_to, UserIdQueryHelper.UserIdQueryCallback listener)
	{
		AbstractLockInfo localLock = (AbstractLockInfo)LockManager.getInstance().getDeviceFor(lock);
		if (localLock == null)
		{
			// The reason is kept in message for getErrorMessage. The later false returns do not
			// set it, so a message left over from earlier is still what getErrorMessage reports.
			message = ("Cannot find device info: " + lock.getDeviceName());
			return false;
		}
		
		// Each bound fills two bytes of the request after the two fixed leading bytes, in the byte
		// order ByteUtils.intToBytes produces.
		byte[] from = ByteUtils.intToBytes(id_from, 2);
		byte[] to = ByteUtils.intToBytes(id_to, 2);
		byte[] request = { 0x05, -37, from[0], from[1], to[0], to[1] };
		LockTask task = new DataTransferTask(localLock, request);
		
		// The listeners are attached before the checks, but the task is submitted only if the lock
		// is usable and allows a retry.
		task.successListener = new UserIdQuerySuccessCallback(this, listener);
		task.failureListener = new UserIdQueryFailureCallback(this, listener);
		if (!localLock.isUsable()) {
			return false;
		}
		if (!localLock.isRetryAllowed()) {
			return false;
		}
		if (!TaskScheduler.getInstance().setLockTask(context, localLock, task)) {
			return false;
		}
		// The attempt time is stamped only after the scheduler has accepted the task.
		localLock.lastAttemptTime = System.currentTimeMillis();
		Logger.info(logTag, "Finish adding manual task for query user id: " + localLock.getKey());
		return true;
	}

	// Passes the reply on without its leading status byte.
	void deliverSuccess(UserIdQueryHelper.UserIdQueryCallback listener, int statusCode, Object result, String message)
	{
		byte[] actualData = null;
		byte[] data = null;
		if ((result != null) && ((result instanceof byte[]))) {
			data = (byte[])result;
		}
		// A reply of zero or one byte, or a result that is not a byte array, is delivered as null
		// data. For example, {s, a, b} becomes {a, b}.
		if ((data != null) && (data.length > 1))
		{
			actualData = new byte[data.length - 1];
			System.arraycopy(data, 1, actualData, 0, data.length - 1);
		}
		listener.onResult(0, statusCode, actualData, message);
	}

	// Passes the reply on without its leading status byte.
	void deliverFailure(UserIdQueryHelper.UserIdQueryCallback listener, int statusCode, Object result, String message)
	{
		byte[] actualData = null;
		byte[] data = null;
		if ((result != null) && ((result instanceof byte[]))) {
			data = (byte[])result;
		}
		if ((data != null) && (data.length > 1))
		{
			actualData = new byte[data.length - 1];
			System.arraycopy(data, 1, actualData, 0, data.length - 1);
		}
		// Failure repeats the same trimming and differs only in the leading 1. The status code
		// passes through unchanged.
		listener.onResult(1, statusCode, actualData, message);
	}

	public static abstract interface UserIdQueryCallback
	{
		void onResult(int failureCode, int errorCode, byte[] data, String message);
	}
}
