/*
 * Success listener for a UserIdQueryHelper task. It queues a UserIdQuerySuccessRunnable on
 * ThreadManager with the code, the raw result and the message, so that deliverSuccess can trim the
 * reply there.
 */
package unnamed;

final class UserIdQuerySuccessCallback
		implements LockTask.SuccessListener
{
	final UserIdQueryHelper owner;
	
	final UserIdQueryHelper.UserIdQueryCallback listener;

	UserIdQuerySuccessCallback(UserIdQueryHelper owner, UserIdQueryHelper.UserIdQueryCallback listener)
	{
		this.owner = owner;
		this.listener = listener;
	}
	
	@Override
	public final void onSuccess(int statusCode, Object result, String message)
	{
		ThreadManager.getInstance()
				.execute(new UserIdQuerySuccessRunnable(this, statusCode, result, message));
	}
}
