/*
 * Hosts a web page in the WebView inherited from WebBaseActivity, choosing the page and how its
 * URL is built from the "openType" intent extra read in onCreate. Only the "iot" page also starts
 * Bluetooth work: it requests permission or initialises the lock SDK, tries to turn the adapter
 * on, and registers a receiver that mirrors adapter state into BleLockController.connecting.
 * Requests from the web side arrive as NumberHolder events over EventBus and open either a QR
 * scanner or QRcodeActivity. Scanner results come back through onActivityResult and reach the page
 * as a "scancodeRecv" JSON callback. currentUrl is shared by every loader and by isDialogBlocked,
 * and the back key walks web history before leaving.
 */
package com.britevio.eccalc.ichat.price;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.briribex.common.util.StringUtil;
import com.briribex.data.config.ServerConfig;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.events.NumberHolder;
import com.britevio.eccalc.ichat.ui.QRcodeActivity;
import com.britevio.eccalc.ichat.ui.tool.KeyboardResizer;
import com.britevio.eccalc.ichat.util.BleLockController;
import com.britevio.eccalc.ichat.util.BluetoothLockManager;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OpenWebActivity extends WebBaseActivity {
    /**
     * URL last handed to the WebView; it stays null if openType matches no case, which makes
     * isDialogBlocked return true.
     */
    private String currentUrl;
    private String openType;
    private String placeholder ="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyboardResizer.assist(this);
        //应用EventBus
        EventBus.getDefault().register(this);
        // openType must be present, because a switch on a null String throws NullPointerException;
        // an unknown value just loads nothing.
        openType = getIntent().getStringExtra("openType");

        switch (openType) {
            case "iot":
                loadIotPage();
                break;
            case "user_license":
                loadLicensePage();
                break;
            case "my_money":
                loadMoneyPage();
                break;
            case "my_mall":
                loadMallPage();
                break;
            case "my_nuantong":
                loadNuantongPage();
                break;
            case "hvac_calc":
                loadCalcPage();
                break;
            case "hvac_order":
                loadOrderPage();
                break;
            case "my_equipment":
                loadEquipmentPage();
                break;
        }
        //设置当前的活动
        BluetoothLockManager.getInstance().setContext(this);
    }

    /**
     * Treats "ec_url" as a path and prefixes it with the server head stored under "webdist";
     * loadMoneyPage and loadIotPage do the same with "webmoney" and "weblocal", while the order,
     * calc, nuantong and mall loaders pass "ec_url" to the WebView unchanged.
     */
    private void loadEquipmentPage() {
        titleBar.setVisibility(View.GONE);
        currentUrl = getIntent().getStringExtra("ec_url");
        currentUrl = StringUtil.joinUrl(ServerConfig.getInstance(OpenWebActivity.this).getUrlHead("webdist"),
                currentUrl);
        webView.loadUrl(currentUrl);
    }

    private void loadOrderPage() {
        titleBar.setVisibility(View.GONE);
        commonTitle.setText(InternationalizationHelper.getString("ar_myhome"));
        currentUrl = getIntent().getStringExtra("ec_url");
        LogUtils.log("fxf------------------------loadOrderLayout-url=" + currentUrl);
        webView.loadUrl(currentUrl);
    }

    private void loadCalcPage() {
        commonTitle.setText("暖通计算中心");
        currentUrl = getIntent().getStringExtra("ec_url");
        webView.loadUrl(currentUrl);
    }

    private void loadNuantongPage() {
        titleBar.setVisibility(View.GONE);
        commonTitle.setText(InternationalizationHelper.getString("ar_myhome"));
        currentUrl = getIntent().getStringExtra("ec_url");
        webView.loadUrl(currentUrl);
    }

    private void loadMallPage() {
        titleBar.setVisibility(View.GONE);
        commonTitle.setText(InternationalizationHelper.getString("ar_myhome"));
        currentUrl = getIntent().getStringExtra("ec_url");
        webView.loadUrl(currentUrl);
    }


    private void loadMoneyPage() {
        titleBar.setVisibility(View.GONE);
        commonTitle.setText(InternationalizationHelper.getString("My_Wealth"));
        currentUrl = getIntent().getStringExtra("ec_url");
        currentUrl = StringUtil.joinUrl(ServerConfig.getInstance(OpenWebActivity.this).getUrlHead("webmoney"),
                currentUrl);
        webView.loadUrl(currentUrl);
    }

    private void loadLicensePage() {
        commonTitle.setText(InternationalizationHelper.getString("JX_ShikuProtocolTitle"));
        // Each branch re-reads the saved language, falling back to the device language; "zh" and
        // "tw" both get zh.html, "en" and every other code get en.html, so for example "fr" loads
        // en.html.
        if (LocaleHelper.readLanguage(OpenWebActivity.this, Locale.getDefault().getLanguage()).equals("zh")) {
            currentUrl = AppConfig.htmlBaseUrl + "zh.html";
        } else if (LocaleHelper.readLanguage(OpenWebActivity.this, Locale.getDefault().getLanguage()).equals("en")) {
            currentUrl = AppConfig.htmlBaseUrl + "en.html";
        } else if (LocaleHelper.readLanguage(OpenWebActivity.this, Locale.getDefault().getLanguage()).equals("tw")) {
            currentUrl = AppConfig.htmlBaseUrl + "zh.html";
        } else {
            currentUrl = AppConfig.htmlBaseUrl + "en.html";
        }
        webView.loadUrl(currentUrl);
    }

    private void loadIotPage() {
        titleBar.setVisibility(View.GONE);
        commonTitle.setText(InternationalizationHelper.getString("ar_myhome"));
        currentUrl = getIntent().getStringExtra("ec_url");

        currentUrl = StringUtil.joinUrl(ServerConfig.getInstance(OpenWebActivity.this).getUrlHead("weblocal"),
                currentUrl);

        // Copies "richInputMode" into the inherited pageType field before the page loads.
        pageType = getIntent().getStringExtra("richInputMode");
        webView.loadUrl(currentUrl);
        // Only the iot page sets up Bluetooth, which is why onDestroy unregisters the receiver and
        // releases BleLockController only when openType is "iot".
        initBluetooth();
    }

    private void initBluetooth() {
        //首先判断蓝牙权限，如果尚未授权，则请求授权，如果已经授权，则尝试开启蓝牙
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            // SDK initialisation and enabling the adapter are then deferred to
            // onBluetoothPermissionSuccess, which repeats the else branch below; the receiver is
            // registered in both branches.
            getPermissionManagerUtil()
                    .requestBluetoothPermission(0);
        } else {
            BluetoothLockManager.getInstance().initSdk();
            if (!tryEnableBluetooth()) {
                ToastUtils.showToast(OpenWebActivity.this, InternationalizationHelper.getString("open_to_bluetooth"));
            }
        }
        // 监听系统的蓝牙开关和状态。
        registerReceiver(bluetoothStateReceiver, createBluetoothStateFilter());
    }

    /**
     * Returns the result of BluetoothAdapter.enable(), which is false when the request to turn the
     * radio on fails immediately; true only means switching on has started, and the receiver
     * reports STATE_ON later.
     */
    private boolean tryEnableBluetooth() {
        BluetoothAdapter sysBleAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!sysBleAdapter.enable()) {
            return false;
        }
        return true;
    }

    /**
     * 从二维码扫描返回
     *
     * @param requestCode 二维码扫描的请求码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 888 is the request code used by both scanner launches; cancelled scans, other request
        // codes and blank results are all ignored.
        if (requestCode == 888 && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            String scanResult = bundle.getString("result");
            if (!StringUtil.isBlank(scanResult)) {
                // The prefix test runs before the length test, so a 12-character value such as
                // "deviceid1234" is forwarded whole with returncode "0".
                if (scanResult.startsWith("deviceid")) {
                    if (webView != null) {
                        JSONObject json = new JSONObject();
                        json.put("returncode", "0");
                        json.put("content", scanResult);
                        webView.sendEventCallBack("scancodeRecv", json.toJSONString());
                    }
                } else if (scanResult.length() == 12) {
                    //bl后面有一个空格
                    String content = "bl " + scanResult.substring(6);
                    // For any other 12-character code only the last six characters are kept, so
                    // "ABCDEF123456" becomes "bl 123456".
                    if (webView != null) {
                        JSONObject json = new JSONObject();
                        json.put("returncode", "0");
                        json.put("content", content);
                        webView.sendEventCallBack("scancodeRecv", json.toJSONString());
                    }
                } else {
                    if (webView != null) {
                        JSONObject json = new JSONObject();
                        // Any other scan is reported with returncode "-1" and no content.
                        json.put("returncode", "-1");
                        webView.sendEventCallBack("scancodeRecv", json.toJSONString());
                    }
                }
            }
        }
    }

    /**
     * Delivered on the main thread because it starts activities; amount 1 opens the scanner, 2
     * opens QRcodeActivity flagged as launched from the web, and any other amount is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(NumberHolder numberHolder) {
        switch (numberHolder.amount) {
            case 1: {
                if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                    // The scanner launch then happens in onCameraPermissionSuccess, which builds
                    // the same intent as the else branch.
                    getPermissionManagerUtil().requestCameraPermission(0);
                } else {
                    Intent intent = new Intent(OpenWebActivity.this, CaptureActivity.class);
                    String lan = LocaleHelper.getSavedLanguage(this);
                    Log.e("gsc", "当前语言:" + lan);
                    // The scanner receives the saved app language under the "language" extra.
                    intent.putExtra("language", lan);
                    startActivityForResult(intent, 888);
                }
                break;
            }
            case 2: {
                Intent intent = new Intent(OpenWebActivity.this, QRcodeActivity.class);
                intent.putExtra("isFromWeb", true);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onBluetoothPermissionSuccess(int requestCode) {
        // Completes the permission branch of initBluetooth with the same SDK init and enable
        // attempt, showing a toast if enabling fails.
        BluetoothLockManager.getInstance().initSdk();
        if (!tryEnableBluetooth()) {
            ToastUtils.showToast(OpenWebActivity.this, InternationalizationHelper.getString("open_to_bluetooth"));
        }
    }

    @Override
    public void onCameraPermissionSuccess(int requestCode) {
        Intent intent = new Intent(OpenWebActivity.this, CaptureActivity.class);
        String lan = LocaleHelper.getSavedLanguage(this);
        Log.e("gsc", "当前语言:" + lan);
        intent.putExtra("language", lan);
        startActivityForResult(intent, 888);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 999 is handled here; a grant as the first result initialises the lock
        // SDK, and anything else is only logged.
        if (requestCode == 999) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("BLE", "request permission ok");
                BluetoothLockManager.getInstance().initSdk();
            } else {
                Log.e("BLE", "request permission no");
            }
        }
    }

    @Override
    protected void onResume() {
        // Acquiring on resume and releasing on pause keeps CoreRefCounter calls paired for every
        // visible period of this activity.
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
        super.onDestroy();
        // Matches the register call in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        if ("iot".equals(openType)) {
            if (bluetoothStateReceiver != null) {
                unregisterReceiver(bluetoothStateReceiver);
            }
            BleLockController.getInstance().release();
        }
    }

    /**
     * Mirrors adapter state into the static BleLockController.connecting flag: only STATE_ON sets
     * it true, while off, turning off and turning on set it false.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default 0 matches none of the four BluetoothAdapter state constants, so
                    // an intent without EXTRA_STATE leaves the flag untouched.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            BleLockController.connecting = false;
                            Log.e("TAG", "STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            BleLockController.connecting = false;
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            BleLockController.connecting = true;
                            Log.e("TAG", "STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            BleLockController.connecting = false;
                            Log.e("TAG", "TURNING_ON");
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    public boolean isDialogBlocked() {
        // Returns true while currentUrl is empty as judged by StringUtil.isEmpty, for example when
        // openType matched no loader.
        if (StringUtil.isEmpty(currentUrl)) {
            return true;
        } else {
            return false;
        }
    }

    private IntentFilter createBluetoothStateFilter() {
        IntentFilter filter = new IntentFilter();
        // Only adapter on/off transitions are listened for, and the receiver's outer switch
        // handles just this action.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    @Override
    protected boolean onReturnBack() {
        // Back presses from the title bar step through web history first and fall through to the
        // base handling only once the WebView cannot go back; onKeyDown applies the same rule to
        // the hardware back key.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onReturnBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while there is web history; otherwise the superclass handles
        // the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
