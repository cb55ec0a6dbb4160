package unnamed;

/**
 * A scan callback that can be told to ignore further results, for when the platform's stopScan
 * still delivers some.
 */
public interface StoppableScanCallback {
    void stop();
}
