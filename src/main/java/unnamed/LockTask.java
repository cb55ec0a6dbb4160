package unnamed;

import android.content.Context;

/**
 * LockTask, where work on a lock is done over a data channel. A task goes through the states
 * prepared (0), running (1) and complete (2).
 */
public abstract class LockTask {

    public static interface SuccessListener {
        void onSuccess(int code, Object data, String message);
    }

    public static interface FailureListener {
        void onFailure(int code, Object data, String message);
    }

    public SuccessListener successListener;
    public FailureListener failureListener;

    // Time this task is created.
    public long createdAt;

    private int resultCode;
    private Object resultData;
    private String resultText;

    /**
     * Device name and time of the last finished unlock, shared across all tasks.
     */
    protected static String lastResult;
    protected static long lastResultTime;
    protected String statusMessage;

    // The state of current task: 0 prepared, 1 running, 2 complete.
    private int state;

    private Object extraInfo;

    // The BaseDevice this task will run on.
    protected BaseDevice device;

    /**
     * Constructor for LockTask.
     * 
     * @param device
     *            the device this task is for.
     */
    public LockTask(BaseDevice device) {
        this.state = 0;
        this.device = device;
        createdAt = System.currentTimeMillis();
    }

    /**
     * Clone this task to another device.
     */
    public final LockTask cloneForDevice(BaseDevice device) {
        LockTask task = this.cloneFor(device);

        // Set common variables cross device.
        task.createdAt = createdAt;
        task.statusMessage = statusMessage;

        task.device = device;

        task.failureListener = failureListener;
        
        task.extraInfo = extraInfo;
        task.successListener = successListener;

        task.state = this.state;
        task.resultData = resultData;
        return task;
    }

    public final boolean runTask(Context context, DataChannel dataChannel) {
        state = 1;

        boolean success = runProtocol(context, dataChannel);

        // Notify listener after protocol finish.
        if (success) {
            if (successListener != null) {
                successListener.onSuccess(resultCode, resultData, resultText);
            }
        } else {
            if (failureListener != null) {
                failureListener.onFailure(resultCode, resultData, resultText);
            }
        }

        state = 2;
        return success;
    }

    protected abstract boolean runProtocol(Context context, DataChannel dataChannel);

    public final void notifyFailure(int resultCode, Object logData, String message) {
        if (failureListener != null) {
            failureListener.onFailure(resultCode, logData, message);
        }
    }

    public final void setResult(int resultCode, Object logData, String message) {
        this.resultCode = resultCode;
        resultData = logData;
        resultText = message;
    }

    public final BaseDevice getDevice() {
        return device;
    }

    public final void setStatusMessage(String message) {
        statusMessage = message;
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public abstract String getDescription();

    /*
     * Whether the task could run in the current state.
     */
    public abstract boolean prepare(Context context);

    /**
     * Creates a task of the same type for another device; cloneForDevice copies the shared
     * state onto it.
     * 
     * @param device
     *            the device to be cloned for.
     */
    public abstract LockTask cloneFor(BaseDevice device);
}
