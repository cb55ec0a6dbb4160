/*
 * Talks to a Bluetooth LE door lock over one characteristic, using command frames that begin with
 * the bytes "bic". It scans for a device and connects through the shared BLE manager. It then
 * binds write and notify channels and, once notifications are on, starts the operation described
 * by the current BluetoothBean. Outgoing frames come from the *Frame builders and go through
 * writeFrame, which writes them on one background thread in chunks of at most 16 bytes. Incoming
 * packets are put back together in notifyDataCallback up to the declared length and handled by
 * command id. Keyed operations go select key, then an optional time sync, then dispatchBean, and
 * every outcome goes to the static web view as a JSON event.
 */
package com.britevio.eccalc.ichat.util;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briribex.common.util.DateUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.org.widget.webview.EcWebView;
import com.britevio.eccalc.ichat.bean.BluetoothBean;
import com.britevio.eccalc.ichat.bean.DoorUnlockBean;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only one session state exists per instance: one device mirror, one partial reply, and the keys
 * taken from the last key-selection reply. getInstance hands out the same object to every caller,
 * so all callers share that session.
 */
public class BleLockController {

    private Context context;

    /**
     * Every result event goes to this web view. Each send checks it for null first, so with no web
     * view attached, results are only logged or dropped.
     */
    public static EcWebView webView;
    private static BleLockController instance;
    /**
     * Virtual key computed from the last select-key reply (id 6). It is later reused by the
     * time-sync reply (0x02) and by the validity step after a key is created or updated
     * (0x07/0x09), all of which arrive after that reply.
     */
    private  static com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer virtualKeyBuf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
    /**
     * Temporary key derived in the select-key reply handler. When the lock's clock needs
     * resetting, it is replayed to dispatchBean once the time-sync reply (0x02) comes back.
     */
    private  static com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer tempKeyBuf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
    /**
     * Collects the notification packets of one reply. It is cleared and restarted each time a
     * packet with the "bic" header arrives, so a new reply drops any unfinished one.
     */
    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer receiveBuffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
    /**
     * Set when a connection succeeds. writeFrame drops frames while this is null, and its worker
     * thread writes every chunk through it.
     */
    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.DeviceMirror gattConnection;
    /**
     * A single worker thread, so queued frames go out in order and the chunks of one frame never
     * mix with those of another.
     */
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Total length of the reply being built: byte 4 of the header plus the 8 header bytes. It is
     * set back to 0 after a valid complete reply, so trailing non-header packets cannot complete a
     * second reply.
     */
    private int expectedLength;

    /**
     * The pending operation. Its type decides what is sent once notifications are on, which
     * branches the reply handlers take, and under which event name errors are reported.
     */
    private BluetoothBean currentBean;

    /**
     * Creates the shared controller on the first call and returns the same one after that.
     */
    public static BleLockController getInstance() {
        if (instance == null) {
            instance = new BleLockController();
        }
        return instance;
    }
    /**
     * Set this before connecting. If it is null, enabling notifications sends nothing, and the
     * reply handlers that need it return early.
     */
    public void setCurrentBean(BluetoothBean currentBean) {
        this.currentBean = currentBean;
    }

    public BluetoothBean getCurrentBean() {
        return currentBean;
    }

    /**
     * If this is empty, the first device found is reported to the web view and scanning stops.
     * Otherwise scanning goes on until a device with this name, compared without regard to case,
     * is found and connected.
     */
    public String targetDeviceName;
    public static boolean connecting = false;
    /**
     * The 16-bit service 0xFFF0 written in full with the Bluetooth base UUID. The characteristic
     * 0xFFF1 below carries both writes and notifications.
     */
    public static UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID characteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor UUID (0x2902).
     */
    public static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * The device whose name matched targetDeviceName during the last scan; it is the one passed to
     * connect.
     */
    private BluetoothLeDevice matchedDevice = null;
    private List<BluetoothLeDevice> scannedDevices = new ArrayList<>();
    private List<DoorUnlockBean> unlockRecords = new ArrayList<>();

    /**
     * Keeps the context and configures the shared manager before initialising it. Scan repeat
     * interval is -1, connect and operate timeouts are 5000, scan timeout is 10000, connects and
     * operations retry three times 1000 apart, and up to three connections are allowed. Call this
     * before startScan, connect or connectByAddress.
     */
    public void init(Context context) {
        this.context = context;
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.config()
                .setScanRepeatInterval(-1).setConnectTimeout(5000).setScanTimeout(10000).setOperateTimeout(5000)
                .setConnectRetryCount(3).setConnectRetryInterval(1000)
                .setOperateRetryCount(3).setOperateRetryInterval(1000)
                .setMaxConnectCount(3);
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().init(context);
    }

    /**
     * Marks the first packet of a reply. It needs at least 5 bytes, so that byte 4 with the
     * payload length can be read, and the "bic" magic. Packets that fail this check are appended
     * as continuations of the current reply.
     */
    private static boolean hasBicHeader(byte[] data) {
        if (data == null || data.length < 5) return false;
        return data[0] == 'b' && data[1] == 'i' && data[2] == 'c';
    }

    /**
     * Checks a fully assembled reply. It needs at least 9 bytes, so the command id at 7 and the
     * return value at 8 exist, plus the "bic" magic, byte 3 equal to 108 and byte 6 equal to 33.
     * Replies that fail are ignored and no event is sent.
     */
    private static boolean isValidResponse(byte[] data) {
        if (data == null || data.length < 9) return false;
        if ((data[0] != 'b' || data[1] != 'i' || data[2] != 'c')) return false;
        if (data[3] != 108) return false;
        return data[6] == 33;
    }

    /**
     * Produces a log string: each byte becomes two uppercase hex digits and a space, so {0x0A,
     * 0xFF} gives "0A FF ". The & 0xFF stops a negative byte from turning into eight hex digits.
     */
    private static String formatHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Puts the input at the right end of an 8-byte big-endian array, so {0x01, 0x02} becomes 00 00
     * 00 00 00 00 01 02. Input longer than 8 bytes gives arraycopy a negative target offset, and
     * it throws.
     */
    private static byte[] toPaddedBytes(byte[] input) {
        String hexStr = bytesToHex(input);
        if (hexStr.length() % 2 != 0) {
            hexStr = "0" + hexStr;
        }
        byte[] raw = hexToBytes(hexStr);
        byte[] padded = new byte[8];
        if (raw.length != 0) {
            System.arraycopy(raw, 0, padded, padded.length - raw.length, raw.length);
        }
        return padded;
    }

