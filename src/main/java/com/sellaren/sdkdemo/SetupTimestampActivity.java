/*
 * Lists locks built from fetched key pairs and, when one is tapped, sends the current time in
 * epoch milliseconds to it through addManualTask on the shared LockSdk. onCreate starts
 * LockKeyClient's fetch with the handler and 0. The what 0 branch feeds onDeviceInfoLoaded, which
 * builds ActivatedLock instances, fills LockAdapter and registers the locks with the SDK.
 * handleSelectedLock claims currentLock under stateLock so only one task is pending at a time from
 * this screen. The callback posts a TaskResult as what 1, and onTimestampResult reports it and
 * clears currentLock.
 */
package com.sellaren.sdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockEventCallback;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

/**
 * 校时。
 */
public class SetupTimestampActivity extends Activity {
    private static final String TAG = SetupTimestampActivity.class.getSimpleName();

    /**
     * Monitor for the check-and-set of currentLock and for its resets.
     */
    private Object stateLock = new Object();
    /**
     * Set from a successful claim until the task's result arrives or the task fails to start;
     * while it is set, taps are refused with a toast.
     */
    private ActivatedDevice currentLock;
    private TextView statusView;
    private LockAdapter adapter;
    private List<ActivatedLock> locks = new ArrayList<>();

