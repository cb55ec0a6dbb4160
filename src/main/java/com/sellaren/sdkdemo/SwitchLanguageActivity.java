/*
 * Lists the locks whose key pairs LockKeyClient returns and lets the user run one of two indexed
 * LockSdk tasks on a chosen lock. onCreate requests the key pairs with message code 0, and the
 * handler builds ActivatedLock objects from them. Those locks are shown by LockListAdapter and
 * registered with the shared LockSdk. Each row's two buttons start task 0 or task 1, whose
 * callbacks wrap their arguments in a CommandResult and post it back as message 1 or 2, so every
 * result is shown on the handler's thread. onResume and onPause take and give back a
 * CoreRefCounter reference while the screen is in front.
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
import com.sellaren.ulocksdk.BleResponseCallback;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换语言
 */
public class SwitchLanguageActivity extends Activity {
    private static final String TAG = "SwitchLanguageActivity";

    /**
     * Locks built from the last key list reply; it is cleared and refilled on each load, then
     * passed to both the adapter and registration.
     */
    private List<ActivatedLock> locks = new ArrayList<ActivatedLock>();

    private TextView statusView;

    private LockListAdapter adapter;

    /**
     * Built without a Looper, so it is bound to the thread that constructs the activity, the UI
     * thread; toasts and the status line are only touched from here. Codes: 0 key list, 1 task-0
     * result, 2 task-1 result, anything else an unknown message toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 0:
                        // For code 0, a null payload is shown as a network failure and a String as
                        // a ready-made error text; only a List goes on to be loaded.
                        if (message.obj == null) {
                            Toast.makeText(SwitchLanguageActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (message.obj instanceof String) {
                            Toast.makeText(SwitchLanguageActivity.this, (String) message.obj, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!(message.obj instanceof List<?>)) {
                            Toast.makeText(SwitchLanguageActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The element type is not checked at run time, so a list of another type
                        // fails only when an element is read, and that exception is caught below.
                        onLocksLoaded((List<LockKeyClient.KeyPair>) message.obj);
                        break;

                    case 1:
                        onLanguageSetupResult((CommandResult) message.obj);
                        break;

                    case 2:
                        onUnlockResult((CommandResult) message.obj);
                        break;

                    default:
                        Toast.makeText(SwitchLanguageActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                // Any exception from a cast or a result method is only logged, so one bad message
                // never stops later messages from being handled.
                Log.w(TAG, "Error when handling message: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        ListView deviceList = (ListView) this.findViewById(R.id.deviceList);

        adapter = new LockListAdapter(this);
        deviceList.setAdapter(adapter);
        // The adapter is still empty here; rows appear once updateLocks runs from the key list
        // reply.
        adapter.notifyDataSetChanged();

        // Request lock objects from Server.
        new LockKeyClient().fetchLockKeys(this, handler, 0);

        statusView = (TextView) this.findViewById(R.id.statusText);
        statusView.setText(R.string.unlock_getting_locks);
    }

    @Override
    protected void onResume() {
        // Services are started before the reference is taken, and onPause releases the same
        // reference, so each resume and pause stay paired.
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
     * An empty or null list closes the screen after a toast. Otherwise each key pair becomes a
     * device: entries that fail to build are logged and skipped, and devices that are not locks,
     * such as keys, are dropped silently. The locks are then shown and registered, in that order.
     */
    private void onLocksLoaded(List<LockKeyClient.KeyPair> locksFromServer) {
        if (locksFromServer == null || locksFromServer.size() <= 0) {
            Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Clearing first keeps a second reply from adding the same locks twice.
        locks.clear();
        for (LockKeyClient.KeyPair keyPair : locksFromServer) {
            ActivatedDevice device = ActivatedDevice.create(keyPair.getFirst(), keyPair.getSecond());
            if (device != null) {
                if (device instanceof ActivatedLock) {
                    locks.add((ActivatedLock) device);
                }
            } else {
                Log.e(TAG, "Failed to create device instance: " + keyPair.getFirst());
            }
        }

        adapter.updateLocks(locks);

        registerLocks(locks);
    }

    /**
     * Registers the locks with the application-wide LockSdk and reports the outcome in a toast and
     * the status line; on failure the SDK's own error text is put into the message.
     */
    private void registerLocks(List<ActivatedLock> activatedLocks) {
        Log.i(TAG, "Registering locks...");
        LockSdk sdk = SDKDemoApplication.getSdk();

        // registerDevices takes a list of ActivatedDevice, and a List<ActivatedLock> is not one
        // under Java generics, so the locks are copied into a list of the wider type.
        List<ActivatedDevice> devices = new ArrayList<ActivatedDevice>();
        devices.addAll(activatedLocks);
        if (!sdk.registerDevices(devices, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {
                Log.i(TAG, "Found a lock: " + lock.getDeviceName());
            }

            @Override
            public void onKeyActivated(ActivatedKey key) {
            }
        })) {
            String errorMessage = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }

        Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
        statusView.setText(R.string.register_devices_succeed);
    }


