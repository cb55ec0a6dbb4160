package unnamed;

final class ByteResultSuccessRunnable
        implements Runnable
{
    private ByteResultSuccessCallback callback;

    private int statusCode;

    private Object result;

    private String message;

    ByteResultSuccessRunnable(ByteResultSuccessCallback callback, int statusCode, Object result, String message)
    {
        this.callback = callback;
        this.statusCode = statusCode;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run()
    {
        callback.owner.deliverSuccess(callback.listener, statusCode, result, message);
    }
}
