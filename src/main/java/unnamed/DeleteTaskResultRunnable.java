/*
 * Runs handleDeleted for the stored listener and lock on a ThreadManager thread, which keeps the
 * file cleanup and the network sync off the callback thread.
 */
package unnamed;

final class DeleteTaskResultRunnable
        implements Runnable
{
    private DeleteTaskResultCallback callback;

    DeleteTaskResultRunnable(DeleteTaskResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        callback.owner.handleDeleted(callback.listener, callback.lockInfo);
    }
}
