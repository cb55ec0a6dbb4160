/*
 * Converts lock descriptions to and from an AES-encrypted JSON string, keyed by the first 16 bytes
 * of Singleton's secretKey. The constructor turns the string into bytes, pads and decrypts them,
 * then parses the JSON into the package-private fields; it picks the lock or gateway layout by
 * which keys are present. encryptLockInfo goes the other way: it builds JSON from a LockBase
 * subtype and encrypts it. Both directions zero-pad to a multiple of 16 and use ECB without cipher
 * padding, so the trailing zeros survive decryption and are cut off at the last closing brace.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.json.JSONTokener;

import com.sellaren.ulocksdk.util.ByteUtils;

public final class LockConfig {
    /**
     * Holds int_lock_type after parsing, or 4 for a gateway; -1 only before a type has been read.
     */
    int lockType = -1;
    String lockName;
    byte[] broadcastId;
    String ownerId;
    byte[] key;
    String random;
    Long startTime;
    Long endTime;

    public LockConfig(String data) throws Exception {
        String keyString = Singleton.getInstance().secretKey;
        byte[] keyBytes = keyString.getBytes();
        byte[] aesKey = new byte[16];
        // The secret key string must give at least 16 bytes, or the copy throws; any extra bytes
        // are ignored.
        System.arraycopy(keyBytes, 0, aesKey, 0, 16);

        byte[] content = ByteUtils.stringToBytes(data);
        // Rounds up to the next full 16-byte block and always adds one: 20 bytes become 32, and
        // exactly 32 bytes become 48.
        int length = (content.length / 16 + 1) << 4;
        byte[] paddedContent = new byte[length];
        for (int i = 0; i < length; i++) paddedContent[i] = 0x00;
        System.arraycopy(content, 0, paddedContent, 0, content.length);

        content = aesDecrypt(aesKey, paddedContent);

        String content0 = new String(content);
        // The decrypted bytes end with the zero padding, so the text is cut just after the last
        // '}' to leave only the JSON object.
        int index = content0.lastIndexOf('}');

        content0 = content0.substring(0, index + 1);

        JSONTokener tokener = new JSONTokener(content0);
        JSONObject obj = (JSONObject) tokener.nextValue();

        if (obj.has("int_lock_type")) {
            lockType = obj.getInt("int_lock_type");
            lockName = obj.getString("s_lock_name");
            broadcastId = ByteUtils.stringToBytes(obj.getString("s_lock_broadcast_id"));
            ownerId = obj.getString("s_owner_id");
            key = ByteUtils.stringToBytes(obj.getString("s_key"));
            random = obj.getString("s_random");

            // Only type 3 carries a validity window, read as start and end times on top of the
            // common fields.
            switch (lockType) {
                case 3: {
                    startTime = obj.getLong("l_start_time");
                    endTime = obj.getLong("l_end_time");
                    break;
                }
            }
        } else if (obj.has("s_gw_name")) {
            if (obj.has("s_gw_broadcast_id")) {
                lockType = 4;
                lockName = obj.getString("s_gw_name");
                broadcastId = ByteUtils.stringToBytes(obj.getString("s_gw_broadcast_id"));
                ownerId = obj.getString("s_owner_id");
                key = ByteUtils.stringToBytes(obj.getString("s_key"));
                random = obj.getString("s_random");
            } else {
                throw new Exception("unknown device");
            }

        } else {
            throw new Exception("unknown device");
        }
    }

    public static String encryptLockInfo(LockBase lock) {
        String json;
        try {
            JSONObject obj = new JSONObject();

            // Math.random() lies in [0, 1), so this gives a six-digit value from 100000 to 999999;
            // for example, 0.5 gives 550000.
            int rand = (int) ((Math.random() * 9.0 + 1.0) * 100000.0);
            obj.put("s_random", rand);

            obj.put("s_lock_name", lock.getIdString());
            String broadcastId = ByteUtils.bytesToString(lock.getBroadcastCode());
            obj.put("s_lock_broadcast_id", broadcastId);
            obj.put("s_owner_id", lock.getOwnerId());

            // The instanceof order assigns int_lock_type 1 to 4. A LockBase of none of these types
            // is written without a type or key.
            if (lock instanceof SyncedLockInfo) {
                obj.put("int_lock_type", 1);
                String key = ByteUtils.bytesToString(((SyncedLockInfo) lock).getPublicKey());
                obj.put("s_key", key);
            } else if (lock instanceof LockInfoWithKey) {
                obj.put("int_lock_type", 2);
                String key = ByteUtils.bytesToString(((LockInfoWithKey) lock).getKeyBytes());
                obj.put("s_key", key);
            } else if (lock instanceof TimedLockInfo) {
                obj.put("int_lock_type", 3);
                String key = ByteUtils.bytesToString(((TimedLockInfo) lock).data2);
                obj.put("s_key", key);

                obj.put("l_start_time", ((TimedLockInfo) lock).startTime2);
                obj.put("l_end_time", ((TimedLockInfo) lock).endTime);
            } else if (lock instanceof Gateway) {
                obj.put("int_lock_type", 4);
                String key = ByteUtils.bytesToString(((Gateway) lock).getGatewayKey());
                obj.put("s_key", key);
            }
            json = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // aes
        String keyString = Singleton.getInstance().secretKey;
        byte[] keyBytes = keyString.getBytes();
        byte[] aesKey = new byte[16];
        System.arraycopy(keyBytes, 0, aesKey, 0, 16);

        byte[] content = json.getBytes();
        int length = (content.length / 16 + 1) << 4;
        byte[] paddedContent = new byte[length];
        for (int i = 0; i < length; i++) paddedContent[i] = 0x00;
        System.arraycopy(content, 0, paddedContent, 0, content.length);
        return ByteUtils.bytesToString(aesEncrypt(aesKey, paddedContent));
    }

    /**
     * The first argument is the 16-byte key and the second is the data. With NoPadding the data
     * length must be a multiple of 16, and any cipher failure returns null.
     */
    private static byte[] aesEncrypt(byte[] sSrc, byte[] sKey) {
        try {
            SecretKeySpec sm = new SecretKeySpec(sSrc, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sm);
            byte[] encrypted = cipher.doFinal(sKey);

            return encrypted;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mirrors aesEncrypt but in DECRYPT_MODE, with the same argument order and null on any
     * failure.
     */
    private static byte[] aesDecrypt(byte[] sSrc, byte[] sKey) {
        try {
            SecretKeySpec sm = new SecretKeySpec(sSrc, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sm);
            byte[] encrypted = cipher.doFinal(sKey);

            return encrypted;
        } catch (Exception e) {
            return null;
        }
    }
}
