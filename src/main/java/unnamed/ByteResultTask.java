/*
 * Delivers a lock task's byte reply to a caller's ByteResultCallback. The success and failure
 * listener classes queue runnables on ThreadManager, and those runnables call deliverSuccess or
 * deliverFailure here. The listener therefore runs from ThreadManager's execute rather than on the
 * thread that reported the result.
 */
package unnamed;

import android.content.Context;

public class ByteResultTask
        extends MessageBase
{
    public static final String logTag = "";

    public Context context;

    public ByteResultTask(Context context)
    {
        this.context = context;
    }

    // Passes the reply on without its leading status byte.
    void deliverSuccess(ByteResultTask.ByteResultCallback listener, int statusCode, Object result, String message)
    {
        byte[] actualData = null;
        byte[] data = null;
        if ((result == null) || (!(result instanceof byte[]))) {
            data = null;
        } else {
            data = (byte[])result;
        }
        // A result that is not a byte array, or a reply of zero or one byte, reaches the listener
        // as null data. For example, {s, a, b} becomes {a, b}.
        if (!(data == null) && (data.length > 1))
        {
            actualData = new byte[data.length - 1];
            System.arraycopy(data, 1, actualData, 0, data.length - 1);
        }
        // The first argument 0 marks the success path, and the task's status code passes through
        // unchanged as errorCode.
        listener.onResult(0, statusCode, actualData, message);
    }

    // Passes the reply on without its leading status byte.
    void deliverFailure(ByteResultTask.ByteResultCallback listener, int statusCode, Object result, String message)
    {
        byte[] actualData = null;
        byte[] data = null;
        if ((result == null) || (!(result instanceof byte[]))) {
            data = null;
        } else {
            data = (byte[])result;
        }
        if (!(data == null) && (data.length > 1))
        {
            actualData = new byte[data.length - 1];
            System.arraycopy(data, 1, actualData, 0, data.length - 1);
        }
        // Failure uses the same byte handling and differs only in the leading 1.
        listener.onResult(1, statusCode, actualData, message);
    }

    /**
     * Callers get failureCode 0 or 1 from the two deliver methods, together with the status code
     * and the trimmed reply.
     */
    public abstract interface ByteResultCallback
    {
        void onResult(int failureCode, int errorCode, byte[] data, String message);
    }
}
