/*
 * Test screen for a Bluetooth door lock, where each button builds a BluetoothBean command and
 * passes it to the shared BleLockController singleton. The screen requests location and scan
 * permissions and initialises the controller in configView, and again once the permission is
 * granted. Most buttons follow the same path: encode key bytes as base64, read the current minute
 * string, fill the bean with a numeric type, then, only when keyNumber is non-empty, store the
 * bean on the controller, disconnect and connect to deviceName. The getpwd button uses the
 * controller only to work out a time-based password and print it.
 */
package com.britevio.eccalc.ichat.bluetooth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.briribex.common.util.StringUtil;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.BluetoothBean;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.BleLockController;

public class BluetoothDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bound to textView1 in configView; nothing in this class writes to it afterwards.
     */
    private TextView statusText;//状态

    @Override
    public void configView(Bundle bundle) {
        // Every button in the layout uses this activity as its click listener, so each one is
        // handled by a case in the onClick switch.
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.version).setOnClickListener(this);
        findViewById(R.id.checktime).setOnClickListener(this);
        findViewById(R.id.openrecord).setOnClickListener(this);
        findViewById(R.id.deleterecord).setOnClickListener(this);
        findViewById(R.id.settimeuse).setOnClickListener(this);
        findViewById(R.id.newsession).setOnClickListener(this);
        findViewById(R.id.createkey).setOnClickListener(this);
        findViewById(R.id.deletekey).setOnClickListener(this);
        findViewById(R.id.updatekey).setOnClickListener(this);
        findViewById(R.id.opendoor).setOnClickListener(this);
        findViewById(R.id.getpower).setOnClickListener(this);
        findViewById(R.id.initset).setOnClickListener(this);
        findViewById(R.id.addfinger).setOnClickListener(this);
        findViewById(R.id.deletefinger).setOnClickListener(this);
        findViewById(R.id.resultcommand).setOnClickListener(this);
        findViewById(R.id.addcard).setOnClickListener(this);
        findViewById(R.id.getpwd).setOnClickListener(this);
        statusText = (TextView) findViewById(R.id.textView1);
        //6.0以上需要动态请求权限
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};

        // Request code 999 must match the case in onRequestPermissionsResult, or the grant
        // callback never reaches the controller init.
        androidx.core.app.ActivityCompat.requestPermissions(BluetoothDetailActivity.this,
                permissions, 999);

        // Runs before the permission result arrives, so the controller is initialised whether or
        // not the user grants access; a grant leads to a second init call.
        BleLockController.getInstance().init(BluetoothDetailActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 999: {
                // Only the first result is checked, which is ACCESS_FINE_LOCATION given the order
                // of the permissions array; the BLUETOOTH_SCAN result is not read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("", "");
                    // Initialises the controller again now that location access is granted.
                    BleLockController.getInstance().init(BluetoothDetailActivity.this);
                } else {
                    Log.e("", "");
                    // Permission Denied
                }
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect:
                // Sets the controller's target device name before startScan is called on the same
                // instance.
                BleLockController.getInstance().targetDeviceName = "";
                BleLockController.getInstance().startScan();
                break;
            case R.id.getpwd:
                // The key bytes are base64-encoded here and decoded back below, so
                // generateDynamicPassword gets the same bytes the key started as.
                String base64OriginalKey = BleLockController.getInstance().encodeBase64(new byte[]{});
                // Integer division by 10 groups minute values into steps: a minute value of 12345
                // gives step 1234, and so do the other nine values from 12340 to 12349.
                // Long.valueOf throws NumberFormatException if currentMinuteString is not numeric.
                String timeStep = String.valueOf(Long.valueOf(BleLockController.getInstance().currentMinuteString()) / 10);
                byte[] data = BleLockController.getInstance().decodeBase64(base64OriginalKey);
                // The step is passed as a decimal string and turned into bytes, which become the
                // time input for the password generator.
                byte[] ts = BleLockController.getInstance().timestampToBytes(timeStep);

                // The result goes only to standard output; it is not shown on screen or sent to
                // the lock.
                String number = BleLockController.getInstance().generateDynamicPassword(data, ts);
                System.out.println("" + number);
                break;
            case R.id.version: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(new byte[]{});
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(new byte[]{});
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";


                // Every command bean carries the key number, both keys as base64 and the current
                // minute string; setType chooses the command the controller will run.
                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                bluetoothBean.setCurTime(currentTime);
                // Type 4 is set by this button alone; checktime and deleterecord share type -1
                // instead.
                bluetoothBean.setType(4);

                // The command is sent only when keyNumber is non-empty, and it must then be a
                // decimal int, or Integer.valueOf throws NumberFormatException before anything is
                // sent.
                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    // The bean is stored on the singleton before the link is dropped and reopened,
                    // so it is already in place when connectByAddress runs.
                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);

                }
            }
            break;

            // Fingerprint enrolment uses type 6 and also sends a finger index taken from the
            // controller.
            case R.id.addfinger: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String keyNumber = "";


                // The unlock code comes from the controller's current state, so the index reflects
                // whatever that code holds at click time.
                byte[] unlockCode = BleLockController.getInstance().getUnlockCode();
                String fingerIndex = BleLockController.getInstance().encodeBase64(unlockCode);

                String deviceName = "";
                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                bluetoothBean.setType(6);
                bluetoothBean.setFingerIndex(fingerIndex);

                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();
                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);
                }
            }
            break;

            // Fingerprint removal uses type 7 and sends two base64 values: the unlock code as the
            // finger index and the query code as the delete index.
            case R.id.deletefinger: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";

                byte[] unlockCode = BleLockController.getInstance().getUnlockCode();
                String fingerIndex = BleLockController.getInstance().encodeBase64(unlockCode);
                byte[] queryCode = BleLockController.getInstance().getQueryCode();
                String deleteIndex = BleLockController.getInstance().encodeBase64(queryCode);


                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                bluetoothBean.setType(7);
                bluetoothBean.setFingerIndex(fingerIndex);
                // deleteIndex is set only in this case; no other command fills it.
                bluetoothBean.setDeleteIndex(deleteIndex);

                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);

                }
            }
            break;
            // Type 5 sends only the common fields: key number, both keys and the current time.
            case R.id.initset: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";


                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                bluetoothBean.setType(5);

                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);

                }
            }
            break;
            // Shares type -1 with deleterecord, but also sends the keys and the current time,
            // which deleterecord leaves unset.
            case R.id.checktime: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";


                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setType(-1);

                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);

                }
            }
            break;

            // Key creation uses type 1 and adds a second key pair, a key number, a key type, a
            // validity window and a password to the common fields.
            case R.id.createkey: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";
                // The new virtual and original keys are base64-encoded in the same way as the keys
                // of the current user.
                String newVirtualKey = BleLockController.getInstance().encodeBase64(new byte[]{});
                String newOriginalkey = BleLockController.getInstance().encodeBase64(new byte[]{});

                String newKeyNumber = "";
                // Fixed six-digit password that is sent with the key-creation command.
                String password = "123456";
                String keyType = "";


                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                // updatekey fills the same fields but uses type 3 and a different fixed password.
                bluetoothBean.setType(1);
                bluetoothBean.setNewvirtualkey(newVirtualKey);
                bluetoothBean.setNeworiginalkey(newOriginalkey);
                bluetoothBean.setNewKeyNumber(newKeyNumber);
                bluetoothBean.setNewKeyType(keyType);
                // Start and end time are set as strings in the same style as the other bean
                // fields.
                bluetoothBean.setStartTime("");
                bluetoothBean.setEndTime("");
                bluetoothBean.setPassword(password);
                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);
                }
            }
            break;

            // Same field set as createkey; only the type (3) and the password differ.
            case R.id.updatekey: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";
                String newVirtualKey = BleLockController.getInstance().encodeBase64(new byte[]{});
                String newOriginalkey = BleLockController.getInstance().encodeBase64(new byte[]{});

                String newKeyNumber = "";
                String password = "888888";
                String keyType = "";


                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                // Type 3 sets this button apart from createkey, which uses type 1.
                bluetoothBean.setType(3);
                bluetoothBean.setNewvirtualkey(newVirtualKey);
                bluetoothBean.setNeworiginalkey(newOriginalkey);
                bluetoothBean.setNewKeyNumber(newKeyNumber);
                bluetoothBean.setNewKeyType(keyType);
                bluetoothBean.setStartTime("");
                bluetoothBean.setEndTime("");
                bluetoothBean.setPassword(password);
                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);
                }
            }
            break;
            // settimeuse, newsession and resultcommand have empty cases, so clicking them does
            // nothing.
            case R.id.settimeuse:

                break;

            case R.id.newsession:

                break;

            case R.id.getpower: {
                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setType(-3);


            }
            break;
            // Key deletion uses type 2 and names the key to delete in delkeynumber, separate from
            // the key number of the current user.
            case R.id.deletekey: {
                byte[] originalKey = {};
                // The keys are encoded from fresh arrays; the local originalKey declared above is
                // not used in this case.
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(new byte[]{});
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(new byte[]{});
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";
                String deletekeynumber = "";

                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);

                bluetoothBean.setType(2);
                // delkeynumber is set only by this command.
                bluetoothBean.setDelkeynumber(deletekeynumber);
                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();


                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);
                }
            }
            break;
            // Type 0, with the same common fields as initset.
            case R.id.openrecord: {
                byte[] originalKey = {};
                String base64VirtualKey = BleLockController.getInstance().encodeBase64(originalKey);
                String base64OriginalKey2 = BleLockController.getInstance().encodeBase64(originalKey);
                String currentTime = BleLockController.getInstance().currentMinuteString();
                String deviceName = "";
                String keyNumber = "";

                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setCurTime(currentTime);
                bluetoothBean.setKeyNumber(keyNumber);
                bluetoothBean.setOriginalkey(base64OriginalKey2);
                bluetoothBean.setVirtualkey(base64VirtualKey);
                // Type 0 is used by this button alone.
                bluetoothBean.setType(0);
                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();
                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);
                }
            }
            break;
            // Sends only the key number and a type; the keys and current time stay unset on this
            // bean.
            case R.id.deleterecord: {
                String deviceName = "";
                String keyNumber = "";


                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.setKeyNumber(keyNumber);
                // Same type value as checktime, though the bean carries fewer fields.
                bluetoothBean.setType(-1);
                if (!StringUtil.isEmpty(keyNumber)) {
                    int user_id = Integer.valueOf(keyNumber).intValue();
                    BleLockController.getInstance().setCurrentBean(bluetoothBean);
                    BleLockController.getInstance().disconnect();
                    BleLockController.getInstance().connectByAddress(deviceName);
                }
            }
            break;
            // Empty case, so the click is ignored.
            case R.id.resultcommand:


                break;

        }
    }

    /**
     * The layout must hold every view id used in configView, or findViewById returns null and
     * setOnClickListener throws.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_bluetoothdetail;
    }

    @Override
    public void initData() {

    }

}
