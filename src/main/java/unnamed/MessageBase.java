package unnamed;

public abstract class MessageBase
{
    protected String message;

    public final String getMessage()
    {
        return message;
    }
}