    /**
     * 锁定列表查询结果
     */
    private Handler handler = new Handler() {
        // The handler is created during activity construction, so the device list and the task
        // results are handled on the main thread.
        @Override
        public void handleMessage(Message msg) {
            // Exceptions are only logged, including a NullPointerException from a null list or a
            // ClassCastException from an unexpected object.
            try {
                switch (msg.what) {
                case 0: // device list fetched
                    if (msg.obj == null) {
                        Toast.makeText(SetupTimestampActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                    } else if (msg.obj instanceof String) {
                        Toast.makeText(SetupTimestampActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else if (!(msg.obj instanceof List)) {
                        Toast.makeText(SetupTimestampActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                    } else {
                        onDeviceInfoLoaded((List<LockKeyClient.KeyPair>) msg.obj);
                    }
                    break;
                case 1: // timestamp result
                    // Posted by the addManualTask callback in handleSelectedLock.
                    onTimestampResult((TaskResult) msg.obj);
                    break;
                default:
                    Toast.makeText(SetupTimestampActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                    break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error when handling message: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        ListView deviceList = (ListView) findViewById(R.id.deviceList);
        adapter = new LockAdapter(this);
        deviceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // If the result comes back through the handler's queue, it is processed after onCreate has
        // set statusView.
        new LockKeyClient().fetchLockKeys(this, handler, 0);
        statusView = (TextView) findViewById(R.id.statusText);
        statusView.setText(R.string.unlock_getting_locks);
    }

    @Override
    protected void onResume() {
        // Each resume starts the services and acquires one reference, and the matching onPause
        // releases it.
        LockSdk.startServices(getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    /**
     * 处理锁定列表查询结果。
     *
     * @param keyPairs 查询得到的key内容。
     */
    private void onDeviceInfoLoaded(List<LockKeyClient.KeyPair> keyPairs) {
        // A null list throws during iteration and is logged by the handler's catch; an empty list
        // leaves the adapter empty.
        locks.clear();
        for (LockKeyClient.KeyPair keyPair : keyPairs) {
            // A pair whose create returns null is logged, and a result that is not an
            // ActivatedLock is dropped silently.
            ActivatedDevice device = ActivatedLock.create(keyPair.getFirst(), keyPair.getSecond());
            if (device == null) {
                Log.e(TAG, "Failed to create lock instance: " + keyPair.getFirst());
            } else {
                if (device instanceof ActivatedLock) {
                    locks.add((ActivatedLock) device);
                }
            }
        }
        // setLocks copies the list, so the rows do not share this field with the registration that
        // follows.
        adapter.setLocks(locks);
        registerLocks(locks);
    }

    /**
     * 向SDK注册锁定。
     **/
    private void registerLocks(List<ActivatedLock> locks) {
        Log.i(TAG, "Registering locks...");
        LockSdk sdk = SDKDemoApplication.getSdk();
        // registerDevices takes a List of ActivatedDevice, so the locks are copied into a list of
        // the wider type.
        List<ActivatedDevice> list = new ArrayList<>();
        list.addAll(locks);
        // Both listener methods are empty. A false return shows the SDK's error in a toast and in
        // the status line.
        if (!sdk.registerDevices(list, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {
            }

            @Override
            public void onKeyActivated(ActivatedKey key) {
            }
        })) {
            String s = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
            statusView.setText(s);
        } else {
            Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
            statusView.setText(R.string.register_devices_succeed);
        }
    }

    /**
     * 连接选中的锁并进行校时。
     */
    private void handleSelectedLock(ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");
        // The check and the claim share one synchronized block, so two taps cannot both start a
        // task.
        synchronized (stateLock) {
            if (currentLock != null) {
                Toast.makeText(this, getString(R.string.setup_timestamp_setting), Toast.LENGTH_LONG).show();
                return;
            }
            currentLock = lock;
        }
        LockSdk sdk = SDKDemoApplication.getSdk();
        // Passes the current time as milliseconds since the epoch, which does not depend on the
        // device's time zone. A false return means no task started.
        if (!sdk.addManualTask(lock, System.currentTimeMillis(), new LockEventCallback() {
                @Override
                public void onLockEvent(int taskId, int code, String message, ActivatedLock lock) {
                    // The values are forwarded to handler, so onTimestampResult runs on the
                    // handler's thread whichever thread the SDK calls from.
                    TaskResult result = new TaskResult();
                    result.code = taskId;
                    result.detail = code;
                    result.message = message;
                    result.lock = lock;
                    Message msg = Message.obtain(handler, 1, result);
                    handler.sendMessage(msg);
                }
            })) {
            // Releasing the claim lets the user tap again after a failed start; the SDK's error
            // text goes to the status line.
            synchronized (stateLock) {
                currentLock = null;
            }
            Toast.makeText(this, R.string.setup_timestamp_failed_to_start_task, Toast.LENGTH_SHORT).show();
            statusView.setText(sdk.getErrorMessage());
        } else {
            Toast.makeText(this, R.string.setup_timestamp_setting, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理校时操作结果。
     */
    private void onTimestampResult(TaskResult result) {
        // Both branches show the text and then clear currentLock so the next tap can start a task.
        // The name is read from currentLock, not from the lock in the result.
        if (result.code != 0) {
            String msg = String.format(getString(R.string.setup_timestamp_failed), currentLock.getDeviceName(), result.message);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
            synchronized (stateLock) {
                currentLock = null;
            }
        } else {
            String msg = String.format(getString(R.string.setup_timestamp_succeed), currentLock.getDeviceName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
            synchronized (stateLock) {
                currentLock = null;
            }
        }
    }

    /**
     * 任务操作结果。
     */
    private class TaskResult {
        /**
         * Carries one addManualTask callback's values into a what 1 message: code holds taskId,
         * and detail holds the callback's code.
         */
        int code;
        int detail;
        String message;
        ActivatedLock lock;
    }

    /**
     * Adapter for showing list of locks.
     */
    public class LockAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * The adapter keeps its own list, created once and refilled in place by setLocks.
         */
        private List<ActivatedLock> locks = new ArrayList<>();

        public LockAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            if (locks == null) {
                return 0;
            }
            return locks.size();
        }

        @Override
        public Object getItem(int position) {
            if (locks == null) {
                return null;
            }
            return locks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across calls to setLocks.
            return position;
        }

        /**
         * Copies the given list and redraws, so later changes to the caller's list do not affect
         * the rows until the next call.
         */
        public void setLocks(List<ActivatedLock> locks) {
            this.locks.clear();
            this.locks.addAll(locks);
            this.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams") @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            if(convertView == null) {
                // The row is inflated with no parent, so the layout params on its root are not
                // applied, which is why the lint warning is suppressed.
                convertView = inflater.inflate(R.layout.device_list_item_detail, null);
                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final ActivatedLock lock = locks.get(position);
            vh.nameView.setText(lock.getDeviceName());

            // The whole row is the tap target. The listener is rebound every time because recycled
            // rows change position, and it captures this position's lock.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 连接选中的锁并进行校时
                    handleSelectedLock(lock);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
        }
    }
}
