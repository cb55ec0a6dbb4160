/*
 * A BaseDevice built from scan data and named at construction.
 */
package unnamed;

public final class ScannedDevice extends BaseDevice {

    public ScannedDevice(byte[] data, String name, int type) {
        super(data, type);
        super.setName(name);
    }

}
