/*
 * Reports a successful manual task to ManualTaskListener on a ThreadManager worker with status 0,
 * dropping the result's first byte.
 */
package unnamed;

final class ManualTaskEventCallback implements LockTask.SuccessListener {

    final ManualTaskHandler owner;

    final ManualTaskHandler.ManualTaskListener listener;

    ManualTaskEventCallback(ManualTaskHandler owner,
                            ManualTaskHandler.ManualTaskListener listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int code, Object result, String message) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                byte[] realData = null;
                byte[] raw;
                // Only a byte[] result carries data; anything else gives null.
                if (result != null && result instanceof byte[]) {
                    raw = (byte[]) result;
                } else {
                    raw = null;
                }
                // the payload follows the first byte
                if (raw != null && raw.length > 1) {
                    // For example, {0x00, 0x10} becomes {0x10}; arrays of length 0 or 1 give null.
                    realData = new byte[raw.length - 1];
                    System.arraycopy(raw, 1, realData, 0, raw.length - 1);
                }

                ManualTaskEventCallback.this.listener.onResponse(0, code, realData, message);
            }
        });
    }

}
