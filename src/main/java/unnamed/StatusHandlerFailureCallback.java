/*
 * Carries a task's owner and its status listener, so that a LockTask failure reaches the owner's
 * deliverFailure with only the status code and the message.
 */
package unnamed;

/**
 * Failure side of a time set-up task; StatusHandlerCallback is the success side.
 */
public final class StatusHandlerFailureCallback implements LockTask.FailureListener {
    final StatusHandlerTask owner;
    final StatusResultTask.StatusCallback listener;

    public StatusHandlerFailureCallback(StatusHandlerTask owner, StatusResultTask.StatusCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(final int statusCode, Object result, final String message) {
        // Delivery is handed to ThreadManager instead of calling the owner inside onFailure. The
        // result object is dropped.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                owner.deliverFailure(listener, statusCode, message);
            }
        });
    }
}