    /**
     * Runs indexed task 0 on the lock. A false return means the task did not start, and the SDK
     * error text is shown at once; otherwise the outcome arrives later through onResponse.
     */
    private void startLanguageSetup(final ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");

        LockSdk sdk = SDKDemoApplication.getSdk();
        if (!sdk.runIndexedTask(lock, 0, new BleResponseCallback() {
            @Override
            public void onResponse(int code, int param, byte[] data, String message, ActivatedLock device) {
                // Result is ready. Send a message to handler to handle results.
                CommandResult result = new CommandResult();
                result.code = code;
                result.param = param;
                result.data = data;
                result.message = message;
                result.device = device;
                // Message.obtain takes a pooled message; sending it moves the result to the
                // handler's thread, where code 1 routes it to onLanguageSetupResult.
                Message msg = Message.obtain(handler, 1, result);
                handler.sendMessage(msg);
            }
        })) {
            String errorMessage = String.format(
                    getString(R.string.setup_language_failed_to_start_task), sdk.getErrorMessage());
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }

        Toast.makeText(this, R.string.setup_language_setting, Toast.LENGTH_SHORT).show();

    }


    /**
     * A code of 0 counts as success; any other code shows the device name together with the
     * message text from the callback.
     */
    private void onLanguageSetupResult(CommandResult result) {
        ActivatedDevice device = result.device;

        if (result.code != 0) {
            String errorMessage = String.format(
                    getString(R.string.setup_language_failed), device.getDeviceName(), result.message);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }

        String succeedMessage = String.format(
                getString(R.string.setup_language_succeed), device.getDeviceName());
        Toast.makeText(this, succeedMessage, Toast.LENGTH_SHORT).show();
        statusView.setText(succeedMessage);

    }


    //启动切换英文
    private void startUnlock(final ActivatedLock lock) {
        // Same flow as startLanguageSetup, but it runs indexed task 1 and routes its result as
        // code 2 to onUnlockResult; a row's englishView click starts it.
        Log.i(TAG, "Handling selected lock.");

        LockSdk sdk = SDKDemoApplication.getSdk();
        if (!sdk.runIndexedTask(lock, 1, new BleResponseCallback() {
            @Override
            public void onResponse(int code, int param, byte[] data, String message, ActivatedLock device) {
                // Result is ready. Send a message to handler to handle results.
                CommandResult result = new CommandResult();
                result.code = code;
                result.param = param;
                result.data = data;
                result.message = message;
                result.device = device;
                Message msg = Message.obtain(handler, 2, result);
                handler.sendMessage(msg);
            }
        })) {
            String errorMessage = String.format(
                    getString(R.string.setup_language_failed_to_start_task), sdk.getErrorMessage());
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }

        Toast.makeText(this, R.string.setup_language_setting, Toast.LENGTH_SHORT).show();

    }


    /**
     * Reports with the same string resources as onLanguageSetupResult, so both tasks read alike to
     * the user: code 0 is success, anything else failure.
     */
    private void onUnlockResult(CommandResult result) {
        ActivatedDevice device = result.device;

        if (result.code != 0) {
            String errorMessage = String.format(
                    getString(R.string.setup_language_failed), device.getDeviceName(), result.message);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }

        String succeedMessage = String.format(
                getString(R.string.setup_language_succeed), device.getDeviceName());
        Toast.makeText(this, succeedMessage, Toast.LENGTH_SHORT).show();
        statusView.setText(succeedMessage);
    }


    /**
     * Carries every onResponse argument in one object, since a Message has a single obj slot;
     * param and data are stored but not read by the result methods.
     */
    private class CommandResult {
        int code;
        int param;
        byte[] data;
        String message;
        ActivatedLock device;
    }

    public class LockListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater = null;
        /**
         * The adapter's own list, separate from the activity's; updateLocks clears it and copies
         * the given locks in before redrawing.
         */
        private List<ActivatedLock> locks = new ArrayList<ActivatedLock>();

        public LockListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return locks == null ? 0 : locks.size();
        }

        @Override
        public Object getItem(int position) {
            return locks == null ? null : locks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void updateLocks(List<ActivatedLock> locks) {
            this.locks.clear();
            this.locks.addAll(locks);
            notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is made on each call but swapped for the tagged one when a row view is
            // recycled, so child views are looked up only when a row is inflated.
            LockItemViews viewHolder = new LockItemViews();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_list_language_item_detail, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                viewHolder.chineseView = (TextView) convertView.findViewById(R.id.setupChinese);
                viewHolder.englishView = (TextView) convertView.findViewById(R.id.setupEnglish);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LockItemViews) convertView.getTag();
            }

            final ActivatedLock lock = this.locks.get(position);
            String typeDesc;
            // Core type 0, 1 and 2 append an Admin, Permanent or Guest label; any other value is
            // shown as Unknown.
            if (lock.getCoreType() == 0)
                typeDesc = lock.getDeviceName()+" (Admin)";
            else if (lock.getCoreType() == 1)
                typeDesc = lock.getDeviceName()+" (Permanent)";
            else if(lock.getCoreType() == 2)
                typeDesc = lock.getDeviceName()+" (Guest)";
            else
                typeDesc = lock.getDeviceName()+" (Unknown)";

            viewHolder.nameView.setText(typeDesc);

            // Listeners are set on every bind, not only on inflation, so a recycled row acts on
            // the lock now at this position.
            viewHolder.chineseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLanguageSetup(lock);
                }
            });

            viewHolder.englishView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUnlock(lock);
                }
            });

            return convertView;
        }

        class LockItemViews {
            TextView nameView;
            TextView chineseView;
            TextView englishView;
        }
    }
}
