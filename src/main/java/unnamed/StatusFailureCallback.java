/*
 * Failure listener for a StatusResultTask. It queues a StatusFailureRunnable on ThreadManager with
 * only the status code and message; the raw result object is dropped.
 */
package unnamed;

public final class StatusFailureCallback
        implements LockTask.FailureListener
{
    final StatusResultTask owner;

    final StatusResultTask.StatusCallback listener;

    public StatusFailureCallback(StatusResultTask owner, StatusResultTask.StatusCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(int statusCode, Object result, String message)
    {
        ThreadManager.getInstance().execute(new StatusFailureRunnable(this, statusCode, message));
    }
}
