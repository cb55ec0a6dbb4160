/*
 * Holds a context and declares WriteListener, which receives a write's status, code, payload bytes
 * and message.
 */
package unnamed;

import android.content.Context;

public class WriteResponseHandler extends MessageBase {
    public static final String logTag = "en";
    public Context context;

    public WriteResponseHandler(Context context) {
        this.context = context;
    }

    public interface WriteListener {
        void onResponse(int status, int code, byte[] data, String message);
    }

}
