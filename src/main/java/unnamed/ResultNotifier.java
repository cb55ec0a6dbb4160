/*
 * Holds a Context for its subclasses, and its static dispatchResult strips the first byte of a raw
 * reply before passing status, code, data and message to a ResultListener.
 */
package unnamed;

import android.content.Context;

/**
 * Helper of LockSdk.readLogs: hands the lock's reply, without its leading status byte, to a
 * ResultListener.
 */
public class ResultNotifier extends MessageBase {
    public static final String logTag = "ek";
    public Context context;

    public ResultNotifier(Context context) {
        this.context = context;
    }

    /**
     * Status 0 for a success, 1 for a failure.
     */
    static void dispatchResult(ResultNotifier owner, ResultListener listener, int status, int code, Object data, String message) {
        byte[] actualData = null;
        // Only a byte array of two or more bytes is trimmed, so a reply such as {0x00, 0x05, 0x06}
        // arrives as {0x05, 0x06}. A null value, an object that is not a byte array, or a one-byte
        // reply all arrive as null data.
        if (data instanceof byte[] && ((byte[]) data).length > 1) {
            byte[] raw = (byte[]) data;
            actualData = new byte[raw.length - 1];
            System.arraycopy(raw, 1, actualData, 0, raw.length - 1);
        }
        listener.onResult(status, code, actualData, message);
    }

    /**
     * Shorthand that reports with status 1.
     */
    static void dispatchResult(ResultNotifier owner, ResultListener listener, int code, Object data, String message) {
        dispatchResult(owner, listener, 1, code, data, message);
    }

    public interface ResultListener {
        void onResult(int status, int code, byte[] data, String message);
    }
}
