/*
 * Closes a stream in cleanup code where a failing close must not replace an earlier result or
 * exception; null is accepted.
 */
package cn.jpush.android.http;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    private IoUtils() {
    }

    /** Closes the stream, ignoring null and errors. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
