/*
 * Carries one failure report from ByteResultFailureCallback to a ThreadManager thread. run passes
 * it to the owning task's deliverFailure, which drops the reply's first byte before the caller's
 * listener sees it.
 */
package unnamed;

final class ByteResultFailureRunnable
        implements Runnable
{
    private ByteResultFailureCallback callback;

    private int statusCode;

    private Object result;

    private String message;

    ByteResultFailureRunnable(ByteResultFailureCallback callback, int statusCode, Object result, String message)
    {
        this.callback = callback;
        this.statusCode = statusCode;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run()
    {
        callback.owner.deliverFailure(callback.listener, statusCode, result, message);
    }
}
