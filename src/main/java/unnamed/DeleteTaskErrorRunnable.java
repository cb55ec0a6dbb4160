/*
 * Carries a delete task's failure code and message to a ThreadManager thread. run calls the
 * owner's deliverFailure, which reports code 1 to the stored listener.
 */
package unnamed;

final class DeleteTaskErrorRunnable
        implements Runnable
{
    private DeleteTaskErrorCallback callback;

    private int statusCode;

    private String message;

    DeleteTaskErrorRunnable(DeleteTaskErrorCallback callback, int statusCode, String message)
    {
        this.callback = callback;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public final void run()
    {
        callback.owner.deliverFailure(callback.listener, statusCode, message);
    }
}
