/*
 * Turns a failed gateway AP configuration task into a ConfigListener result with status 1, passing
 * on the task's code and message and dropping its data.
 */
package unnamed;

/**
 * Failure side of a gateway AP configuration task: reports status 1 to the ConfigListener.
 */
final class ApConfigFailureCallback implements LockTask.FailureListener {
    final ApConfigTask owner;
    final ConfigHandler.ConfigListener listener;

    ApConfigFailureCallback(ApConfigTask owner, ConfigHandler.ConfigListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(final int code, Object data, final String message) {
        // The listener is called from a task run by ThreadManager, not on the thread that reports
        // the failure.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.onResult(1, code, message);
            }
        });
    }
}
