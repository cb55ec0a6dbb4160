/*
 * Success listener for a StatusResultTask. It queues a StatusSuccessRunnable on ThreadManager and
 * passes on only the message, dropping the status code and the result.
 */
package unnamed;

public final class StatusSuccessCallback
        implements LockTask.SuccessListener
{
    final StatusResultTask owner;

    final StatusResultTask.StatusCallback listener;

    public StatusSuccessCallback(StatusResultTask owner, StatusResultTask.StatusCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int statusCode, Object result, String message)
    {
        ThreadManager.getInstance().execute(new StatusSuccessRunnable(this, message));
    }
}
