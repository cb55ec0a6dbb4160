/*
 * Carries one successful user-id reply to a ThreadManager thread. run passes it to the owner's
 * deliverSuccess, which drops the first reply byte and reports code 0.
 */
package unnamed;

final class UserIdQuerySuccessRunnable
		implements Runnable
{
	private UserIdQuerySuccessCallback callback;
	
	private int statusCode;
	
	private Object result;
	
	private String message;

	UserIdQuerySuccessRunnable(UserIdQuerySuccessCallback callback, int statusCode, Object result, String message)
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
