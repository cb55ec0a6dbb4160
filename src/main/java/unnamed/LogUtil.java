package unnamed;

/**
 * The BLE connection classes log through this name; it is Logger's static log front.
 */
public final class LogUtil extends Logger {
    private LogUtil() {
    }
}
