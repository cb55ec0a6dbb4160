/*
 * Lists gateway keys built from fetched key pairs and lets the user send an access-point name and
 * password to a chosen one. onCreate starts LockKeyClient's fetch, passing it the handler and 0,
 * the what value that handleMessage treats as the device list. onDeviceInfoLoaded turns the pairs
 * into ActivatedKey instances, registers them with the shared LockSdk and hands them to
 * GatewayAdapter. Tapping a row's button opens showSetApDialog, whose confirm action starts
 * pairDevice; that callback posts a TaskResult as a what 1 message, and onSetApResult shows it in
 * a toast and the status line. onResume and onPause pair an acquire with a release on
 * CoreRefCounter.
 */
package com.sellaren.sdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.ResultCallback;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置AP。
 */
public class SetAPActivity extends Activity {
    private static final String TAG = SetAPActivity.class.getSimpleName();

    /**
     * Status line under the list; registration and set-AP outcomes are written here as well as
     * shown in a toast.
     */
    private TextView statusView;
    private GatewayAdapter adapter;
    /**
     * Gateways from the latest onDeviceInfoLoaded, cleared and refilled on each load, then passed
     * to the SDK and copied into the adapter.
     */
    private List<ActivatedKey> gateways = new ArrayList<>();

    /**
     * 锁定列表查询结果
     */
    private Handler handler = new Handler() {
        // The handler is created while the activity is constructed, so its messages are handled on
        // the main thread, where toasts and view updates are allowed.
        @Override
        public void handleMessage(Message msg) {
            // Any exception from a branch is only logged, for example a ClassCastException when a
            // list element or a what 1 object has an unexpected type, so a bad message does not
            // end the activity.
            try {
                switch (msg.what) {
                case 0: // device list fetched
                    // A null object is shown as the network not being ready, a String is shown as
                    // it is, and any other non-List object counts as unknown.
                    if (msg.obj == null) {
                        Toast.makeText(SetAPActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                    } else if (msg.obj instanceof String) {
                        Toast.makeText(SetAPActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else if (!(msg.obj instanceof List)) {
                        Toast.makeText(SetAPActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                    } else {
                        // The element type is not checked here; a list of another type fails while
                        // onDeviceInfoLoaded iterates it, and the catch below logs the failure.
                        onDeviceInfoLoaded((List<LockKeyClient.KeyPair>) msg.obj);
                    }
                    break;
                case 1: // set AP result
                    // Posted by the pairDevice callback in showSetApDialog.
                    onSetApResult((TaskResult) msg.obj);
                    break;
                default:
                    Toast.makeText(SetAPActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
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
        adapter = new GatewayAdapter(this);
        deviceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The fetch starts before statusView is looked up. A result delivered through the
        // handler's queue is processed on this thread only after onCreate returns, and by then
        // statusView is set.
        new LockKeyClient().fetchLockKeys(this, handler, 0);
        statusView = (TextView) findViewById(R.id.statusText);
        statusView.setText(R.string.unlock_getting_locks);
    }

    @Override
    protected void onResume() {
        // Services are started and a reference is acquired on every resume, before super.onResume;
        // onPause releases it, so each visible period holds exactly one reference.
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
        // A null or empty result shows a toast and closes the activity instead of showing an empty
        // list.
        if (keyPairs == null || keyPairs.size() <= 0) {
            Toast.makeText(SetAPActivity.this, "Get no lock info.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        gateways.clear();
        for (LockKeyClient.KeyPair keyPair : keyPairs) {
            // create can return null or a device of another kind. Only ActivatedKey instances are
            // kept, and the others are logged and dropped; for example, pairs that give a key, a
            // lock and null leave one gateway.
            ActivatedDevice device = ActivatedDevice.create(keyPair.getFirst(), keyPair.getSecond());
            if (device == null) {
                Log.e(TAG, "Failed to create device instance: " + keyPair.getFirst());
            } else {
                if (!(device instanceof ActivatedKey)) {
                    Log.w(TAG, "not a gateway instance: " + keyPair.getFirst());
                } else {
                    gateways.add((ActivatedKey) device);
                }
            }
        }
        // Registration runs before the adapter update. setDevices copies gateways, so a later
        // clear of the field does not empty the rows already shown.
        registerGateways();
        adapter.setDevices(gateways);
    }

    /**
     * 向SDK注册网关。
     **/
    private void registerGateways() {
        Log.i(TAG, "Registering gateways...");
        // registerDevices takes a List of ActivatedDevice, so the keys are copied into a list of
        // the wider type.
        List<ActivatedDevice> list = new ArrayList<>();
        list.addAll(gateways);
        LockSdk sdk = SDKDemoApplication.getSdk();
        // onLockActivated only logs and onKeyActivated does nothing. A false return is reported
        // with the SDK's error message formatted into the failure string.
        if (!sdk.registerDevices(list, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {
                Log.i(TAG, "Found a lock: " + lock.getDeviceName());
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
     * 处理设置AP操作结果。
     */
    private void onSetApResult(TaskResult result) {
        // The fields come from the pairDevice callback. A nonzero code takes the failure branch,
        // which adds the callback's message to the text. The name is read from the key that the
        // SDK passes back.
        ActivatedKey gateway = result.gateway;
        if (result.code != 0) {
            String msg = String.format(getString(R.string.set_gateway_ap_failed), gateway.getDeviceName(), result.message);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
        } else {
            String msg = String.format(getString(R.string.set_gateway_ap_succeed), gateway.getDeviceName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
        }
    }

    /**
     * 显示设置AP对话框。
     */
    private void showSetApDialog(final ActivatedKey gateway) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is inflated with no parent because the builder attaches it as the dialog's
        // content.
        View view = View.inflate(this, R.layout.gateway_set_ap, null);
        builder.setView(view);
        builder.setTitle(R.string.set_gateway_ap_title);
        final EditText apNameView = (EditText) view.findViewById(R.id.apName);
        final EditText apPasswordView = (EditText) view.findViewById(R.id.apPassword);
        builder.setPositiveButton(R.string.ButtonDialogConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String apName = apNameView.getText().toString();
                String apPassword = apPasswordView.getText().toString();
                // An empty name or password shows a toast, dismisses the dialog and sends nothing;
                // both fields must be filled before pairDevice is called.
                if (apName == null || "".equals(apName)) {
                    Toast.makeText(SetAPActivity.this, "AP name is needed.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else if (apPassword == null || "".equals(apPassword)) {
                    Toast.makeText(SetAPActivity.this, "AP password is needed.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    LockSdk sdk = SDKDemoApplication.getSdk();
                    // pairDevice returns false when the task could not be started. On success the
                    // outcome arrives later through onKeyResult, which posts it to handler as a
                    // what 1 message.
                    if (!sdk.pairDevice(gateway, apName, apPassword, new ResultCallback() {
                        @Override
                        public void onKeyResult(int taskId, int code, String message, ActivatedKey key) {
                            // The values are forwarded to handler instead of being used here, so
                            // onSetApResult runs on the handler's thread whichever thread the SDK
                            // calls from.
                            TaskResult result = new TaskResult();
                            // code receives taskId and detail receives the callback's code;
                            // onSetApResult tests code.
                            result.code = taskId;
                            result.detail = code;
                            result.message = message;
                            result.gateway = key;
                            Message msg = Message.obtain(handler, 1, result);
                            handler.sendMessage(msg);
                        }
                    })) {
                        // When the task cannot start, the SDK's error text is formatted into the
                        // message for both the toast and the status line.
                        String msg = String.format(getString(R.string.set_gateway_ap_failed_to_start_task), sdk.getErrorMessage());
                        Toast.makeText(SetAPActivity.this, msg, Toast.LENGTH_SHORT).show();
                        statusView.setText(msg);
                    } else {
                        Toast.makeText(SetAPActivity.this, R.string.set_gateway_ap_setting, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.ButtonDialogNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // Touching outside the dialog cancels it without sending anything, the same as the
        // negative button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 任务操作结果。
     */
    private class TaskResult {
        /**
         * Carries one callback's values from pairDevice into a what 1 message.
         */
        int code;
        int detail;
        String message;
        ActivatedKey gateway;
    }

    /**
     * Adapter for showing list of gateways.
     */
    public class GatewayAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * The adapter keeps its own list, created once and refilled in place by setDevices.
         */
        private List<ActivatedKey> devices = new ArrayList<>();

        public GatewayAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            if (devices == null) {
                return 0;
            }
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            if (devices == null) {
                return null;
            }
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id names a different gateway after setDevices
            // reorders the list.
            return position;
        }

        /**
         * Copies the given list, so later changes to the caller's list do not appear until
         * setDevices is called again; the adapter notifies the list to redraw.
         */
        public void setDevices(List<ActivatedKey> devices) {
            this.devices.clear();
            this.devices.addAll(devices);
            this.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams") @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeated
            // findViewById calls.
            if(convertView == null) {
                // With a null parent, the layout params on the row root are not applied; the
                // InflateParams lint warning is suppressed above for this reason.
                convertView = inflater.inflate(R.layout.device_list_unlock_item_detail, null);
                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                vh.lockView = (TextView) convertView.findViewById(R.id.lock);
                vh.unlockView = (TextView) convertView.findViewById(R.id.unlock);
                vh.remoteUnlockView = (TextView) convertView.findViewById(R.id.remoteUnlock);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final ActivatedKey device = devices.get(position);
            vh.nameView.setText(device.getDeviceName());

            // The row layout has lock, unlock and remote-unlock views. The first two are hidden
            // and the third is reused as this screen's set-AP button.
            vh.lockView.setVisibility(View.GONE);
            vh.unlockView.setVisibility(View.GONE);
            vh.remoteUnlockView.setVisibility(View.VISIBLE);
            vh.remoteUnlockView.setText("设置");

            // The listener is set again on every bind because recycled rows move between
            // positions; it captures the gateway at this position.
            vh.remoteUnlockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 显示设置AP对话框
                    showSetApDialog(device);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView lockView;
            TextView unlockView;
            TextView remoteUnlockView;
        }
    }
}
