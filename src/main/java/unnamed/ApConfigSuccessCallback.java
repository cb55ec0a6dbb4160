/*
 * Turns a successful gateway AP configuration task into a ConfigListener result with status 0,
 * passing on the task's code and message and dropping its data.
 */
package unnamed;

/**
 * Success side of a gateway AP configuration task: reports status 0 to the ConfigListener.
 */
final class ApConfigSuccessCallback implements LockTask.SuccessListener {
    final ApConfigTask owner;
    final ConfigHandler.ConfigListener listener;

    ApConfigSuccessCallback(ApConfigTask owner, ConfigHandler.ConfigListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(final int code, Object data, final String message) {
        // The listener is called from a task run by ThreadManager, not on the thread that reports
        // the success.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.onResult(0, code, message);
            }
        });
    }
}
