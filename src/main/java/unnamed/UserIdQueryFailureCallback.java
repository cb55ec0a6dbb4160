/*
 * Failure listener for a UserIdQueryHelper task. It queues a UserIdQueryFailureRunnable on
 * ThreadManager with the code, the raw result and the message, so that deliverFailure can trim the
 * reply there.
 */
package unnamed;

final class UserIdQueryFailureCallback
		implements LockTask.FailureListener
{
	final UserIdQueryHelper owner;
	
	final UserIdQueryHelper.UserIdQueryCallback listener;

	UserIdQueryFailureCallback(UserIdQueryHelper owner, UserIdQueryHelper.UserIdQueryCallback listener)
	{
		this.owner = owner;
		this.listener = listener;
	}
	
	@Override
	public final void onFailure(int statusCode, Object result, String message)
	{
		ThreadManager.getInstance()
				.execute(new UserIdQueryFailureRunnable(this, statusCode, result, message));
	}
}
