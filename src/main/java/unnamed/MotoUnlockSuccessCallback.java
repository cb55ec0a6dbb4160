/*
 * Success listener for a queued task: onSuccess queues a job on ThreadManager that calls the
 * helper's deliverSuccess, which reports status 0 with the task's code and message; the data
 * argument is dropped.
 */
package unnamed;

public final class MotoUnlockSuccessCallback implements LockTask.SuccessListener {
    final ManualMotoUnlockHelper owner;
    final ManualUnlockTask.UnlockListener listener;

    public MotoUnlockSuccessCallback(ManualMotoUnlockHelper owner, ManualUnlockTask.UnlockListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(final int code, Object data, final String message) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                owner.deliverSuccess(listener, code, message);
            }
        });
    }
}
