/*
 * Failure listener that reposts a task failure to ThreadManager as a HwResultRunnable. That
 * runnable hands code, result and message to ResultNotifier.dispatchResult, together with the
 * owner and listener kept here.
 */
package unnamed;

public final class HwResultForwarder
		implements LockTask.FailureListener
{
	final ResultNotifier owner;
	
	final ResultNotifier.ResultListener listener;
	
	public HwResultForwarder(ResultNotifier owner, ResultNotifier.ResultListener listener)
	{
		this.owner = owner;
		this.listener = listener;
	}
	
	@Override
	public final void onFailure(int code, Object result, String message)
	{
		ThreadManager.getInstance().execute(new HwResultRunnable(this, code, result, message));
	}
}
