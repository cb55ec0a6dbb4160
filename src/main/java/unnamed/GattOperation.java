/*
 * Records one queued GATT step: its kind, the device address and, depending on the step, a
 * characteristic, a connection sequence id or a connect mode. The three public constructors each
 * fill the fields one kind of step uses. Fields a constructor is not given are set to null or 0,
 * and no field changes after construction.
 */
package unnamed;

/**
 * One step queued on BleService. Only one runs at a time; the next starts when the GATT callback
 * for the current one arrives.
 */
public final class GattOperation {

    public enum GattOperationType {
        CONNECT_GATT,
        DISCOVER_SERVICE,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        CHARACTERISTIC_NOTIFICATION,
        CHARACTERISTIC_INDICATION,
        CHARACTERISTIC_STOP_NOTIFICATION
    }

    public final GattOperationType type;
    public final String address;
    public final GattWriter characteristic;
    public final String connectionSequenceId;
    public final int connectMode;

    /**
     * For steps on a characteristic with no sequence id; the sequence id is null and the connect
     * mode is 0.
     */
    public GattOperation(GattOperationType type, String address, GattWriter characteristic) {
        this(type, address, characteristic, null, 0);
    }

    /**
     * For steps on a characteristic that belong to a connection sequence; the connect mode is 0.
     */
    public GattOperation(GattOperationType type, String address, GattWriter characteristic, String connectionSequenceId) {
        this(type, address, characteristic, connectionSequenceId, 0);
    }

    /**
     * For steps that need only an address and a connect mode; the characteristic and sequence id
     * are null.
     */
    public GattOperation(GattOperationType type, String address, int connectMode) {
        this(type, address, null, null, connectMode);
    }

    private GattOperation(GattOperationType type, String address, GattWriter characteristic,
                          String connectionSequenceId, int connectMode) {
        this.type = type;
        this.address = address;
        this.characteristic = characteristic;
        this.connectionSequenceId = connectionSequenceId;
        this.connectMode = connectMode;
    }

    @Override
    public String toString() {
        // Only the type and the address appear, for example "WRITE_CHARACTERISTIC " followed by
        // the address; the characteristic and mode are left out.
        return type + " " + address;
    }
}
