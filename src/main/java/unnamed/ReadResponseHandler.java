/*
 * Holds a context and declares ReadListener, which receives a read's status, code, payload bytes
 * and message.
 */
package unnamed;

import android.content.Context;

public class ReadResponseHandler extends MessageBase {
    public static final String logTag = "ei";
    public Context context;

    public ReadResponseHandler(Context context) {
        this.context = context;
    }

    public interface ReadListener {
        void onResponse(int status, int code, byte[] data, String message);
    }

}