    /**
     * Returns whole minutes since the Unix epoch as a decimal string (milliseconds divided by
     * 60000), so 120000 ms gives "2". This is the minute unit that the record decoder multiplies
     * back by 60000.
     */
    public String currentMinuteString() {
        long millis = System.currentTimeMillis();
        long seconds = millis / (60 * 1000);
        return String.valueOf(seconds);
    }

    /**
     * Turns a decimal string into an 8-byte big-endian value: "300" becomes hex "12c", padded to
     * "012c", giving 00 00 00 00 00 00 01 2C. A null or non-numeric string throws
     * NumberFormatException. A negative value gives 16 hex digits, which still fill exactly 8
     * bytes.
     */
    public static byte[] timestampToBytes(String timestampStr) {
        String hex = Long.toHexString(Long.valueOf(timestampStr));
        // Adds a leading zero to an odd-length hex string so that hexToBytes reads complete pairs;
        // "12c" would otherwise lose its last digit.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] raw = hexToBytes(hex);
        byte[] padded = new byte[8];
        if (raw.length != 0) {
            System.arraycopy(raw, 0, padded, padded.length - raw.length, raw.length);
        }
        return padded;
    }


    /**
     * Compares the phone time string with the lock's 8-byte time as numbers and reports drift
     * greater than 5. For example, "1000" against lock bytes worth 997 is 3 apart and in sync,
     * while 1006 would need a resync. A lock value with its top bit set has 16 hex digits above
     * Long.MAX_VALUE, and parseLong throws.
     */
    private boolean isClockOutOfSync(String git, byte[] byteTime) {
        String gitTime = bytesToHex(timestampToBytes(git));
        String byTime = bytesToHex(byteTime);
        long gt = Long.parseLong(gitTime, 16);
        long lt = Long.parseLong(byTime, 16);
        if (Math.abs(gt - lt) > 5) return true;
        return false;
    }

