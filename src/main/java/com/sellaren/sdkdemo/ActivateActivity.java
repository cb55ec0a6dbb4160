/*
 * Lists the lock SDK's unactivated devices, activates the one the user taps and, when the result
 * is a lock, registers it and then unlocks it without a further tap. SDK callbacks do not touch
 * views directly: each packs its result into a message for the handler, which calls
 * onActivateResult, unlockLock or onUnlockResult for message codes 0, 1 and 2. The
 * activatingDevice field, guarded by activatingLock, lets only one activation run at a time and is
 * cleared on each outcome of an activation. onResume and onPause pair a CoreRefCounter acquire
 * with a release.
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
import com.sellaren.ulocksdk.ActivateCallback;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockTaskCallback;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.device.DeviceHandle;

import java.util.ArrayList;
import java.util.List;

public class ActivateActivity extends Activity {
    private static final String TAG = ActivateActivity.class.getSimpleName();

    private TextView statusView;
    /**
     * Monitor for activatingDevice; the field is never reassigned, so every synchronized block
     * locks the same object.
     */
    private Object activatingLock = new Object();
    /**
     * Device whose activation is in flight, or null when none. startActivation sets it, and
     * clearing it is what lets the next tap start a new activation.
     */
    private DeviceHandle activatingDevice;

    /**
     * Runs posted SDK results on the thread that created the handler. Code 0 carries an activation
     * result, 1 a newly registered lock to unlock, and 2 an unlock result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        onActivateResult((ActivationResult) msg.obj);
                        break;
                    case 1:
                        unlockLock((ActivatedLock) msg.obj);
                        break;
                    case 2:
                        onUnlockResult((ActivationResult) msg.obj);
                        break;
                    default:
                        Toast.makeText(ActivateActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception exc) {
                Log.w(TAG, "Error when handling message: " + exc.getMessage());
                // Only an exception while handling an activation result clears the in-flight
                // device, so an error there does not block later taps.
                if (msg.what == 0) {
                    synchronized (activatingLock) {
                        activatingDevice = null;
                    }
                }
                String error = "Error when handling message: " + exc.getMessage();
                Toast.makeText(ActivateActivity.this, error, Toast.LENGTH_SHORT).show();
                statusView.setText(error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_list);
        statusView = (TextView) findViewById(R.id.statusText);


        LockSdk sdk = SDKDemoApplication.getSdk();

        // Registers an empty device list with a listener that only logs; onDestroy makes the
        // matching unregisterDevices call.
        sdk.registerDevices(new ArrayList<ActivatedDevice>(), new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock activatedLock) {
                Log.i(TAG, "Found a lock: " + activatedLock.getDisplayName());
            }

            @Override
            public void onKeyActivated(ActivatedKey activatedKey) {

            }
        });

        List<DeviceHandle> mDeviceList = sdk.getDeviceList();
        System.out.println("蓝牙多少: "+mDeviceList.size());
        ListView deviceListView = (ListView) findViewById(R.id.deviceList);
        deviceAdapter = new DeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        // Called right after setAdapter because the adapter's override reloads its rows from the
        // SDK; a new adapter holds no rows until this runs.
        deviceAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onResume() {
        // Services are started before the reference is taken, and onPause releases it, so each
        // resume/pause cycle does one acquire and one release.
        LockSdk.startServices(this.getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregister callbacks
        final LockSdk sdk = SDKDemoApplication.getSdk();
        sdk.unregisterDevices();
        super.onDestroy();
    }

    private DeviceAdapter deviceAdapter;

    /**
     * Claims activatingDevice inside the lock so two quick taps cannot both start a task; the SDK
     * call itself runs outside the lock.
     */
    private void startActivation(final DeviceHandle device) {
        Log.i(TAG, "Handling selected device.");

        synchronized (this.activatingLock) {
            if (this.activatingDevice != null) {
                // There is a device being activated, warn the user and ignore this one.
                Toast.makeText(ActivateActivity.this,
                        String.format(getString(R.string.activate_device_activating), this.activatingDevice.getName()),
                        Toast.LENGTH_LONG).show();
                return;
            }

            this.activatingDevice = device;
        }

        final LockSdk sdk = SDKDemoApplication.getSdk();
        // A false return means no task was started, so the claim is released here to let the user
        // retry, and the SDK's error message is shown.
        if (!sdk.activateDevice(device, new ActivateCallback() {
            @Override
            public void onDeviceResult(int resultCode, int detailCode, String message,
                                       ActivatedDevice resultDevice, DeviceHandle activatingDevice) {
                ActivationResult result = new ActivationResult();
                result.resultCode = resultCode;
                result.detailCode = detailCode;
                result.message = message;
                result.resultDevice = resultDevice;
                result.activatingDevice = activatingDevice;

                // The result reaches views only through the handler, as message code 0, rather
                // than from this callback.
                Message msg = Message.obtain(handler, 0, result);
                handler.sendMessage(msg);
            }
        })) {
            synchronized (ActivateActivity.this.activatingLock) {
                ActivateActivity.this.activatingDevice = null;
            }
            // Failed to activate
            Toast.makeText(this, R.string.activate_device_failed_to_start_task, Toast.LENGTH_SHORT).show();
            statusView.setText(sdk.getErrorMessage());
            return;
        }

        String activating = String.format(getString(R.string.activate_device_activating), device.getName());
        Toast.makeText(ActivateActivity.this, activating, Toast.LENGTH_LONG).show();
        statusView.setText(activating);
    }

    /**
     * Handles message code 0. A nonzero resultCode, or a zero code with no device, ends the
     * activation without registering anything; only a successful device goes on to registration.
     */
    private void onActivateResult(ActivationResult result) {
        if (result.resultCode != 0) {
            String failed = String.format(getString(R.string.activate_device_failed),
                    this.activatingDevice.getName(), result.message);
            Toast.makeText(ActivateActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            synchronized (activatingLock) {
                activatingDevice = null;
            }
            return;
        }


        ActivatedDevice resultDevice = result.resultDevice;
        if (resultDevice == null) {
            Log.e(TAG, "Cannot find ActivatedDevice instance.");
            synchronized (activatingLock) {
                activatingDevice = null;
            }
            return;
        }


        String success = String.format(getString(R.string.activate_device_succeed),
                resultDevice.getDeviceName());
        Toast.makeText(ActivateActivity.this, success, Toast.LENGTH_SHORT).show();
        statusView.setText(success);


        //取出来 设备品牌 id
        ProductConfig.productId = this.activatingDevice.getName();

        // The product id above is read from the in-flight device, so it must be taken before this
        // claim is cleared.
        synchronized (activatingLock) {
            activatingDevice = null;
        }
        // Reloads the rows from the SDK so the list reflects the device that was just activated.
        deviceAdapter.notifyDataSetChanged();

        // Other device kinds stop here; only locks go on to registration and unlocking.
        if (resultDevice instanceof ActivatedLock) {
            registerLock((ActivatedLock) resultDevice);
        }
    }

    /**
     * Registers the one activated lock. Its listener posts message code 1 when the lock reports
     * activated, which makes the handler call unlockLock, so unlocking follows registration on its
     * own.
     */
    private void registerLock(final ActivatedLock lock) {
        Log.i(TAG, "Registering locks...");

        List<ActivatedDevice> devices = new ArrayList<>();
        devices.add(lock);

        final LockSdk sdk = SDKDemoApplication.getSdk();
        if (!sdk.registerDevices(devices, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock activatedLock) {
                Log.i(TAG, "Found a lock: " + activatedLock.getDeviceName());
                //锁注册成功后,开锁
                Message msg = Message.obtain(handler, 1, activatedLock);
                handler.sendMessage(msg);
            }

            @Override
            public void onKeyActivated(ActivatedKey activatedKey) {
            }
        })) {
            String failed = String.format(getString(R.string.register_devices_failed),
                    sdk.getErrorMessage());
            Toast.makeText(ActivateActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        Toast.makeText(ActivateActivity.this, R.string.register_devices_succeed,
                Toast.LENGTH_SHORT).show();
        statusView.setText(R.string.register_devices_succeed);
    }

    //开锁
    private void unlockLock(final ActivatedLock lock) {
        // Runs for message code 1. The unlock result comes back as message code 2; a false return
        // means no task started, so only the failure text is shown.
        Log.i(TAG, "Unlocking locks...");

        final LockSdk sdk = SDKDemoApplication.getSdk();
        if (!sdk.unlockMoto(lock, new LockTaskCallback() {
            @Override
            public void onLockTask(int resultCode, int detailCode, String message, ActivatedLock resultLock) {
                ActivationResult result = new ActivationResult();
                result.resultCode = resultCode;
                result.detailCode = detailCode;
                result.message = message;
                // The lock is stored as resultDevice so onUnlockResult can read its name through
                // the shared type; activatingDevice stays null for unlock results.
                result.resultDevice = resultLock;

                Message msg = Message.obtain(handler, 2, result);
                handler.sendMessage(msg);
            }
        })) {
            String failed = String.format(getString(R.string.unlock_failed_to_start_task),
                    sdk.getErrorMessage());
            Toast.makeText(ActivateActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        Toast.makeText(ActivateActivity.this, R.string.unlock_unlocking,
                Toast.LENGTH_SHORT).show();
    }


    //开锁结果
    private void onUnlockResult(ActivationResult result) {

        // Handles message code 2: resultCode 0 is success, and any other value is shown with the
        // SDK's message.
        ActivatedDevice lock = result.resultDevice;
        if (result.resultCode != 0) {
            String failed = String.format(getString(R.string.unlock_failed),
                    lock.getDeviceName(), result.message);
            Toast.makeText(ActivateActivity.this, failed, Toast.LENGTH_SHORT).show();
            statusView.setText(failed);
            return;
        }

        String succeed = String.format(getString(R.string.unlock_succeed),
                lock.getDeviceName());
        Toast.makeText(ActivateActivity.this, succeed, Toast.LENGTH_SHORT).show();
        statusView.setText(succeed);
    }

    /**
     * Carries a result from an SDK callback to the handler; used for activation results (code 0)
     * and unlock results (code 2).
     */
    private class ActivationResult {
        int resultCode;
        int detailCode;
        String message;
        ActivatedDevice resultDevice;
        DeviceHandle activatingDevice;
    }


    /**
     * Adapter over the SDK's device list. Rows change only through notifyDataSetChanged, and
     * tapping a row's name starts activation of that device.
     */
    public class DeviceAdapter extends BaseAdapter {
        private Context context;
        private List<DeviceHandle> devices = new ArrayList<DeviceHandle>();
        private LayoutInflater inflater;

        public DeviceAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            if (this.devices == null) {
                return 0;
            }

            return this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            if (this.devices == null) {
                return null;
            }

            return this.devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds the rows from the SDK on every call before notifying. If the SDK returns null,
         * the list stays cleared and the view is notified of the empty list.
         */
        @Override
        public void notifyDataSetChanged() {
            this.devices.clear();

            LockSdk sdk = SDKDemoApplication.getSdk();
            List<DeviceHandle> deviceList = sdk.getDeviceList();
            if (deviceList == null) {
                super.notifyDataSetChanged();
                return;
            }

            this.devices.addAll(deviceList);
            // An empty but non-null list also sets the no-devices status; a null list skips that
            // message.
            if (this.devices.size() == 0) {
                statusView.setText(R.string.activate_device_no_unactivated_devices);
            }
            super.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on every call but is replaced by the tagged one when a
            // recycled view is passed in.
            DeviceViewHolder holder = new DeviceViewHolder();

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.device_list_item_detail, null);

                holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);

                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }

            final DeviceHandle device = devices.get(position);
            holder.nameView.setText(device.getName());
            // The listener is replaced on each bind, so a recycled row activates the device it now
            // shows.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivation(device);
                }
            });

            return convertView;
        }

        class DeviceViewHolder {
            TextView nameView;
        }
    }
}
