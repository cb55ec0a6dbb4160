/*
 * Builds a POST to the configured base URL plus /hotel/savelock whose JSON body names the hotel,
 * password, room, lock type and the lock's broadcast code as hex; the reply is parsed into an
 * AckResponse.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

import org.json.JSONObject;

public final class SaveLockRequest extends MethodRequest {
    private String hotelId;
    private String password;
    private SyncedLockInfo lock;
    private String roomId;
    private int lockType;

    public SaveLockRequest(String hotelId, String password, SyncedLockInfo lock, String roomId, int lockType) {
        super(2, "POST");
        // The base URL is read at construction, so later changes affect only new requests.
        this.url = ServerConfig.getInstance().baseUrl +  "/hotel/savelock";
        this.hotelId = hotelId;
        this.password = password;
        this.lock = lock;
        this.roomId = roomId;
        this.lockType = lockType;
    }

    @Override
    public final String getBody() {
        String json = null;
        try {
            JSONObject saveLock = new JSONObject();
            saveLock.put("hid", this.hotelId);
            saveLock.put("pwd", this.password);
            saveLock.put("room", this.roomId);
            saveLock.put("lid", ByteUtils.bytesToHex(this.lock.getBroadcastCode()));
            saveLock.put("type", this.lockType);
            json = saveLock.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public final HttpResponse parseResponse(String body) {
        return new AckResponse(this, this.lock, body);
    }
}
