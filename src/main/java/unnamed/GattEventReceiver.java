/*
 * Routes GATT broadcasts to a single BaseBleConnection. Each connection registers its own
 * receiver, so the ADDRESS filter makes every receiver act only on events for its own device. The
 * action string then selects the matching callback.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class GattEventReceiver extends BroadcastReceiver {

    private BaseBleConnection connection;

    GattEventReceiver(BaseBleConnection connection) {

        this.connection = connection;
    }

    public final void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        // The comparison is made on the connection's address, so a broadcast without an ADDRESS
        // extra is ignored.
        if (!this.connection.address.equals(bundle.getString("ADDRESS"))) {
            return;
        }

        // Unrecognised actions fall through every branch and have no effect.
        String event = intent.getAction();

        if (event.equals("com.sellaren.ulocksdk.core.ble.gatt_connected")) {
            this.connection.onGattConnected(bundle);
        } else if (event.equals("com.sellaren.ulocksdk.core.ble.gatt_disconnected")) {
            this.connection.onGattDisconnected(bundle);
        } else if (event.equals("com.sellaren.ulocksdk.core.ble.service_discovered")) {
            this.connection.onServicesDiscovered(bundle);
        } else if (event.equals("com.sellaren.ulocksdk.core.ble.characteristic_notification")) {
            this.connection.onTxNotificationChanged(bundle);
        } else if (event.equals("com.sellaren.ulocksdk.core.ble.characteristic_write")) {
            this.connection.onCharacteristicWritten(bundle);
        } else if (event.equals("com.sellaren.ulocksdk.core.ble.characteristic_changed")) {
            this.connection.onCharacteristicChanged(bundle);
        }

    }
}