    /**
     * Reads the string two hex digits at a time. Since length/2 rounds down, a trailing odd digit
     * is ignored. A null or blank string gives an empty array.
     */
    private static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.trim().equals("")) return new byte[0];
        byte[] bs = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
            bs[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return bs;
    }

    /**
     * Lowercase hex with no separators and two digits per byte, so the result can go straight into
     * Long.parseLong(…, 16).
     */
    private static String bytesToHex(byte[] bs) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            String hex = Integer.toHexString(bs[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Adds the bytes as unsigned values. Its one caller uses it to test the lock's time for all
     * zeros, because any non-zero byte makes the sum positive.
     */
    private int sumBytes(byte[] array) {
        int sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += toUnsigned(array[i]);
        }
        return sum;
    }




    public void disconnect() {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().disconnect();
    }

    /**
     * Both connect paths share connectCallback, so a successful connection always goes on to bind
     * channels and start the operation in currentBean.
     */
    public void connect(BluetoothLeDevice bluetoothLeDevice){
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().connect(bluetoothLeDevice, connectCallback);
    }
    public void connectByAddress(String mac){
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().connectByMac(mac, connectCallback);
    }

    public void release() {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().clear();
    }

    /**
     * Wraps the data as command id 10. The payload must be exactly 16 bytes; any other length
     * sends a 24-byte frame of 0xFF with no header instead.
     */
    public void sendRaw(byte[] data) {
        sendOpenLockFrame(data);
    }

    public void requestVersion() {
        sendVersionRequest();
    }

    /**
     * Sends the header-only command with id 3. Its reply is decoded as unlock records by the 0x03
     * branch of notifyDataCallback.
     */
    public void clearUnlockRecords() {
        sendClearRecords();
    }

    /**
     * Sends the header-only command with id 4. The 0x03 reply handler calls this again after
     * reporting each batch of records.
     */
    public void requestUnlockRecords() {
        sendGetRecords();
    }

    /**
     * Payload is key, key number, start, end. setKeyValidityFrame accepts only 33 bytes, which a
     * 16-byte key plus two 8-byte times from timestampToBytes give (16 + 1 + 8 + 8). Any other
     * size sends 41 bytes of 0xFF.
     */
    public void sendKeyWithTime(byte[] key, byte keyNumber, byte[] startTime, byte[] endTime) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        buffer.append(keyNumber);
        buffer.append(startTime);
        buffer.append(endTime);
        sendSetKeyValidity(buffer.toByteArray());
    }

    /**
     * The reply to this command (id 6) carries the encrypted temporary key that every keyed
     * operation in dispatchBean depends on.
     */
    public void selectKey(byte keyNumber) {
        System.out.println("钥匙号： " + toUnsigned(keyNumber));
        sendSelectKey(keyNumber);
    }

    /**
     * Layout is key, encrypted virtual key, encrypted original key, number, type. createKeyFrame
     * requires exactly 50 bytes, which is what 16-byte arrays give (16 + 16 + 16 + 1 + 1); any
     * other total sends 58 bytes of 0xFF.
     */
    public void sendCreateKey(byte[] key, byte keyNumber, byte keyType, byte[] encryptedVirtualKey, byte[] encryptedOriginalKey) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        buffer.append(encryptedVirtualKey);
        buffer.append(encryptedOriginalKey);
        buffer.append(keyNumber);
        buffer.append(keyType);
        sendCreateKeyFrame(buffer.toByteArray());
    }

    /**
     * Same 50-byte layout as sendCreateKey, but sent as command id 9, whose reply is handled by
     * the 0x09 branch.
     */
    public void sendUpdateKey(byte[] key, byte keyNumber, byte keyType, byte[] encryptedVirtualKey, byte[] encryptedOriginalKey) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        buffer.append(encryptedVirtualKey);
        buffer.append(encryptedOriginalKey);
        buffer.append(keyNumber);
        buffer.append(keyType);
        sendUpdateKeyFrame(buffer.toByteArray());
    }

    /**
     * A 16-byte key plus a one-byte number gives the 17 bytes that deleteKeyFrame requires.
     */
    public void sendDeleteKey(byte[] key, byte keyNumber) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        buffer.append(keyNumber);
        sendDeleteKeyFrame(buffer.toByteArray());
    }

    /**
     * Sends the header-only command with id 11. The 0x0B reply handler reports byte 9 of its reply
     * as "electricity".
     */
    public void unlockDoor() {
        sendUnlockFrame();
    }

    /**
     * The key alone is the payload and must be 16 bytes for unbindFrame (id 12). The reply is
     * reported as factorySettingRecv.
     */
    public void sendUnbind(byte[] key) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        sendUnbindFrame(buffer.toByteArray());
    }

    /**
     * unbindFrame's sibling addFingerprintFrame requires 18 bytes, so a 16-byte key needs a 2-byte
     * index. The 0x0D reply then starts polling with sendQueryResult.
     */
    public void sendAddFingerprint(byte[] key, byte[] fingerprintIndex) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        buffer.append(fingerprintIndex);
        sendAddFingerprintFrame(buffer.toByteArray());
    }

    /**
     * Key, index and mode must total 20 bytes, for example 16 + 2 + 2. The 0x0E reply then starts
     * polling with sendQueryResult.
     */
    public void sendDeleteFingerprint(byte[] key, byte[] index, byte[] mode) {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append(key);
        buffer.append(index);
        buffer.append(mode);
        sendDeleteFingerprintFrame(buffer.toByteArray());
    }

    /**
     * Sends command id 15. The 0x0F reply handler sends it again for as long as the lock answers
     * with result 0xFF.
     */
    public void sendQueryResult() {
        sendQueryResultFrame();
    }


    /**
     * Reads bytes as an unsigned big-endian number through a hex string, so {0x00, 0x00, 0x01,
     * 0x00} gives "00000100", which is 256. Four bytes always fit in a positive long.
     */
    private long bytesToLongHex(byte[] bytes) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        char[] result = new char[bytes.length << 1];
        int index = 0;
        for (int i = 0; i < bytes.length; i++) {
            result[index++] = chars[(bytes[i] & 0xF0) >>> 4];
            result[index++] = chars[bytes[i] & 0x0F];
        }
        return Long.parseLong(new String(result), 16);
    }


    /**
     * Packs a string of decimal digits into a 16-byte block, one digit value per byte, with the
     * rest set to 0xFF. "1234" gives 01 02 03 04 followed by twelve FF. A non-digit throws
     * NumberFormatException, and more than 16 characters index past the array.
     */
    public byte[] digitsToBytes(String digits) {
        int len = (digits).length();
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buffer = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
        buffer.append((byte) -1, 16);
        byte[] pretreatment = buffer.toByteArray();

        for (int i = 0; i < len; i++) {
            String item = digits.substring(i, i + 1);
            pretreatment[i] = (byte) Integer.parseInt(item);
        }
        return pretreatment;
    }

    /**
     * Derives a numeric code from a key and a time. The time is placed right-aligned in 8 bytes,
     * copied into the first half of a zeroed 16-byte block and encrypted with AesCipher. The four
     * 4-byte words of the result are read as unsigned numbers and summed, and the sum is reduced
     * modulo 1,000,000.
     */
    public String generateDynamicPassword(byte[] key, byte[] timeSeconds) {
        byte[] time8 = toPaddedBytes(timeSeconds);
        byte[] input16 = new byte[16];
        System.arraycopy(time8, 0, input16, 0, 8);
        byte[] encrypted = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(key, input16);
        byte[] tmp = new byte[4];

        System.arraycopy(encrypted, 0, tmp, 0, 4);
        long p1 = bytesToLongHex(tmp);
        System.arraycopy(encrypted, 4, tmp, 0, 4);
        long p2 = bytesToLongHex(tmp);
        System.arraycopy(encrypted, 8, tmp, 0, 4);
        long p3 = bytesToLongHex(tmp);
        System.arraycopy(encrypted, 12, tmp, 0, 4);
        long p4 = bytesToLongHex(tmp);

        // Four values below 2^32 add up to less than 2^34, so the long cannot overflow. The result
        // is not zero-padded: a sum of 3,000,042 gives "42".
        long sum = (p1 + p2) + (p3 + p4);
        long mod = sum % 1000000;
        return String.valueOf(mod);
    }

    /**
     * Uses the standard Base64 alphabet, not the URL-safe one. Invalid input throws
     * IllegalArgumentException.
     */
    public byte[] decodeBase64(String src) {
        return Base64.getDecoder().decode(src);
    }

    public String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Returns a new array on every call, so a caller that changes it does not affect later calls.
     */
    public byte[] getUnlockCode() {
        return new byte[]{0x00, 0x05};
    }

    public byte[] getQueryCode() {
        return new byte[]{0x00, 0x01};
    }

    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.scan.DeviceScanCallback scanCallback = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.scan.DeviceScanCallback(new com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.scan.IScanCallback() {
        @Override
        public void onDeviceFound(final BluetoothLeDevice bluetoothLeDevice) {
            // With no target name, the first device reported ends the scan and its name and MAC go
            // to the web view. With a target name, other devices are ignored and the match is
            // connected straight away.
            System.out.println("找到设备");
            if(StringUtil.isEmpty(targetDeviceName)){
                stopScan();
                if(webView != null){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("returncode",0);
                    jsonObject.put("devicename",bluetoothLeDevice.getName());
                    jsonObject.put("deviceMac",bluetoothLeDevice.getAddress());
                    webView.sendEventCallBack("scanningBluetoothRecv",jsonObject.toJSONString());
                }
            }else {
                // equalsIgnoreCase returns false for a null name, so unnamed devices never match.
                if (targetDeviceName.equalsIgnoreCase(bluetoothLeDevice.getName())) {
                    stopScan();
                    matchedDevice = bluetoothLeDevice;
                    connect(matchedDevice);
                }
            }
        }

        @Override
        public void onScanFinish(com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDeviceStore scanResult) {

            System.out.println("扫描结束");
        }

        @Override
        public void onScanTimeout() {
            System.out.println("扫描超时");
            if(webView != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode",-1);
                String actionType = getRecvActionName();
                webView.sendEventCallBack(actionType, jsonObject.toJSONString());
            }
        }
    });

    /**
     * Clears the scanned-device list and starts scanning with scanCallback.
     */
    public void startScan() {
        scannedDevices.clear();
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().startScan(scanCallback);
    }

    public void stopScan() {
        com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleManager.getInstance().stopScan(scanCallback);
    }

    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IConnectCallback connectCallback = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IConnectCallback() {
        @Override
        public void onConnectSuccess(com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.DeviceMirror bleConnectionCompat) {
            System.out.println("连接成功");
            gattConnection = bleConnectionCompat;
            BluetoothGattService service = gattConnection.getBluetoothGatt().getService(serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel writeRequest = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel.Builder()
                    .setBluetoothGatt(gattConnection.getBluetoothGatt())
                    .setPropertyType(com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.PropertyType.PROPERTY_WRITE)
                    .setServiceUUID(service.getUuid())
                    .setCharacteristicUUID(characteristic.getUuid())
                    .setDescriptorUUID(null)
                    .builder();
            gattConnection.bindChannel(writeCallback, writeRequest);
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel notifyRequest = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel.Builder()
                    .setBluetoothGatt(gattConnection.getBluetoothGatt())
                    .setPropertyType(com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.PropertyType.PROPERTY_NOTIFY)
                    .setServiceUUID(service.getUuid())
                    .setCharacteristicUUID(characteristic.getUuid())
                    .setDescriptorUUID(null)
                    .builder();
            gattConnection.bindChannel(notifyCallback, notifyRequest);
            gattConnection.registerNotify(false);
        }

        @Override
        public void onConnectFailure(com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException exception) {
            System.out.println("连接失败");
            if(webView != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode",-1);
                String actionType = getRecvActionName();
                webView.sendEventCallBack(actionType, jsonObject.toJSONString());
            }
        }

        @Override
        public void onDisconnect(boolean isActiveDisconnected) {
            System.out.println("连接断开");
            if(webView != null){

            }
        }
    };

    /**
     * Write results are never passed to the web view; failures are only logged.
     */
    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback writeCallback = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback() {
        @Override
        public void onSuccess(byte[] data, com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel bleGattCharacter, BluetoothLeDevice bluetoothLeDevice) {
        }

        @Override
        public void onFailure(com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException exception) {
            Log.e("BLE", "bleCallback_write Send onFailure");
        }
    };

    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback notifyCallback = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback() {
        @Override
        public void onSuccess(byte[] data, com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel bleGattCharacter, BluetoothLeDevice bluetoothLeDevice) {
            gattConnection.setNotifyListener(bleGattCharacter.getGattInfoKey(), notifyDataCallback);
            System.out.println("通知成功");
            BluetoothBean bluetoothBean = getCurrentBean();
            if(bluetoothBean != null){
                int type = bluetoothBean.getType();
                if(type == -2){
                    requestVersion();
                }else if(type == -3){ //获取电量
                    unlockDoor();
                }else {
                    String keyNumber = bluetoothBean.getKeyNumber();
                    if(!StringUtil.isEmpty(keyNumber)){
                        // Integer.valueOf throws NumberFormatException on a non-numeric key
                        // number. The byte cast keeps only the low 8 bits, so 256 becomes 0.
                        int position = Integer.valueOf(keyNumber);

                        selectKey((byte) position);
                    }
                }
            }
            if(webView != null){

            }
        }

        @Override
        public void onFailure(com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException exception) {
            Log.e("BLE", "bleCallback_notify Send onFailure");
            if(webView != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode",-1);
                String actionType = getRecvActionName();
                webView.sendEventCallBack(actionType, jsonObject.toJSONString());
            }
        }
    };


    private com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback notifyDataCallback = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IBleCallback() {
        @Override
        public void onSuccess(byte[] data, com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel bleGattCharacter, BluetoothLeDevice bluetoothLeDevice) {
            if (data == null) {
                return;
            }
            // A reply can span several notifications. For example, a first packet with byte 4
            // equal to 26 sets expectedLength to 34, so a 20-byte header packet plus a 14-byte
            // continuation completes it.
            if (hasBicHeader(data)) {
                expectedLength = toUnsigned(data[4]) + 8;
                receiveBuffer.clear();
                receiveBuffer.append(data);
            } else {
                receiveBuffer.append(data);
            }
            // The length must match exactly. If appended packets overshoot, the reply is never
            // handled and waits until the next header packet resets the buffer.
            if (receiveBuffer.length() == expectedLength) { //接收完毕
                if (isValidResponse(receiveBuffer.toByteArray())) {
                    expectedLength = 0;
                    int code = toUnsigned(receiveBuffer.toByteArray()[7]);
                    int returnValue = toUnsigned(receiveBuffer.toByteArray()[8]);
                    // Commands go through when the return value in byte 8 is 0, and id 3 always
                    // goes through because there byte 8 is the first byte of the record start
                    // time.
                    if(returnValue == 0x00 || code ==0x03){
                        switch (code) {
                            case 0x01:
                                // A version reply needs three bytes after byte 8; for example 01
                                // 02 0A gives "1.2.10".
                                if (receiveBuffer.length() < 12) {
                                    break;
                                }
                                int soft1 = toUnsigned(receiveBuffer.toByteArray()[9]);
                                int soft2 = toUnsigned(receiveBuffer.toByteArray()[10]);
                                int soft3 = toUnsigned(receiveBuffer.toByteArray()[11]);
                                String version = soft1 + "." + soft2 + "." + soft3;
                                System.out.println("Version : " + version);
                                if(webView != null){
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("returncode",0);
                                    jsonObject.put("version",version);
                                    webView.sendEventCallBack("getVersionRecv", jsonObject.toJSONString());
                                }
                                break;
                            // The time sync succeeded, so the pending operation resumes with the
                            // keys saved by the select-key reply.
                            case 0x02: //校验时间
                            {
                                System.out.println("校验时间成功");
                                BluetoothBean bluetoothBean = getCurrentBean();
                                if(bluetoothBean == null){
                                    return;
                                }
                                dispatchBean(tempKeyBuf.toByteArray(),virtualKeyBuf.toByteArray(),bluetoothBean);
                            }
                            break;
                            case 0x03: //读取开锁记录
                            {
                                System.out.println("开锁记录获取成功");
                                // Bytes 8 to 15 hold the start time in minutes. Each following
                                // 4-byte record holds the key number, then the key type in the
                                // high nibble of byte 1, then a 20-bit minute offset in the low
                                // nibble and bytes 2 and 3.
                                if (receiveBuffer.length() < 16) {
                                    break;
                                }
                                byte[] dataTime = new byte[8];
                                System.arraycopy(receiveBuffer.toByteArray(), 8, dataTime, 0, 8);
                                System.out.println("时间起点 ：" + formatHex(dataTime));
                                byte[] records = new byte[receiveBuffer.length() - 16];
                                System.arraycopy(receiveBuffer.toByteArray(), 16, records, 0, receiveBuffer.length() - 16);
                                System.out.println("开锁数据包: " + formatHex(records));
                                // Converts minutes to milliseconds for DateUtil, so a start value
                                // of 1 gives 60000 ms.
                                long totalSms = Long.parseLong(bytesToHex(dataTime), 16) * 60 * 1000;
                                String curTime = DateUtil.formatDate(totalSms);
                                JSONArray array = new JSONArray();
                                // i + 3 < length ensures four bytes are available, so 1 to 3
                                // trailing bytes are ignored.
                                for (int i = 0; i + 3 < records.length; ) {
                                    int keyNumber = toUnsigned(records[i]);
                                    int keyType = (records[i + 1] & 0xF0) >> 4;
                                    int time = records[i+1] & 0x0F;
                                    // minutes since the start time, 20 bits big-endian
                                    time = (time << 16) + (toUnsigned(records[i+2]) << 8) + toUnsigned(records[i+3]);
                                    // For example, record bytes 02 31 00 05 give key 2, type 3,
                                    // and an offset of (1 << 16) + 5 = 65541 minutes after the
                                    // start time.
                                    long diffSms = (long) time * 60 * 1000 + totalSms;
                                    String openTime = DateUtil.formatDateMinute(diffSms);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("keyNumber",String.valueOf(keyNumber));
                                    jsonObject.put("keyType ",String.valueOf(keyType));
                                    jsonObject.put("openTime",openTime);
                                    array.add(jsonObject);
                                    i += 4;
                                }

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("returncode",0);
                                jsonObject.put("curTime",curTime);
                                // The records are stored as a JSON-encoded string rather than a
                                // nested array, so the receiver has to parse "data" a second time.
                                jsonObject.put("data",array.toJSONString());
                                System.out.println(jsonObject.toJSONString());
                                if(webView != null){
                                    webView.sendEventCallBack("openUnlockRecordRecv", jsonObject.toJSONString());
                                }
                                // Every records reply is followed by another command with id 4.
                                requestUnlockRecords();
                            }
                            break;
                            case 0x04: //删除开锁记录
                                System.out.println("删除开锁记录");
                                break;
                            case 0x05: //设置钥匙时效
                            {
                                System.out.println("设置电子钥匙时效");
                                BluetoothBean bluetoothBean = getCurrentBean();
                                if(bluetoothBean == null){
                                    return;
                                }
                                int type = bluetoothBean.getType();
                                if(type == 8){//创建钥匙
                                    if(webView != null){

                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("returncode",0);
                                        webView.sendEventCallBack("createKeyRecv", jsonObject.toJSONString());
                                    }
                                }else if(type == 9){//更新钥匙
                                    if(webView != null){
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("returncode",0);
                                        webView.sendEventCallBack("updateKeyRecv", jsonObject.toJSONString());
                                    }
                                }
                            }
                            break;
                            case 0x06: //选择秘钥
                            {
                                BluetoothBean bluetoothBean = getCurrentBean();
                                if(bluetoothBean == null){
                                    return;
                                }
                                String originalkey = bluetoothBean.getOriginalkey();
                                String curTime = bluetoothBean.getCurTime();
                                String virtualkey = bluetoothBean.getVirtualkey();
                                // The reply must reach byte 34: the encrypted temporary key sits
                                // at bytes 9 to 24 and the lock time at bytes 27 to 34. Bytes 25
                                // and 26 are not read.
                                if (receiveBuffer.length() < 35) {
                                    break;
                                }
                                byte[] originalkeyByte = decodeBase64(originalkey);
                                byte[] virtualkeyByte = decodeBase64(virtualkey);
                                byte[] curTimeByte = timestampToBytes(curTime);
                                byte[] encryptedTempKey = new byte[16];
                                System.arraycopy(receiveBuffer.toByteArray(), 9, encryptedTempKey, 0, 16);
                                byte[] dataTime = new byte[8];
                                System.arraycopy(receiveBuffer.toByteArray(), 27, dataTime, 0, 8);
                                int timeTotal = sumBytes(dataTime);


                                // temporary comes from the received block and the bean's original
                                // key, and vbyte from the bean's virtual key and temporary. Both
                                // are stored in the static buffers so the later 0x02, 0x07 and
                                // 0x09 handlers can reuse them.
                                byte[] temporary = com.britevio.eccalc.ichat.bluetooth.AesCipher.decrypt(encryptedTempKey, originalkeyByte);
                                byte[] vbyte = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(virtualkeyByte, temporary);
                                tempKeyBuf.clear();
                                virtualKeyBuf.clear();
                                tempKeyBuf.append(temporary);
                                virtualKeyBuf.append(vbyte);
                                System.out.println("临时秘药： " + formatHex(temporary));
                                System.out.println("虚拟秘药： " + formatHex(vbyte));
                                // An all-zero lock time, or drift greater than 5, triggers a
                                // time-sync frame made of the virtual key plus the 8-byte phone
                                // time (24 bytes if vbyte is 16). Its 0x02 reply then resumes
                                // through dispatchBean.
                                if (timeTotal <= 0) { //时间错误
                                    System.out.println("需要校验时间    2222");
                                    com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer syncData = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
                                    syncData.append(virtualKeyBuf.toByteArray());
                                    syncData.append(curTimeByte);
                                    sendTimeSync(syncData.toByteArray());
                                } else {
                                    if (isClockOutOfSync(curTime, dataTime)) {
                                        System.out.println("需要校验时间    1111");
                                        com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer syncData = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
                                        syncData.append(virtualKeyBuf.toByteArray());
                                        syncData.append(curTimeByte);
                                        sendTimeSync(syncData.toByteArray());
                                    } else {
                                        System.out.println("不需要校验时间    ");
                                        dispatchBean(temporary, vbyte, bluetoothBean);
                                    }
                                }
                            }
                            break;
                            case 0x07: //创建钥匙
                            {
                                System.out.println("创建钥匙");
                                BluetoothBean bluetoothBean = getCurrentBean();
                                if(bluetoothBean == null){
                                    return;
                                }
                                String startTime = bluetoothBean.getStartTime();
                                String endTime = bluetoothBean.getEndTime();
                                if(StringUtil.isEmpty(startTime)){
                                    if(webView != null){

                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("returncode",0);
                                        webView.sendEventCallBack("createKeyRecv", jsonObject.toJSONString());
                                    }
                                    return;
                                }
                                int position = Integer.valueOf(bluetoothBean.getNewKeyNumber());
                                byte[] start = timestampToBytes(startTime);
                                byte[] end = timestampToBytes(endTime);
                                bluetoothBean.setType(8);
                                sendKeyWithTime(virtualKeyBuf.toByteArray(), (byte) position, start, end);
                            }
                            break;
                            case 0x08: //删除钥匙
                                System.out.println("删除钥匙");
                                if(webView != null){
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("returncode",0);
                                    webView.sendEventCallBack("deleteKeyRecv", jsonObject.toJSONString());
                                }
                                break;
                            case 0x09: //更新钥匙
                            {
                                System.out.println("更新钥匙");
                                BluetoothBean bluetoothBean = getCurrentBean();
                                if(bluetoothBean == null){
                                    return;
                                }
                                String startTime = bluetoothBean.getStartTime();
                                String endTime = bluetoothBean.getEndTime();
                                if(StringUtil.isEmpty(startTime)){
                                    if(webView != null){
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("returncode",0);
                                        webView.sendEventCallBack("updateKeyRecv", jsonObject.toJSONString());
                                    }
                                    return;
                                }
                                int position = Integer.valueOf(bluetoothBean.getNewKeyNumber());
                                byte[] start = timestampToBytes(startTime);
                                byte[] end = timestampToBytes(endTime);
                                bluetoothBean.setType(9);
                                sendKeyWithTime(virtualKeyBuf.toByteArray(), (byte) position, start, end);
                            }
                            break;
                            case 0x0A: //开锁
                                System.out.println("开锁");
                                if(webView != null){
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("returncode",0);
                                    webView.sendEventCallBack("openUnlockRecv", jsonObject.toJSONString());
                                }
                                break;
                            case 0x0C: //解绑
                                System.out.println("恢复出厂设置");
                                if(webView != null){
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("returncode",0);
                                    webView.sendEventCallBack("factorySettingRecv", jsonObject.toJSONString());
                                }
                                break;
                            case 0x0D: //添加指纹
                                System.out.println("添加指纹");
                                sendQueryResult();
                                break;
                            case 0x0E: //删除指纹
                                System.out.println("删除指纹");
                                sendQueryResult();
                                break;
                            case 0x0B: //获取电量
                            {
                                // Byte 9 of the reply is reported as the "electricity" value, from
                                // 0 to 255.
                                System.out.println("获取电量");
                                if (receiveBuffer.length() < 10) {
                                    break;
                                }
                                String electricity = String.valueOf(toUnsigned(receiveBuffer.toByteArray()[9]));

                                if(webView != null){
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("returncode",0);
                                    jsonObject.put("electricity",electricity);
                                    webView.sendEventCallBack("getElectricityRecv", jsonObject.toJSONString());
                                }
                            }
                            break;
                            case 0x0F: //获取命令结果
                            {
                                // Byte 11 is the result. 0xFF sends the query again. 0 reports
                                // success as addFingerprintRecv when the type is 6 and as
                                // deleteFingerprintRecv otherwise. Any other value is only logged.
                                System.out.println("获取命令结果");
                                BluetoothBean bluetoothBean = getCurrentBean();
                                if(bluetoothBean == null){
                                    return;
                                }
                                if (receiveBuffer.length() < 12) {
                                    break;
                                }
                                byte high = receiveBuffer.toByteArray()[9];
                                byte low = receiveBuffer.toByteArray()[10];
                                byte resolve = receiveBuffer.toByteArray()[11];
                                int result = toUnsigned(resolve);
                                if (resolve == (byte) 0xFF) {
                                    sendQueryResult();
                                }else if (resolve == 0x00){

                                    if(webView != null){

                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("returncode",0);
                                        if(bluetoothBean.getType() == 6){
                                            webView.sendEventCallBack("addFingerprintRecv", jsonObject.toJSONString());
                                        }else {
                                            webView.sendEventCallBack("deleteFingerprintRecv", jsonObject.toJSONString());
                                        }
                                    }
                                }
                                System.out.println("获取命令结果 " + result);

                            }
                            break;
                            case 0x10: //添加卡钥匙
                                System.out.println("添加卡钥匙");
                                break;
                        }
                    }else {

                        // For a non-zero return value, the raw code is sent as "returnmsg" with
                        // returncode -1 under the current operation's event name.
                        System.out.println("returnCode: " + returnValue);
                        String actionType = getRecvActionName();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("returncode",-1);
                        jsonObject.put("returnmsg",String.valueOf(returnValue));
                        if(webView != null){
                            webView.sendEventCallBack(actionType, jsonObject.toJSONString());
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException exception) {
            Log.e("BLE", "bleCallback_notify_data onFailure");
        }
    };

    private void sendVersionRequest() {
        writeFrame(versionQueryFrame());
    }

    private void sendTimeSync(byte[] timeBytes) {
        writeFrame(timeSyncFrame(timeBytes));
    }

    private void sendClearRecords() {
        writeFrame(clearRecordsFrame());
    }

    private void sendGetRecords() {
        writeFrame(getRecordsFrame());
    }

    private void sendSetKeyValidity(byte[] validityBytes) {
        writeFrame(setKeyValidityFrame(validityBytes));
    }

    private void sendSelectKey(byte keyIndex) {
        writeFrame(selectKeyFrame(keyIndex));
    }

    private void sendCreateKeyFrame(byte[] keyData) {
        writeFrame(createKeyFrame(keyData));
    }

    private void sendDeleteKeyFrame(byte[] keyData) {
        writeFrame(deleteKeyFrame(keyData));
    }

    private void sendUpdateKeyFrame(byte[] keyData) {
        writeFrame(updateKeyFrame(keyData));
    }

    private void sendOpenLockFrame(byte[] openData) {
        writeFrame(openLockFrame(openData));
    }

    private void sendUnlockFrame() {
        writeFrame(unlockFrame());
    }

    private void sendUnbindFrame(byte[] unbindData) {
        writeFrame(unbindFrame(unbindData));
    }

    private void sendAddFingerprintFrame(byte[] fingerData) {
        writeFrame(addFingerprintFrame(fingerData));
    }

    private void sendDeleteFingerprintFrame(byte[] fingerData) {
        writeFrame(deleteFingerprintFrame(fingerData));
    }

    private void sendQueryResultFrame() {
        writeFrame(queryResultFrame());
    }

    /**
     * Logs the frame first, even when not connected, and then returns without writing if there is
     * no connection. Frames longer than 16 bytes are split into 16-byte chunks with the remainder
     * last, sent 500 ms apart, so 41 bytes go out as 16, 16 and 9. Shorter frames go in a single
     * write.
     */
    private void writeFrame(byte[] data) {
        System.out.println("Data : " + formatHex(data));
        if (gattConnection == null) return;
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (data.length > 16) {
                    // Rounds up: 41 / 16 = 2 with a remainder, so count becomes 3.
                    int count = data.length / 16;
                    if (data.length % 16 > 0) {
                        ++count;
                    }
                    int left = data.length;
                    for (int i = 0; i < count; i++) {
                        byte[] chunk;
                        if (left >= 16) {
                            chunk = new byte[16];
                            System.arraycopy(data, i * 16, chunk, 0, 16);
                            left -= 16;
                        } else {
                            chunk = new byte[left];
                            // For the last short chunk, data.length - left equals i * 16, so it
                            // picks up right after the full chunks.
                            System.arraycopy(data, data.length - left, chunk, 0, left);
                        }
                        gattConnection.writeData(chunk);
                        try {
                            // Pauses between chunks. If the thread is interrupted, the trace is
                            // printed and the next chunk is still sent.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    gattConnection.writeData(data);
                }
            }
        });
    }

    // --- Frame format: [0..2] "bic", [4] payload length, [7] command id, [8..n] payload ---

    private byte[] versionQueryFrame() {
        // Header only: payload length 0, command id 1.
        return new byte[]{98, 105, 99, 0, 0, 0, 2, 1};
    }

    /**
     * Each payload builder follows the same pattern: a frame is payload length + 8 bytes, and if
     * the payload has the wrong length, the same number of 0xFF bytes is returned with no "bic"
     * header. Here the payload must be 24 bytes and the command id is 2.
     */
    private byte[] timeSyncFrame(byte[] timeBytes) {
        if (timeBytes.length != 24) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 32);
            return buf.toByteArray();
        }
        byte[] result = new byte[32];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 24;
        result[5] = 0;
        result[6] = 3;
        result[7] = 2;
        System.arraycopy(timeBytes, 0, result, 8, 24);
        return result;
    }

    private byte[] clearRecordsFrame() {
        // Header only, command id 3; its reply goes to the records branch.
        return new byte[]{98, 105, 99, 0, 0, 0, 4, 3};
    }

    private byte[] getRecordsFrame() {
        // Header only, command id 4.
        return new byte[]{98, 105, 99, 0, 0, 0, 5, 4};
    }

    private byte[] setKeyValidityFrame(byte[] validityBytes) {
        // 33-byte payload (key, number, start, end), command id 5.
        if (validityBytes.length != 33) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 41);
            return buf.toByteArray();
        }
        byte[] result = new byte[41];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 33;
        result[5] = 0;
        result[6] = 6;
        result[7] = 5;
        System.arraycopy(validityBytes, 0, result, 8, 33);
        return result;
    }

    private byte[] selectKeyFrame(byte keyIndex) {
        // 9 bytes in all: the header with payload length 1 and command id 6, followed by the key
        // index.
        return new byte[]{98, 105, 99, 0, 1, 0, 17, 6, keyIndex};
    }

    private byte[] createKeyFrame(byte[] keyData) {
        // 50-byte payload, command id 7; the 0x07 reply may go on to send a validity frame.
        if (keyData.length != 50) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 58);
            return buf.toByteArray();
        }
        byte[] result = new byte[58];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 50;
        result[5] = 0;
        result[6] = 18;
        result[7] = 7;
        System.arraycopy(keyData, 0, result, 8, 50);
        return result;
    }

    private byte[] deleteKeyFrame(byte[] keyData) {
        // 17-byte payload of key plus key number, command id 8.
        if (keyData.length != 17) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 25);
            return buf.toByteArray();
        }
        byte[] result = new byte[25];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 17;
        result[5] = 0;
        result[6] = 19;
        result[7] = 8;
        System.arraycopy(keyData, 0, result, 8, 17);
        return result;
    }

    private byte[] updateKeyFrame(byte[] keyData) {
        // 50-byte payload with the same layout as create, command id 9.
        if (keyData.length != 50) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 58);
            return buf.toByteArray();
        }
        byte[] result = new byte[58];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 50;
        result[5] = 0;
        result[6] = 20;
        result[7] = 9;
        System.arraycopy(keyData, 0, result, 8, 50);
        return result;
    }

    private byte[] openLockFrame(byte[] openData) {
        // 16-byte payload, command id 10; used for the unlock operation (type 4).
        if (openData.length != 16) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 24);
            return buf.toByteArray();
        }
        byte[] result = new byte[24];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 16;
        result[5] = 0;
        result[6] = 21;
        result[7] = 10;
        System.arraycopy(openData, 0, result, 8, 16);
        return result;
    }

    private byte[] unlockFrame() {
        // Header only, command id 11; the reply carries the byte reported as electricity.
        return new byte[]{98, 105, 99, 0, 0, 0, 22, 11};
    }

    private byte[] unbindFrame(byte[] unbindData) {
        // 16-byte payload, command id 12.
        if (unbindData.length != 16) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 24);
            return buf.toByteArray();
        }
        byte[] result = new byte[24];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 16;
        result[5] = 0;
        result[6] = 24;
        result[7] = 12;
        System.arraycopy(unbindData, 0, result, 8, 16);
        return result;
    }

    private byte[] addFingerprintFrame(byte[] fingerData) {
        // 18-byte payload, command id 13.
        if (fingerData.length != 18) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 26);
            return buf.toByteArray();
        }
        byte[] result = new byte[26];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 18;
        result[5] = 0;
        result[6] = 26;
        result[7] = 13;
        System.arraycopy(fingerData, 0, result, 8, 18);
        return result;
    }

    private byte[] deleteFingerprintFrame(byte[] fingerData) {
        // 20-byte payload, command id 14.
        if (fingerData.length != 20) {
            com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer buf = new com.britevio.eccalc.ichat.bluetooth.vise.baseble.DataBuffer();
            buf.append((byte) -1, 28);
            return buf.toByteArray();
        }
        byte[] result = new byte[28];
        result[0] = 98;
        result[1] = 105;
        result[2] = 99;
        result[3] = 0;
        result[4] = 20;
        result[5] = 0;
        result[6] = 27;
        result[7] = 14;
        System.arraycopy(fingerData, 0, result, 8, 20);
        return result;
    }

    private byte[] queryResultFrame() {
        // Header only, command id 15; used to poll for the fingerprint command result.
        return new byte[]{98, 105, 99, 0, 0, 0, 30, 15};
    }

    private void dispatchBean(byte[] tempKey, byte[] virtualKey, BluetoothBean bluetoothBean) {
        // Sends the real command for the bean's type, with the virtual key as its leading bytes.
        // Types -3 and -2 do nothing here because they were started without a key. -1 only reports
        // first-time setup, and 0 sends command id 3. Types outside -3 to 7 send nothing.
        switch (bluetoothBean.getType()) {
            case -3:
                break;
            case -2:
                break;
            case -1:
                System.out.println("初始化配置 -----------");
                if(webView != null){

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("returncode",0);
                    webView.sendEventCallBack("firstSettingRecv", jsonObject.toJSONString());
                }

                break;
            case 0: //读取开锁记录
                clearUnlockRecords();
                break;
            case 1: { //创建钥匙
                System.out.println("创建钥匙 ---------");
                // Integer.valueOf throws NumberFormatException on a missing or non-numeric key
                // number or key type, and the rest of this case is skipped.
                int newKeyNumber = Integer.valueOf(bluetoothBean.getNewKeyNumber());
                int newKeyType = Integer.valueOf(bluetoothBean.getNewKeyType());
                byte[] newOriginalKey = decodeBase64(bluetoothBean.getNeworiginalkey());
                byte[] newVirtualKey = decodeBase64(bluetoothBean.getNewvirtualkey());
                byte[] encryptedVirtualKey = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(newVirtualKey, tempKey);
                byte[] encryptedOriginalKey = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(newOriginalKey, tempKey);
                // Key type 3 replaces both new keys with the password packed by digitsToBytes, so
                // both encrypted fields carry the same block.
                if (newKeyType == 3) {
                    byte[] pwdBytes = digitsToBytes(bluetoothBean.getPassword());
                    encryptedVirtualKey = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(pwdBytes, tempKey);
                    encryptedOriginalKey = encryptedVirtualKey;
                    sendCreateKey(virtualKey, (byte) newKeyNumber, (byte) newKeyType, encryptedVirtualKey, encryptedOriginalKey);
                } else {
                    sendCreateKey(virtualKey, (byte) newKeyNumber, (byte) newKeyType, encryptedVirtualKey, encryptedOriginalKey);
                }
                break;
            }
            case 2: {//删除钥匙
                System.out.println("删除钥匙 --------");
                // The key number is cast to a byte, so only its low 8 bits reach the lock.
                int delKeyNumber = Integer.valueOf(bluetoothBean.getDelkeynumber());
                sendDeleteKey(virtualKey, (byte) delKeyNumber);
                break;
            }
            case 3: { //更新钥匙
                System.out.println("更新钥匙 ---------");
                int newKeyNumber = Integer.valueOf(bluetoothBean.getNewKeyNumber());
                int newKeyType = Integer.valueOf(bluetoothBean.getNewKeyType());
                byte[] newOriginalKey = decodeBase64(bluetoothBean.getNeworiginalkey());
                byte[] newVirtualKey = decodeBase64(bluetoothBean.getNewvirtualkey());
                byte[] encryptedVirtualKey = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(newVirtualKey, tempKey);
                byte[] encryptedOriginalKey = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(newOriginalKey, tempKey);
                System.out.println("新虚拟钥匙：" + formatHex(encryptedVirtualKey));
                if (newKeyType == 3) {
                    byte[] pwdBytes = digitsToBytes(bluetoothBean.getPassword());
                    encryptedVirtualKey = com.britevio.eccalc.ichat.bluetooth.AesCipher.encrypt(pwdBytes, tempKey);
                    encryptedOriginalKey = encryptedVirtualKey;
                    sendUpdateKey(virtualKey, (byte) newKeyNumber, (byte) newKeyType, encryptedVirtualKey, encryptedOriginalKey);
                } else {
                    sendUpdateKey(virtualKey, (byte) newKeyNumber, (byte) newKeyType, encryptedVirtualKey, encryptedOriginalKey);
                }
                break;
            }
            case 4: //开锁
                System.out.println("开锁 -------");
                // The virtual key must be 16 bytes, or openLockFrame sends 24 bytes of 0xFF
                // instead.
                sendRaw(virtualKey);
                break;
            case 5: //解绑
                System.out.println("解除绑定 ------");
                sendUnbind(virtualKey);
                break;
            case 6: //添加指纹
                System.out.println("添加指纹 -------");
                // The finger index is Base64-decoded; with a 16-byte key it must decode to 2 bytes
                // to give addFingerprintFrame's 18.
                sendAddFingerprint(virtualKey, decodeBase64(bluetoothBean.getFingerIndex()));
                break;
            case 7: //删除指纹
                System.out.println("删除指纹 -------");
                String fingerIndex = bluetoothBean.getFingerIndex();
                String deleteIndex = bluetoothBean.getDeleteIndex();
                sendDeleteFingerprint(virtualKey, decodeBase64(fingerIndex), decodeBase64(deleteIndex));
                break;
        }
    }

    // Picks the callback action name from the current operation type

    private String getRecvActionName(){
        // Returns "" when no bean is set and for any type outside -3 to 7, including the types 8
        // and 9 set by the 0x07 and 0x09 handlers.
        if(getCurrentBean() == null){
            return "";
        }
        String actionType = "";

        switch (getCurrentBean().getType()) {
            case -3:
                actionType = "getElectricityRecv";
                break;
            case -2:
                actionType = "getVersionRecv";
                break;
            case -1:
                actionType = "firstSettingRecv";
                break;
            case 0: //读取开锁记录
                actionType = "openUnlockRecordRecv";
                break;
            case 1: { //创建钥匙
                actionType = "createKeyRecv";
                break;
            }
            case 2: {//删除钥匙
                actionType = "deleteKeyRecv";
                break;
            }
            case 3: { //更新钥匙
                actionType = "updateKeyRecv";
                break;
            }
            case 4: //开锁
                actionType = "openUnlockRecv";
                break;
            case 5: //解绑
                actionType = "factorySettingRecv";
                break;
            case 6: //添加指纹
                actionType = "addFingerprintRecv";
                break;
            case 7: //删除指纹
                actionType = "deleteFingerprintRecv";
                break;
        }
        return actionType;
    }

    /**
     * Maps -128..-1 to 128..255, so (byte) 0xF0 becomes 240, and leaves 0..127 unchanged.
     */
    private static int toUnsigned(byte value) {
        return value & 0xFF;
    }
}
