/*
 * Forwards a failed activation task to the ActivationListener on a ThreadManager worker as status
 * 1, passing the task's code and message, no device, and ignoring the result object.
 */
package unnamed;

public final class ActivationErrorCallback implements LockTask.FailureListener {

    final LockActivator activator;

    final LockActivator.ActivationListener listener;

    public ActivationErrorCallback(LockActivator activator,
                                   LockActivator.ActivationListener listener) {
        super();
        this.activator = activator;
        this.listener = listener;
    }

    @Override
    public final void onFailure(int code, Object result, String message) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                ActivationErrorCallback.this.listener.onResult(1, code, message, null);
            }
        });
    }

}
