package unnamed;

/**
 * The BLE connection classes log through this name; it is Logger2's static log front.
 */
public final class LogUtil extends Logger2 {
    private LogUtil() {
    }
}
