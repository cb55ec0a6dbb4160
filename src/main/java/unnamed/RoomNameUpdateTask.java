package unnamed;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Helper of LockSdk.updateRoomName: saves the room of an owner lock on the lock server
 * (SaveLockRequest, in the keeper's account) on a worker thread and reports the server's ack.
 */
public class RoomNameUpdateTask extends MessageBase {
    static final String logTag = "ew";

    public final boolean start(String keeperId, String keeperSecret, ActivatedLock lock, String roomName,
                               final RoomNameListener listener) {
        Object device = LockManager.getInstance().getDeviceFor(lock);
        if (!(device instanceof SyncedLockInfo)) {
            this.message = "Only an owner lock has a room: " + lock.getDeviceName();
            return false;
        }
        if (roomName == null || "".equals(roomName)) {
            this.message = "No room name.";
            return false;
        }

        final SaveLockRequest request = new SaveLockRequest(keeperId, keeperSecret, (SyncedLockInfo) device, roomName, 0);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpClient(request).execute();
                if (!(response instanceof AckResponse)) {
                    listener.onResult(1, 0, ErrorMessages.getMessage("CommonNetworkNotReady"));
                    return;
                }
                int ack = ((AckResponse) response).getAck();
                if (ack == HttpResponseCodes.responseOk) {
                    listener.onResult(0, 0, "SUCCESS");
                } else {
                    Logger.warn(logTag, "Failed to save the room name, ack: " + ack);
                    listener.onResult(3, ack, HttpResponseCodes.getInstance().getMessage(ack));
                }
            }
        });
        return true;
    }

    /**
     * Status 0 for a success, 1 without a server response, 3 when the server refused (code is the
     * server's ack).
     */
    public interface RoomNameListener {
        void onResult(int status, int code, String message);
    }
}
