/*
 * Failure listener for a queued task: onFailure queues a job on ThreadManager that calls the
 * helper's deliverFailure, which reports status 1 with the task's code and message; the data
 * argument is dropped.
 */
package unnamed;

public final class MotoLockFailureCallback implements LockTask.FailureListener {
    final ManualMotoLockHelper owner;
    final ManualUnlockTask.UnlockListener listener;

    public MotoLockFailureCallback(ManualMotoLockHelper owner, ManualUnlockTask.UnlockListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(final int code, Object data, final String message) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                owner.deliverFailure(listener, code, message);
            }
        });
    }
}
