/*
 * Carries one failure report from HwResultForwarder to a ThreadManager thread. run passes the
 * forwarder's owner and listener, plus the stored code, data and message, to the static
 * ResultNotifier.dispatchResult.
 */
package unnamed;

final class HwResultRunnable
		implements Runnable
{
	private HwResultForwarder dispatcher;

	private int code;

	private Object data;

	private String message;

	HwResultRunnable(HwResultForwarder dispatcher, int statusCode, Object data, String message)
	{
		this.dispatcher = dispatcher;
		this.code = statusCode;
		this.data = data;
		this.message = message;
	}

	@Override
	public final void run()
	{
		ResultNotifier.dispatchResult(dispatcher.owner, dispatcher.listener, code, data,
                message);
	}
}
