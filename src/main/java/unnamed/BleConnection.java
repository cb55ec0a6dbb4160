package unnamed;

/**
 * One BLE link held by UartBaseService.
 */
public interface BleConnection {

    boolean connect();

    void disconnect(long timeout);

    void close();

    int getConnectionState();

    long getConnectionId();
}
