/*
 * Callback for a lock's status changes and for data from a gateway.
 */
package unnamed;

public interface ConnectionListener {

    void onStatusChanged(AbstractLockInfo lockInfo);

    void onDataReceived(Gateway gateway);
}
