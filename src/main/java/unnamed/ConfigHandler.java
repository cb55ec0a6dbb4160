/*
 * Declares ConfigListener, the callback that reports a configuration task's status, code and
 * message.
 */
package unnamed;

public class ConfigHandler extends MessageBase {
    public static final String logTag = "ex";

    public interface ConfigListener {
        void onResult(int status, int code, String message);
    }

}
