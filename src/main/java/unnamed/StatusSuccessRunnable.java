/*
 * Carries a status task's success message to a ThreadManager thread. run calls the owner's
 * deliverSuccess, which reports 0, 0 and the message.
 */
package unnamed;

final class StatusSuccessRunnable
        implements Runnable
{
    private StatusSuccessCallback callback;

    private String message;

    StatusSuccessRunnable(StatusSuccessCallback callback, String message)
    {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run()
    {
        callback.owner.deliverSuccess(callback.listener, message);
    }
}
