/*
 * Failure listener for a DeleteDeviceTask. It queues a DeleteTaskErrorRunnable on ThreadManager so
 * that deliverFailure runs there; the raw result object is dropped and only the code and message
 * go on.
 */
package unnamed;

public final class DeleteTaskErrorCallback
        implements LockTask.FailureListener
{
    final DeleteDeviceTask owner;

    final DeleteDeviceTask.DeleteCallback listener;

    public DeleteTaskErrorCallback(DeleteDeviceTask owner, DeleteDeviceTask.DeleteCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(int statusCode, Object result, String message)
    {
        ThreadManager.getInstance()
                .execute(new DeleteTaskErrorRunnable(this, statusCode, message));
    }
}
