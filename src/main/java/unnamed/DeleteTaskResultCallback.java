/*
 * Success listener for a DeleteDeviceTask that holds the LockBase being deleted. When the device
 * task succeeds, it queues a DeleteTaskResultRunnable so that handleDeleted runs on ThreadManager.
 */
package unnamed;

public final class DeleteTaskResultCallback
        implements LockTask.SuccessListener
{
    final DeleteDeviceTask owner;

    final DeleteDeviceTask.DeleteCallback listener;

    final LockBase lockInfo;

    public DeleteTaskResultCallback(DeleteDeviceTask owner, DeleteDeviceTask.DeleteCallback listener, LockBase lockInfo)
    {
        this.owner = owner;
        this.listener = listener;
        this.lockInfo = lockInfo;
    }

    @Override
    public final void onSuccess(int statusCode, Object result, String message)
    {
        // The device task's status code, result and message are ignored; only the stored lockInfo
        // goes on.
        ThreadManager.getInstance().execute(new DeleteTaskResultRunnable(this));
    }
}
