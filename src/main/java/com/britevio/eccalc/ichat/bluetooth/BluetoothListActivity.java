/*
 * Lists nearby Bluetooth LE devices that advertise the lock's service UUID, using the legacy
 * LeScanCallback API implemented by the activity itself. initView gets the adapter, asks the user
 * to turn Bluetooth on and requests permissions; onResume registers a state receiver and starts a
 * scan, onPause stops it, and onDestroy stops it and unregisters the receiver. Scan results arrive
 * off the main thread and are posted to it, then added to the list with duplicates removed by MAC
 * address. When the adapter switches on, the receiver clears the list and scans again; when it
 * switches off, the scan stops.
 */
package com.britevio.eccalc.ichat.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.BluetoothDeviceAdapter;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.BleLockController;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙连接
 */
@SuppressLint("NewApi")
@TargetApi(18)
public class BluetoothListActivity extends BaseActivity implements BluetoothAdapter.LeScanCallback {
    private PullToRefreshSlideListView pullRefreshList;
    private BluetoothDeviceAdapter deviceAdapter;
    private Button openDoorButton, connectButton;
    /**
     * Backing list shared with BluetoothDeviceAdapter; it is changed only on the UI thread, and
     * each change is followed by notifyDataSetChanged.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    @Override
    public void configView(Bundle bundle) {
        initView();
    }

    private void initView() {
        ThemeUtil.applyTitleIcon((ImageView) findViewById(R.id.iv_title_left));
        this.findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pullRefreshList = (PullToRefreshSlideListView) findviewById(R.id.pull_refresh_list);
        connectButton = (Button) findviewById(R.id.connect);
        openDoorButton = (Button) findviewById(R.id.opendoor);
        deviceAdapter = new BluetoothDeviceAdapter(BluetoothListActivity.this, devices);
        pullRefreshList.setAdapter(deviceAdapter);
        // The BluetoothManager system service yields the adapter; a device without Bluetooth
        // hardware gives a null adapter.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter the method returns early, so no permissions are requested and no
        // click listeners are set; the later null checks in onResume, onPause and onDestroy cover
        // this case.
        if (bluetoothAdapter == null) {
            ToastUtils.showToast(BluetoothListActivity.this, "没有发现蓝牙模块");
            return;
        }

        // If Bluetooth is off, this opens the system enable dialog, and the STATE_ON broadcast
        // then starts a fresh scan.
        enableBluetooth();

        //6.0以上需要动态请求权限
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};

        // Request code 999 is matched in onRequestPermissionsResult, which only logs the outcome.
        androidx.core.app.ActivityCompat.requestPermissions(BluetoothListActivity.this,
                permissions, 999);

        pullRefreshList.getRefreshableView().setOnItemClickListener(new AdapterView.
                OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as an index into devices, which assumes the adapter's item
                // ids match positions in that list.
                BluetoothDevice device = devices.get((int) id);
                if (device == null) {
                    return;
                }
                // Looks the device up again by its MAC address through the adapter; the result is
                // not used beyond the null check.
                BluetoothDevice device1 =
                        bluetoothAdapter.getRemoteDevice(device.getAddress());
                if (device1 == null) {
                    System.out.println("Device not found.  Unable to connect.");
                    return;
                }
            }
        });

        connectButton.setOnClickListener(clickListener);
        openDoorButton.setOnClickListener(clickListener);
    }

    /**
     * Both buttons share this listener; neither case does anything yet.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.connect:
                    break;
                case R.id.opendoor:
                    break;
            }
        }
    };

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // onLeScan is called on a Bluetooth binder thread, so the list update is posted to the UI
        // thread, where the adapter and its list may be changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDevice(device);
            }
        });
    }

    /**
     * Linear scan by MAC address: a device that advertises again is ignored, so each address
     * appears only once however many callbacks arrive.
     */
    private void addDevice(BluetoothDevice device) {
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }

        // Appends in the order devices are first seen and refreshes the list view.
        devices.add(device);
        deviceAdapter.notifyDataSetChanged();
    }

    private void stopScan() {
        // Has no null check of its own; callers check bluetoothAdapter first, except the STATE_OFF
        // path, which runs only when the adapter exists.
        bluetoothAdapter.stopLeScan(this);
    }

    private void clearDevices() {
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    private void enableBluetooth() {
        // Uses request code 0; this class does not override onActivityResult, so the dialog's
        // answer is seen only through the state broadcast.
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 0);
        }
    }

    private void registerStateReceiver() {
        IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, stateChangeFilter);
    }

    /**
     * Uses the deprecated startLeScan with a UUID filter, so only devices advertising
     * BleLockController.serviceUuid are reported to onLeScan.
     */
    private void startScan() {
        // 设备没有蓝牙模块时不扫描
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // A classic discovery that is still running is cancelled before the LE scan starts.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            UUID[] serviceUuids = new UUID[]{BleLockController.serviceUuid};
            bluetoothAdapter.startLeScan(serviceUuids, this);
        }
    }

    /**
     * Reacts only to ACTION_STATE_CHANGED; the intermediate turning-on and turning-off states fall
     * through to default and are ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the default when the extra is missing, and it also
                // falls to the default case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopScan();
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Clearing first stops devices from the earlier session from staying in
                        // the list after the adapter restarts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearDevices();
                                startScan();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and unregistered only in onDestroy.
        registerStateReceiver();
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guards the case where initView found no adapter.
        if (bluetoothAdapter != null) {
            stopScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception in teardown is caught and printed, so onDestroy goes on even if stopping
        // the scan or unregistering the receiver fails.
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
                stopScan();
            }
            if (stateReceiver != null) {
                unregisterReceiver(stateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 999: {
                // Only the first grant result, for ACCESS_FINE_LOCATION, is checked and logged;
                // the scan is not started again here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("", "request permission ok");
                } else {
                    Log.e("", "request permission no");
                    // Permission Denied
                }
                return;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bluetooth;
    }

    @Override
    public void initData() {

    }
}
