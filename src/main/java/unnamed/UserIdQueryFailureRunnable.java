/*
 * Carries one failed user-id query to a ThreadManager thread. run passes it to the owner's
 * deliverFailure, which drops the first reply byte and reports code 1.
 */
package unnamed;

final class UserIdQueryFailureRunnable
		implements Runnable
{
	private UserIdQueryFailureCallback callback;
	
	private int statusCode;
	
	private Object result;
	
	private String message;

	UserIdQueryFailureRunnable(UserIdQueryFailureCallback callback, int statusCode, Object result, String message)
	{
		this.callback = callback;
		this.statusCode = statusCode;
		this.result = result;
		this.message = message;
	}
	
	@Override
	public final void run()
	{
		callback.owner.deliverFailure(callback.listener, statusCode, result, message);
	}
}
