/*
 * Carries a status task's failure code and message to a ThreadManager thread. run calls the
 * owner's deliverFailure, which reports code 1 to the stored StatusCallback.
 */
package unnamed;

final class StatusFailureRunnable
        implements Runnable
{
    private StatusFailureCallback callback;

    private int statusCode;

    private String message;

    StatusFailureRunnable(StatusFailureCallback callback, int statusCode, String message)
    {
        this.callback = callback;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public final void run()
    {
        callback.owner.deliverFailure(callback.listener, statusCode, message);
    }
}
