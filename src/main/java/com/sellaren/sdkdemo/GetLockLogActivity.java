package com.sellaren.sdkdemo;

import com.britevio.eccalc.ichat.R;
import com.sellaren.ulocksdk.BleSendCallback;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.util.ByteUtils;

// 该Activity提供读取锁中开锁记录的功能
/**
 * Lists the user's locks and reads log entries (LockSdk.readLogs) from the one tapped, as
 * QueryUserIdActivity reads user ids; readLogs refuses an index outside 0 to 65564 or a count
 * above 10.
 */
public class GetLockLogActivity extends QueryUserIdActivity {

    @Override
    protected boolean startRead(LockSdk sdk, ActivatedLock device, int startIndex, int num) {
        return sdk.readLogs(device, startIndex, num, new BleSendCallback() {
            @Override
            public void onData(int code, int extra, byte[] data, String message, ActivatedLock device) {
                postResult(code, extra, data, message, device);
            }
        });
    }

    @Override
    protected int dialogTitle() {
        return R.string.query_lock_log_title;
    }

    @Override
    protected String describe(byte[] data) {
        return ByteUtils.toText(data);
    }
}
