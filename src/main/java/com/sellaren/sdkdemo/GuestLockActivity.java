/*
 * Fetches one-hour guest keys, turns them into a list of locks and lets the user lock or unlock
 * each one through the lock SDK. onCreate binds the adapter and starts the key fetch, whose result
 * comes back to the handler as message 0. showLocks then builds ActivatedLock objects, fills the
 * adapter and registers them with the SDK. Each row's buttons call lockSelected or unlockSelected,
 * which start SDK tasks whose callbacks wrap their values in a LockResult and post them as message
 * 2 or 1. Toasts and the status text report each step, and onResume/onPause pair an SDK acquire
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

public class GuestLockActivity extends Activity {

    private final static String TAG = "GuestLockActivity";

    private List<ActivatedLock> locks = new ArrayList<ActivatedLock>();
    private LockAdapter adapter;
    private TextView statusText;

    /**
     * A Handler made with no Looper argument is bound to the thread that creates the activity (the
     * main thread here), so every result routed through it is handled where views and toasts can
     * be touched. What values: 0 is the key fetch result, 1 an unlock result and 2 a lock result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch(msg.what) {
                    case 0:
                        // The key fetch result can take four shapes: null is shown as
                        // network-not-ready, a String is shown as a toast, a List is treated as
                        // key pairs, and anything else gets the unknown-message toast.
                        if (msg.obj == null) {
                            Toast.makeText(GuestLockActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof String) {
                            Toast.makeText(GuestLockActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof List<?>) {
                            // The cast is unchecked, and a list of another element type would only
                            // fail later inside showLocks. That failure is caught by the catch
                            // below.
                            showLocks((List<LockKeyClient.KeyPair>) msg.obj);
                        } else {
                            Toast.makeText(GuestLockActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 1:
                        onUnlockResult((LockResult) msg.obj);
                        break;

                    case 2:
                        onLockResult((LockResult) msg.obj);
                        break;

                    default:
                        Toast.makeText(GuestLockActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception ex) {
                // Any exception from handling, such as a wrong obj type for what 1 or 2, is only
                // logged, so one bad message does not crash the activity.
                Log.w(TAG, "Error when handling message: " + ex.getMessage());
            }
        }
    };

    /**
     * @see Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        final ListView listView = (ListView)findViewById(R.id.deviceList);
        adapter = new LockAdapter(this);
        listView.setAdapter(adapter);
        // The adapter starts empty. Rows appear only after setLocks is called from showLocks.
        adapter.notifyDataSetChanged();

        // Fetch the lock keys; the result arrives at the handler as message 0.
        new LockKeyClient().fetchOneHourGuestKey(this, handler, 0);

        statusText = (TextView)findViewById(R.id.statusText);
        statusText.setText(R.string.unlock_getting_locks);
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        // startServices runs before acquire on every resume. The acquire is balanced by the single
        // release in onPause, so the count stays even across repeated resume/pause cycles.
        LockSdk.startServices(getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    /**
     * @see Activity#onPause()
     */
    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    // Build the lock list from the fetched key info.
    private void showLocks(List<LockKeyClient.KeyPair> keyPairs) {
        // No keys means nothing to show, so the activity closes itself instead of leaving an empty
        // list.
        if (keyPairs == null || keyPairs.size() <= 0) {
            Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The list is cleared first so that a second fetch result replaces the locks rather than
        // appending duplicates.
        locks.clear();

        for (LockKeyClient.KeyPair keyInfo : keyPairs) {
            // create is typed to return the general ActivatedDevice. A null result is logged and
            // skipped, and a non-lock device is dropped silently, so locks may end up shorter than
            // keyPairs or even empty.
            ActivatedDevice device = ActivatedLock.create(keyInfo.getFirst(), keyInfo.getSecond());
            if (device == null) {
                Log.e(TAG, "Failed to create lock instance: " + keyInfo.getFirst());
            } else if (device instanceof ActivatedLock) {
                locks.add((ActivatedLock)device);
            }
        }
 
        // setLocks copies the list into the adapter's own list. Later changes to this activity's
        // locks are not shown until setLocks is called again.
        adapter.setLocks(locks);
        registerLocks(locks);
    }

    // Register all locks.
    private void registerLocks(List<ActivatedLock> locks) {
        Log.i(TAG, "Registering locks...");

        LockSdk sdk = SDKDemoApplication.getSdk();
        // The locks are copied into a List<ActivatedDevice> because a List<ActivatedLock> cannot
        // be passed where a List<ActivatedDevice> is expected in Java generics.
        List<ActivatedDevice> devices = new ArrayList<ActivatedDevice>();
        devices.addAll(locks);

        // registerDevices reports failure by returning false. The reason is then read from
        // sdk.getErrorMessage(), so that call must follow the failed call.
        if (!sdk.registerDevices(devices, new DeviceListener() {

            @Override
            public void onLockActivated(ActivatedLock device) {
                Log.i(TAG, "Found a lock: " + device.getDeviceName());
            }

            @Override
            public void onKeyActivated(ActivatedKey key) {
            }

        })) {
            String status = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            statusText.setText(status);
        } else {
            Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
            statusText.setText(R.string.register_devices_succeed);
        }
    }

    // Lock a particular lock.
    private void lockSelected(ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");
        LockSdk sdk = SDKDemoApplication.getSdk();

        // Call the LockMoto method. 
        if (!sdk.lockMoto(lock, new LockStatusCallback() {
            @Override
            public void onLockStatus(int errorCode, int coreSeId, String errorMessage, ActivatedLock lock) {
                LockResult result = new LockResult();
                // lockId carries the callback's errorCode and status carries coreSeId.
                // onLockResult treats any nonzero lockId as failure.
                result.lockId = errorCode;
                result.status = coreSeId;
                result.message = errorMessage;
                result.lock = lock;
                // Posting what 2 hands the result to onLockResult on the handler's thread,
                // whichever thread the SDK calls back on.
                Message msg = Message.obtain(handler, 2, result);
                handler.sendMessage(msg);
            }
        }))
        // Take a notice if LockMoto fails.
        {
            String status = String.format(getString(R.string.lock_failed_to_start_task), sdk.getErrorMessage());
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            statusText.setText(status);
        } else {
            // The lock task has started.
            Toast.makeText(this, R.string.lock_locking, Toast.LENGTH_SHORT).show();
        }
    }

    // Process result information of lock.
    private void onLockResult(LockResult result) {
        ActivatedLock lock = result.lock;
                
        // For example, an errorCode of 3 gives a failure status built from the lock's name and the
        // callback's message, while 0 gives the success text with just the name.
        if (result.lockId != 0) {
            // In case of a locking failure
            String status = String.format(getString(R.string.lock_failed), lock.getDeviceName(), result.message);
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            statusText.setText(status);
        } else {
            // In case of a successful lock.
            String status = String.format(getString(R.string.lock_succeed), lock.getDeviceName());
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show(); 
            statusText.setText(status);
        }    	
    }

    // Unlock a particular lock.
    private void unlockSelected(ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");
        LockSdk sdk = SDKDemoApplication.getSdk();

        // Call the UnlockMoto method.
        if (!sdk.unlockMoto(lock, new LockTaskCallback() {
            @Override
            public void onLockTask(int errorCode, int coreSeId, String errorMessage, ActivatedLock lock) {
                LockResult result = new LockResult();
                result.lockId = errorCode;
                result.status = coreSeId;
                result.message = errorMessage;
                result.lock = lock;
                // Posting what 1 routes the result to onUnlockResult on the handler's thread.
                Message msg = Message.obtain(handler, 1, result);
                handler.sendMessage(msg);
            }
        }))
        // Take a notice if UnlockMoto fails.
        {
            String status = String.format(getString(R.string.unlock_failed_to_start_task), sdk.getErrorMessage());
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            statusText.setText(status);
        } else {
            // The unlock task has started.
            Toast.makeText(this, R.string.unlock_unlocking, Toast.LENGTH_SHORT).show();
        }
    }

    // Process result information of unlock.
    private void onUnlockResult(LockResult result) {
        ActivatedLock lock = result.lock;

        // As with locking, the callback's errorCode (stored in lockId) decides the outcome: zero
        // means success and anything else means failure with the callback's message.
        if (result.lockId != 0) {
            // In case of an unlocking failure
            String status = String.format(getString(R.string.unlock_failed), lock.getDeviceName(), result.message);
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            statusText.setText(status);
        } else {
            // In case of a successful unlock.
            String status = String.format(getString(R.string.unlock_succeed), lock.getDeviceName());
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            statusText.setText(status);
        }
    }

    /**
     * Each callback fills a new instance, which travels as Message.obj to the handler.
     */
    private class LockResult { // Carries the callback values to the handler.
        int lockId;
        int status;
        String message;
        ActivatedLock lock;
    }

    // Adapter of lock list.
    public class LockAdapter extends BaseAdapter {
        /**
         * The adapter owns this list. It is filled only by copying in setLocks.
         */
        private List<ActivatedLock> locks = new ArrayList<ActivatedLock>();
        private Context context;
        private LayoutInflater inflater;

        public LockAdapter(Context context){
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            if (locks == null)
                return 0;
            return locks.size();
        }

        @Override
        public Object getItem(int position) {
            if (locks == null)
                return null;
            return locks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across setLocks
            // calls.
            return position;
        }

        /**
         * Clearing and then adding all replaces the contents, and notifyDataSetChanged makes the
         * ListView rebuild its rows.
         */
        public void setLocks(List<ActivatedLock> locks) {
            this.locks.clear();
            this.locks.addAll(locks);
            this.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = new ViewHolder();

            if (convertView == null){        
                // The row is inflated without a parent, and the view lookups are cached in a
                // ViewHolder stored as the view's tag so that recycled rows skip findViewById.
                convertView = inflater.inflate(R.layout.device_list_unlock_item_detail, null);

                // TextView of the lock.
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.deviceName);
                
                // Lock button of the lock.
                viewHolder.lockButton = (TextView)convertView.findViewById(R.id.lock);

                // Unlock button of the lock.
                viewHolder.unlockButton = (TextView)convertView.findViewById(R.id.unlock);

                convertView.setTag(viewHolder);   
            } else {
                viewHolder = (GuestLockActivity.LockAdapter.ViewHolder)convertView.getTag();
            }

            final ActivatedLock lock = locks.get(position);
            String title = "";
            
            // The label suffix comes from the core type: 0 Admin, 1 Permanent, 2 Guest, and any
            // other value Unknown. For example, a lock named Door with core type 2 is shown as
            // "Door (Guest)".
            if (lock.getCoreType() == 0)
                title = lock.getDeviceName() + " (Admin)";
            else if (lock.getCoreType() == 1)
                title = lock.getDeviceName() + " (Permanent)";
            else if (lock.getCoreType() == 2)
                title = lock.getDeviceName() + " (Guest)";
            else
                title = lock.getDeviceName() + " (Unknown)";

                 
            viewHolder.nameText.setText(title);
             
            // Lock button click event.
            viewHolder.lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     lockSelected(lock);
                }
            });
            
            // Unlock button click event.
            viewHolder.unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     unlockSelected(lock);
                }
            });
        
            return convertView;
        }

        /**
         * This holds the three child views looked up once when a row is first inflated.
         */
        class ViewHolder {
            TextView nameText;    
            TextView lockButton;
            TextView unlockButton;
        }
    }
}
