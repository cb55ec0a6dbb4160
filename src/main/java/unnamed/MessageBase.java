package unnamed;

public abstract class MessageBase
{
    protected String message;

    public final String getMessage()
    {
        return message;
    }

    /**
     * Why the helper could not start its task: its own message, else the scheduler's last one.
     */
    public final String getErrorMessage()
    {
        if (message != null) {
            return message;
        }
        return TaskScheduler.getInstance().getLastMessage();
    }
}
