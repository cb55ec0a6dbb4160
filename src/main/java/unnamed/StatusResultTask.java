package unnamed;

import android.content.Context;

/**
 * Turns a status task's outcome into a StatusCallback call. StatusSuccessCallback and
 * StatusFailureCallback queue runnables on ThreadManager, and those runnables call deliverSuccess
 * or deliverFailure here. A success always carries errorCode 0, and a failure carries the task's
 * status code.
 */
public class StatusResultTask
        extends MessageBase
{
    public static final String logTag = "";

    public Context context;

    public StatusResultTask(Context context)
    {
        this.context = context;
    }

    void deliverSuccess(StatusResultTask.StatusCallback listener, String message)
    {
        listener.onResult(0, 0, message);
    }

    void deliverFailure(StatusResultTask.StatusCallback listener, int statusCode, String message)
    {
        listener.onResult(1, statusCode, message);
    }

    /**
     * failureCode is 0 for success and 1 for failure; errorCode is 0 on success, or the task's
     * status code on failure.
     */
    public abstract interface StatusCallback
    {
        void onResult(int failureCode, int errorCode, String message);
    }
}
