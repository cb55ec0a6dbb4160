/*
 * Failure listener for a ByteResultTask. It does not handle the failure on the reporting thread;
 * it queues a ByteResultFailureRunnable on ThreadManager, and that runnable calls the owner's
 * deliverFailure later.
 */
package unnamed;

public final class ByteResultFailureCallback
        implements LockTask.FailureListener
{
    final ByteResultTask owner;

    final ByteResultTask.ByteResultCallback listener;

    public ByteResultFailureCallback(ByteResultTask owner, ByteResultTask.ByteResultCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(int statusCode, Object result, String message)
    {
        // Code, raw result and message are all handed over, because deliverFailure needs the raw
        // result to cut the reply bytes.
        ThreadManager.getInstance()
                .execute(new ByteResultFailureRunnable(this, statusCode, result, message));
    }
}
