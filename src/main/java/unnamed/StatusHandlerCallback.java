/*
 * Success listener whose owner is a StatusHandlerTask. It queues a StatusHandlerRunnable on
 * ThreadManager and hands over only the message.
 */
package unnamed;

public final class StatusHandlerCallback
        implements LockTask.SuccessListener
{
    final StatusHandlerTask owner;

    final StatusResultTask.StatusCallback listener;

    public StatusHandlerCallback(StatusHandlerTask owner, StatusResultTask.StatusCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int statusCode, Object result, String message)
    {
        // The task's status code and result are dropped here, so success reaches the listener as
        // 0, 0 and the message.
        ThreadManager.getInstance().execute(new StatusHandlerRunnable(this, message));
    }
}
