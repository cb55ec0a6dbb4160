/*
 * Shows the locks whose keys LockKeyClient fetches, registers them with the lock SDK, and lets the
 * user lock or unlock each one from its row. Every asynchronous result reaches the UI through one
 * handler: code 0 carries the fetch outcome (a key list, an error string or null), 1 an unlock
 * result and 2 a lock result. onLocksLoaded turns key pairs into ActivatedLock instances, hands
 * them to the adapter and registers them all in one call. onResume and onPause pair a
 * CoreRefCounter acquire with a release.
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
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockStatusCallback;
import com.sellaren.ulocksdk.LockTaskCallback;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

public class AdminLockActivity extends Activity {
    private static final String TAG = AdminLockActivity.class.getSimpleName();

    private TextView statusView;

    /**
     * Locks built from the last fetched key list, rebuilt in place by onLocksLoaded; the adapter
     * keeps its own copy.
     */
    private List<ActivatedLock> lockList = new ArrayList<>();

    /**
     * Callbacks from the key client and the SDK post here so views are updated on the handler's
     * thread. Exceptions are only logged, with no toast or status text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        // For code 0, a null payload is shown as the network not being ready and a
                        // String as an error text; only a List goes on to onLocksLoaded.
                        if (msg.obj == null) {
                            Toast.makeText(AdminLockActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (msg.obj instanceof String) {
                            Toast.makeText(AdminLockActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (msg.obj instanceof List) {
                            onLocksLoaded((List<LockKeyClient.KeyPair>)msg.obj);
                        } else {
                            Toast.makeText(AdminLockActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case 1:
                        onUnlockResult((LockResult)msg.obj);
                        break;
                    case 2:
                        onLockResult((LockResult)msg.obj);
                        break;
                    default:
                        Toast.makeText(AdminLockActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception exc) {
                Log.w(TAG, "Error when handling message: " + exc.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_list);

        ListView lockListView = (ListView) findViewById(R.id.deviceList);
        lockAdapter = new LockAdapter(this);
        lockListView.setAdapter(lockAdapter);

        // The adapter is still empty here; rows appear once setLocks runs after the key list
        // arrives.
        lockAdapter.notifyDataSetChanged();

        LockKeyClient loader = new LockKeyClient();
        // The fetch result comes back to the handler as message code 0; nothing is loaded until
        // then.
        loader.fetchLockKeys(this, handler, 0);

        statusView = (TextView) findViewById(R.id.statusText);
        statusView.setText(R.string.unlock_getting_locks);
    }

    @Override
    protected void onResume() {
        LockSdk.startServices(this.getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    /**
     * A null or empty list closes the screen. Otherwise each pair's first and second values create
     * a device; a null device is logged and skipped, and non-lock devices are dropped. Example:
     * three pairs giving a lock, a null and a key leave one row.
     */
    private void onLocksLoaded(List<LockKeyClient.KeyPair> keys) {
        if (keys == null || keys.size() <= 0) {
            Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        lockList.clear();
        for (LockKeyClient.KeyPair key : keys) {
            ActivatedDevice device = ActivatedDevice.create(key.getFirst(), key.getSecond());
            if (device == null) {
                Log.e(TAG, "Failed to create device instance: " + key.getFirst());
                continue;
            }

            if (device instanceof ActivatedLock) {
                lockList.add((ActivatedLock) device);
            }
        }

        // setLocks copies the list, so lockList and the adapter's rows are separate lists holding
        // the same locks.
        lockAdapter.setLocks(lockList);
        // All locks are registered in one registerDevices call after the rows are shown; the
        // listener only logs.
        registerLocks(lockList);
    }

    private LockAdapter lockAdapter;

    private void registerLocks(List<ActivatedLock> locks) {
        Log.i(TAG, "Registering locks...");

        final LockSdk sdk = SDKDemoApplication.getSdk();

        List<ActivatedDevice> devices = new ArrayList<>();
        devices.addAll(locks);
        if (!sdk.registerDevices(devices, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock activatedLock) {
                Log.i(TAG, "Found a lock: " + activatedLock.getDeviceName());
            }

            @Override
            public void onKeyActivated(ActivatedKey activatedKey) {
            }
        })) {
            String failed = String.format(getString(R.string.register_devices_failed),
                    sdk.getErrorMessage());
            Toast.makeText(AdminLockActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        Toast.makeText(AdminLockActivity.this, R.string.register_devices_succeed,
                Toast.LENGTH_SHORT).show();
        statusView.setText(R.string.register_devices_succeed);
    }

    /**
     * Starts an SDK lock task for the row's lock. The callback posts code 2 to the handler; a
     * false return means no task started, so only the error is shown.
     */
    private void lockSelected(final ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");

        final LockSdk sdk = SDKDemoApplication.getSdk();
        if (!sdk.lockMoto(lock, new LockStatusCallback() {
            @Override
            public void onLockStatus(int resultCode, int detailCode, String message, ActivatedLock resultLock) {
                LockResult result = new LockResult();
                result.resultCode = resultCode;
                result.detailCode = detailCode;
                result.message = message;
                result.resultLock = resultLock;

                Message msg = Message.obtain(handler, 2, result);
                handler.sendMessage(msg);
            }
        })) {
            String failed = String.format(getString(R.string.lock_failed_to_start_task),
                    sdk.getErrorMessage());
            Toast.makeText(AdminLockActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        Toast.makeText(AdminLockActivity.this, R.string.lock_locking,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles code 2: resultCode 0 is success, and any other value is shown with the lock's name
     * and the SDK's message.
     */
    private void onLockResult(LockResult result) {
        ActivatedDevice lock = result.resultLock;
        if (result.resultCode != 0) {
            String failed = String.format(getString(R.string.lock_failed),
                    lock.getDeviceName(), result.message);
            Toast.makeText(AdminLockActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        String succeed = String.format(getString(R.string.lock_succeed),
                lock.getDeviceName());
        Toast.makeText(AdminLockActivity.this, succeed, Toast.LENGTH_SHORT).show();
        statusView.setText(succeed);
    }

    /**
     * Carries a result from an SDK callback to the handler, shared by lock (code 2) and unlock
     * (code 1) results.
     */
    private class LockResult {
        int resultCode;
        int detailCode;
        String message;
        ActivatedLock resultLock;
    }

    /**
     * Same steps as lockSelected but through unlockMoto and LockTaskCallback, with results posted
     * as code 1.
     */
    private void unlockSelected(final ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");

        final LockSdk sdk = SDKDemoApplication.getSdk();
        if (!sdk.unlockMoto(lock, new LockTaskCallback() {
            @Override
            public void onLockTask(int resultCode, int detailCode, String message, ActivatedLock resultLock) {
                LockResult result = new LockResult();
                result.resultCode = resultCode;
                result.detailCode = detailCode;
                result.message = message;
                result.resultLock = resultLock;

                Message msg = Message.obtain(handler, 1, result);
                handler.sendMessage(msg);
            }
        })) {
            String failed = String.format(getString(R.string.unlock_failed_to_start_task),
                    sdk.getErrorMessage());
            Toast.makeText(AdminLockActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        Toast.makeText(AdminLockActivity.this, R.string.unlock_unlocking,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles code 1, mirroring onLockResult with the unlock string resources.
     */
    private void onUnlockResult(LockResult result) {
        ActivatedDevice lock = result.resultLock;
        if (result.resultCode != 0) {
            String failed = String.format(getString(R.string.unlock_failed),
                    lock.getDeviceName(), result.message);
            Toast.makeText(AdminLockActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        String succeed = String.format(getString(R.string.unlock_succeed),
                lock.getDeviceName());
        Toast.makeText(AdminLockActivity.this, succeed, Toast.LENGTH_SHORT).show();
        statusView.setText(succeed);
    }

    /**
     * Adapter over its own copy of the lock list; each row shows the lock's name with its core
     * type and two buttons bound to that row's lock.
     */
    public class LockAdapter extends BaseAdapter {
        private Context context;
        private List<ActivatedLock> locks = new ArrayList<>();
        private LayoutInflater inflater;

        public LockAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            if (this.locks == null) {
                return 0;
            }

            return this.locks.size();
        }

        @Override
        public Object getItem(int position) {
            if (this.locks == null) {
                return null;
            }

            return this.locks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clears before copying, so a repeated load replaces the rows instead of appending to
         * them.
         */
        public void setLocks(List<ActivatedLock> list) {
            this.locks.clear();
            this.locks.addAll(list);
            notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on every call but is replaced by the tagged one when a
            // recycled view is passed in.
            LockViewHolder holder = new LockViewHolder();

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.device_list_unlock_item_detail, null);

                holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                holder.lockButton= (TextView) convertView.findViewById(R.id.lock);
                holder.unlockButton = (TextView) convertView.findViewById(R.id.unlock);

                convertView.setTag(holder);
            } else {
                holder = (LockViewHolder) convertView.getTag();
            }

            final ActivatedLock lock = locks.get(position);

            String nameDesc;
            // Core types 0, 1 and 2 get the Admin, Permanent and Guest labels; any other value,
            // such as 5, gets Unknown.
            if (lock.getCoreType() == 0) {
                nameDesc = lock.getDeviceName() + " (Admin)";
            } else if (lock.getCoreType() == 1) {
                nameDesc = lock.getDeviceName() + " (Permanent)";
            } else if (lock.getCoreType() == 2) {
                nameDesc = lock.getDeviceName() + " (Guest)";
            } else {
                nameDesc = lock.getDeviceName() + " (Unknown)";
            }

            holder.nameView.setText(nameDesc);
            // Both listeners are reset on every bind so a recycled row acts on the lock it now
            // shows.
            holder.lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lockSelected(lock);
                }
            });
            holder.unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlockSelected(lock);
                }
            });

            return convertView;
        }

        class LockViewHolder {
            TextView nameView;
            TextView lockButton;
            TextView unlockButton;
        }
    }
}
