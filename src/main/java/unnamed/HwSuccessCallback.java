/*
 * Relays a task's success to a ResultNotifier listener: onSuccess queues a job on ThreadManager
 * that calls ResultNotifier.dispatchResult with status 0 plus the task's code, result and message.
 */
package unnamed;

/**
 * Success side of a readLogs task; HwResultForwarder is the failure side.
 */
public final class HwSuccessCallback implements LockTask.SuccessListener {
    final ResultNotifier owner;
    final ResultNotifier.ResultListener listener;

    public HwSuccessCallback(ResultNotifier owner, ResultNotifier.ResultListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(final int code, final Object result, final String message) {
        // The dispatch is handed to ThreadManager rather than run inside onSuccess itself.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ResultNotifier.dispatchResult(owner, listener, 0, code, result, message);
            }
        });
    }
}
