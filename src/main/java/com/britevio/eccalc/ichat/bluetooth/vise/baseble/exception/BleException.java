package com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception;

/**
 * Why a Bluetooth LE operation failed.
 */
public class BleException extends Exception {

    public static final int CODE_BLUETOOTH_OFF = 1;
    public static final int CODE_CONNECT = 2;
    public static final int CODE_TIMEOUT = 3;
    public static final int CODE_GATT = 4;
    public static final int CODE_OTHER = 5;

    private final int code;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description=" + getMessage() + "}";
    }
}
