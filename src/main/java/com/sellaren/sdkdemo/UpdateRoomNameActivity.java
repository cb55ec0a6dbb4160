/*
 * Shows the locks built from loaded key pairs, registers them with the lock SDK, and lets the user
 * rename the room of a tapped lock. Results from background work reach the UI only through
 * handler: what 0 carries the lock-key load outcome to onLocksLoaded, and what 1 carries a rename
 * outcome, built by lockListener, to onRoomNameUpdated. lockList feeds both the adapter, which
 * copies it, and registerLocks. A tap goes through onLockSelected and showRoomNameDialog to
 * bindKeeper and updateRoomName, whose callback returns through handler.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockConnectCallback;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

public class UpdateRoomNameActivity extends Activity {

    private static final String LOG_TAG = UpdateRoomNameActivity.class.getSimpleName();
    private DeviceListAdapter adapter;
    /**
     * Rebuilt on each successful load; the adapter keeps its own copy, so later changes here don't
     * show until setLocks runs again.
     */
    private List<ActivatedDevice> lockList = new ArrayList<>();
    /**
     * Every later outcome, success or failure, is shown here as well as in a toast.
     */
    private TextView statusText;

    /**
     * Bundles the four callback arguments into one object, because a Message has a single obj
     * slot.
     */
    private class RoomNameResult {
        int status;
        int errorCode;
        String message;
        ActivatedLock lock;
    }

    private LockConnectCallback lockListener = new LockConnectCallback() {
        @Override
        public void onLockConnect(int status, int errorCode, String message, ActivatedLock lock) {
            // Packs the rename outcome and posts it as what 1, so onRoomNameUpdated runs on the
            // handler's thread rather than on the thread that called back.
            RoomNameResult result = new RoomNameResult();
            result.status = status;
            result.errorCode = errorCode;
            result.message = message;
            result.lock = lock;

            Message msg = Message.obtain(handler, 1, result);
            handler.sendMessage(msg);
        }
    };

    /**
     * Built without a Looper argument, so it is bound to the looper of the thread that constructs
     * the activity; the results of background work reach the views only through here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Case 0 tells outcomes apart by the type of obj: null means the network is
                    // not ready, a String is shown as is, a List holds the loaded key pairs, and
                    // anything else is unknown.
                    case 0:
                        if (msg.obj == null) {
                            Toast.makeText(UpdateRoomNameActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                        }
                        else if (msg.obj instanceof String) {
                            Toast.makeText(UpdateRoomNameActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        }
                        else if (msg.obj instanceof List) {
                            // Only the List type is tested, so an element that is not a KeyPair
                            // fails inside onLocksLoaded and ends in the catch below.
                            onLocksLoaded((List <LockKeyClient.KeyPair>)msg.obj);
                        }
                        else {
                            Toast.makeText(UpdateRoomNameActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 1:
                        onRoomNameUpdated((RoomNameResult)msg.obj);
                        break;

                    default:
                        Toast.makeText(UpdateRoomNameActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                // Any exception, including a failed cast, is logged instead of being thrown out of
                // handleMessage.
                e.printStackTrace();
                Log.w(LOG_TAG, "Error when handling message: " + e.getMessage());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        ListView deviceList = (ListView) findViewById(R.id.deviceList);
        adapter = new DeviceListAdapter(this);
        deviceList.setAdapter(adapter);
        // The adapter starts empty; rows appear once setLocks runs.
        adapter.notifyDataSetChanged();

        // Hands over handler and the value 0; case 0 of handleMessage is where lock-key outcomes
        // are read.
        new LockKeyClient().fetchLockKeys(this, handler, 0);

        statusText = (TextView) findViewById(R.id.statusText);
        statusText.setText(R.string.unlock_getting_locks);
    }

    @Override
    protected void onResume() {
        // Services start before the counter is taken; each onResume acquires once and each onPause
        // releases once, so the count stays balanced while the activity is in front.
        LockSdk.startServices(getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    private void onLocksLoaded(List <LockKeyClient.KeyPair> keyPairs) {
        // A null or empty list ends the activity, since there is nothing to show or rename.
        if (keyPairs != null && keyPairs.size() > 0) {
            // Clearing first makes a second load replace the old devices instead of appending
            // duplicates.
            lockList.clear();
            for (LockKeyClient.KeyPair pair: keyPairs) {
                ActivatedDevice lock = ActivatedDevice.create(pair.getFirst(), pair.getSecond());
                lockList.add(lock);
            }

            adapter.setLocks(lockList);

            // Registration runs after the adapter has the devices, so the rows are visible even
            // when registration fails.
            registerLocks(lockList);
        }
        else {
            Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void registerLocks(List<ActivatedDevice> locks) {
        Log.i(LOG_TAG, "Registering locks...");
        LockSdk sdk = SDKDemoApplication.getSdk();

        // Only lock activations are logged; key activations are ignored.
        DeviceListener listener = new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock activatedLock) {
                Log.i(LOG_TAG, "Found a lock: " + activatedLock.getDeviceName());
            }

            @Override
            public void onKeyActivated(ActivatedKey activatedKey) {
            }
        };

        // A false return means the SDK did not register the list; getErrorMessage supplies the
        // text formatted into the failure string.
        if (!sdk.registerDevices(locks, listener)) {
            String msg = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusText.setText(msg);
        }
        else {
            Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
            statusText.setText(R.string.register_devices_succeed);
        }
    }

    private void onLockSelected(ActivatedDevice lock) {
        Log.i(LOG_TAG, "Handling selected lock.");
        // Rows can hold any ActivatedDevice, but only an ActivatedLock can be renamed, so other
        // kinds stop here with a toast.
        if (!(lock instanceof ActivatedLock)) {
            Toast.makeText(this, "ActivatedLock is required", Toast.LENGTH_SHORT).show();
            return;
        }
        showRoomNameDialog((ActivatedLock) lock);
    }

    private void showRoomNameDialog(final ActivatedLock lock) {
        LayoutInflater li = getLayoutInflater();
        View dialogLayout = li.inflate(R.layout.activity_main_require_room_name, (ViewGroup) findViewById(R.id.inputName));

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // Final, so the button and show listeners below can read the typed name.
        final EditText nameInput = dialogLayout.findViewById(R.id.newName);
        b.setTitle(R.string.require_room_name_title).setView(dialogLayout);

        b.setPositiveButton(R.string.ButtonDialogConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();

                // An empty name is rejected before any SDK call is made.
                if (name == null || "".equals(name)) {
                    Toast.makeText(UpdateRoomNameActivity.this, R.string.NeedRoomName, Toast.LENGTH_SHORT).show();
                    return;
                }

                LockSdk sdk = SDKDemoApplication.getSdk();
                // The room is saved in the lock keeper's account: the demo's account.
                sdk.bindKeeper("demo_account", "YOUR_PASSWORD");
                // The outcome arrives later through lockListener; requestResult only says whether
                // the request was accepted, and false shows the SDK's error text at once.
                boolean requestResult = sdk.updateRoomName(lock, name, lockListener);
                if (!requestResult) {
                    Toast.makeText(UpdateRoomNameActivity.this, sdk.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        b.setNegativeButton(R.string.ButtonDialogNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = b.create();
        // The keyboard is requested in onShow, after the dialog and its input field are on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        dialog.show();
    }

    private void onRoomNameUpdated(RoomNameResult result) {
        ActivatedLock lock = result.lock;
        // Status 0 is success; any other status reports only errorCode, e.g. status 1 with
        // errorCode 5 formats "5" into update_room_name_fail. The lock is read only on success.
        if (result.status != 0) { // failed
            String msg = String.format(getString(R.string.update_room_name_fail), "" + result.errorCode);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusText.setText(msg);
        }
        else { // succeed
            String msg = String.format(getString(R.string.update_room_name_succeed), lock.getDeviceName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusText.setText(msg);
        }
    }

    /**
     * Adapter over its own list of devices; each row shows getDeviceName and starts the rename
     * flow for its device when tapped.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private List<ActivatedDevice> locks = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        public DeviceListAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // locks is created with the adapter and only cleared and refilled, so this is the size
            // of the last list given to setLocks.
            return locks == null ? 0 : locks.size();
        }

        @Override
        public Object getItem(int position) {
            return locks == null ? null : locks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids change whenever setLocks reorders the
            // list.
            return position;
        }

        public void setLocks(List<ActivatedDevice> locks) {
            this.locks.clear();
            // Copies the given elements into this adapter's list, so the caller may go on changing
            // its own list.
            this.locks.addAll(locks);

            notifyDataSetChanged();
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on each call but is replaced by the tagged one when a view is
            // recycled.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.device_list_item_detail, null);

                holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            ActivatedDevice device = locks.get(position);
            holder.nameView.setText(device.getDeviceName());

            // The listener is set again on every bind, so a recycled row opens the dialog for the
            // device it now shows, not the one it first held.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLockSelected(device);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
        }
    }
}
