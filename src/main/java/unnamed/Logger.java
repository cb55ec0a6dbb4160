package unnamed;

import android.util.Log;

/**
 * Static log front of the SDK (not com.alvanex.Logger). Every method takes the tag first and
 * joins the remaining parts into one message. Nothing is written until setEnabled(true).
 */
public class Logger {
    private static volatile boolean enabled = false;

    protected Logger() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isLoggable() {
        return enabled;
    }

    public static boolean isDebug() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    private static String join(String[] parts, int from) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (int i = from; i < parts.length; i++) {
                builder.append(parts[i]);
            }
        }
        return builder.toString();
    }

    public static void verbose(String tag, String... parts) {
        if (enabled) Log.v(tag, join(parts, 0));
    }

    public static void debug(String tag, String... parts) {
        if (enabled) Log.d(tag, join(parts, 0));
    }

    public static void info(String tag, String... parts) {
        if (enabled) Log.i(tag, join(parts, 0));
    }

    public static void warn(String tag, String... parts) {
        if (enabled) Log.w(tag, join(parts, 0));
    }

    public static void error(String tag, String... parts) {
        if (enabled) Log.e(tag, join(parts, 0));
    }

    public static void e(String tag, String... parts) {
        error(tag, parts);
    }

    /**
     * Debug output whose first part is the tag.
     */
    public static void log(String... parts) {
        if (!enabled || parts == null || parts.length == 0) return;
        Log.d(parts[0], join(parts, 1));
    }
}
