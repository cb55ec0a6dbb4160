package com.sellaren.ulocksdk;

/**
 * Result of LockSdk.initialize, handed to ResultListener: code 0 with the LockSdk instance as
 * data, 1 with the server's response code when the server refused, -1 without a response.
 */
public class LockResult {
    private final int resultCode;
    private final String message;
    private final Object data;

    public LockResult(int resultCode, String message, Object data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
