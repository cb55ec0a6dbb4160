/*
 * Reports a failed read task to ReadListener on a ThreadManager worker with status 1, the task's
 * code and message, and the result bytes minus the first.
 */
package unnamed;

public final class ReadErrorCallback implements LockTask.FailureListener {

    final ReadResponseHandler handler;

    final ReadResponseHandler.ReadListener listener;

    public ReadErrorCallback(ReadResponseHandler handler,
                             ReadResponseHandler.ReadListener listener) {
        super();
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onFailure(int code, Object result, String message) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                byte[] realData = null;
                byte[] raw;
                // Null and non-byte[] results give null data.
                if (result != null && result instanceof byte[]) {
                    raw = (byte[]) result;
                } else {
                    raw = null;
                }
                // the payload follows the first byte
                if (raw != null && raw.length > 1) {
                    // For example, {0x07, 0x41, 0x42} yields {0x41, 0x42}; arrays of length 0 or 1
                    // give null.
                    realData = new byte[raw.length - 1];
                    System.arraycopy(raw, 1, realData, 0, raw.length - 1);
                }

                ReadErrorCallback.this.listener.onResponse(1, code, realData, message);
            }
        });
    }

}
