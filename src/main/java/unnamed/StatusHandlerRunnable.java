/*
 * Runnable that passes a success message to its callback's owner through deliverSuccess, together
 * with that callback's listener, once an executor runs it.
 */
package unnamed;

final class StatusHandlerRunnable implements Runnable {
    private final StatusHandlerCallback callback;
    private final String message;

    StatusHandlerRunnable(StatusHandlerCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.owner.deliverSuccess(callback.listener, message);
    }
}
