/*
 * Queues an AP configuration task for an activated gateway. The two strings become typed text
 * records wrapped in an ExtendConfigTask, whose callbacks report to a ConfigListener. configureAp
 * returns false, with a reason left in message, when the gateway is unknown, busy, not ready for a
 * retry, or refused by the scheduler.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.device.ActivatedKey;

import java.util.ArrayList;
import java.util.List;

public final class ApConfigTask extends MessageBase {

    private Context context;

    public ApConfigTask(final Context context) {
        super();
        this.context = context;
    }

    public final boolean configureAp(final ActivatedKey key, String firstValue, String secondValue, final ConfigHandler.ConfigListener listener) {
        // The cast assumes the key resolves to a Gateway; any other device type throws
        // ClassCastException.
        Gateway gateway = (Gateway) LockManager.getInstance().getDeviceFor(key);
        if (gateway == null) {
            this.message = "Cannot find device info: " + key.getDeviceName();
            return false;
        }

        TextRecordType4 firstRecord = new TextRecordType4(firstValue);
        TextRecordType5 secondRecord = new TextRecordType5(secondValue);
        List<MessageField> fields = new ArrayList<MessageField>();
        fields.add(firstRecord);
        fields.add(secondRecord);
        ExtendConfigTask task = new ExtendConfigTask(gateway, fields);
        task.successListener = new ApConfigSuccessCallback(this, listener);
        task.failureListener = new ApConfigFailureCallback(this, listener);
        // These checks run after the callbacks are attached, so a rejected task is simply dropped
        // and the listener is never called.
        if (!gateway.isUsable()) {
            this.message = "Device is busy, skip configuring AP: " + gateway.getKey();
            return false;
        }

        if (!gateway.isRetryAllowed()) {
            this.message = "Not ready for new task: " + gateway.getKey();
            return false;
        }

        if (!TaskScheduler.getInstance().setLockTask(this.context, gateway, task)) {
            this.message = "Failed to add new task: " + gateway.getKey();
            return false;
        }

        // The attempt time is stamped only after the scheduler accepts the task, so a refused task
        // does not count as an attempt.
        gateway.lastAttemptTime = System.currentTimeMillis();
        this.message = "Finish adding AP config task for gateway: " + gateway.getKey();
        return true;
    }

}
