package unnamed;

public final class ByteResultSuccessCallback
        implements LockTask.SuccessListener
{
    final ByteResultTask owner;

    final ByteResultTask.ByteResultCallback listener;

    public ByteResultSuccessCallback(ByteResultTask owner, ByteResultTask.ByteResultCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int statusCode, Object result, String message)
    {
        ThreadManager.getInstance()
                .execute(new ByteResultSuccessRunnable(this, statusCode, result, message));
    }
}
