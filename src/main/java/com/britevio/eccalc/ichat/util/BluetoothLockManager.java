/*
 * Connects a web page to a Bluetooth door-lock SDK. Public methods take page requests, drive the
 * SDK, and answer by calling sendEventCallBack on the static webView with a JSON string that
 * always carries a returncode. Most per-lock commands follow the same steps. They rebuild a lock
 * object from an id and door code with ActivatedLock.create, register it with the SDK as a
 * one-element list, and start an SDK task. The task's callback packs its arguments into a
 * CallbackResult and posts it to the shared Handler under a numeric code, and the Handler routes
 * that code to a handle…Result method that builds the page event. initSdk must have stored an SDK
 * instance in MyApplication, and webView and the context must be set, before the other calls are
 * used.
 */
package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.briribex.common.net.JsonUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.org.widget.webview.EcWebView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.sdkdemo.api.LockKeyClient.KeyPair;
import com.sellaren.ulocksdk.ActivateCallback;
import com.sellaren.ulocksdk.BleDataCallback;
import com.sellaren.ulocksdk.BleNotifyCallback;
import com.sellaren.ulocksdk.BleReadCallback;
import com.sellaren.ulocksdk.BleReceiveCallback;
import com.sellaren.ulocksdk.BleResponseCallback;
import com.sellaren.ulocksdk.BleSendCallback;
import com.sellaren.ulocksdk.BleWriteCallback;
import com.sellaren.ulocksdk.DeviceAuthCallback;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockConnectCallback;
import com.sellaren.ulocksdk.LockEventCallback;
import com.sellaren.ulocksdk.LockResult;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockStatusCallback;
import com.sellaren.ulocksdk.LockTaskCallback;
import com.sellaren.ulocksdk.ResultListener;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.device.DeviceHandle;
import com.sellaren.ulocksdk.util.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 智能门锁蓝牙管理器
 * 基于UFun蓝牙锁接口实现
 */
public class BluetoothLockManager {
    
    /**
     * Created lazily by getInstance and then shared, so the Handler, the pending-lock list and the
     * task slots below are one set of state for every caller in the process.
     */
    private static BluetoothLockManager instance = null;
    
    /**
     * Set through setContext. It is read by the toasts in the key-result branch of the Handler, by
     * the three LockKeyClient fetches in createDoorKey, and by the unlock failure message in
     * startOpenDoor, so those paths need it set first.
     */
    private Context context;
    /**
     * Each monitor guards the task slot with the same prefix below. Every write to a task slot in
     * this class is made inside a synchronized block on its paired monitor, so a change to one
     * slot must keep using that same monitor.
     */
    private Object connectLock = new Object();
    private Object syncTimeLock = new Object();
    private Object passwordLock = new Object();
    private Object fingerprintLock = new Object();
    private Object lockLogLock = new Object();
    private Object resetLock = new Object();
    private Object keyLock = new Object();
    
    private DeviceHandle connectTask = null;
    private ActivatedDevice syncTimeTask = null;
    private ActivatedDevice passwordTask = null;
    private ActivatedDevice fingerprintTask = null;
    private ActivatedDevice lockLogTask = null;
    private ActivatedDevice resetTask = null;
    private ActivatedDevice keyTask = null;
    
    /**
     * Being static and public, it is assigned from outside the class. Every result in this class
     * reaches the page through sendEventCallBack on it, so it must be non-null before any request
     * method runs or any SDK result is handled.
     */
    public static EcWebView webView;
    
    /**
     * Holds the locks built from the most recent key fetch. handleScanResults clears and refills
     * it on each result, and connectDevices registers a copy of it with the SDK.
     */
    private List<ActivatedLock> pendingLocks = new ArrayList<>();
    
    /**
     * 单例获取
     */
    public static BluetoothLockManager getInstance() {
        // The first call creates the single instance, and with it the Handler on the calling
        // thread. Every later call returns that same object.
        if (instance == null) {
            instance = new BluetoothLockManager();
        }
        return instance;
    }
    
    /**
     * 设置上下文
     */
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * 处理消息回调
     */
    private Handler handler = new Handler() {
        // A Handler built with no arguments binds to the Looper of the thread that constructs this
        // manager. So every handle…Result method, and every page event they send, runs on that
        // thread, whichever thread the SDK callbacks come from. msg.what selects the operation.
        // initSdk posts 0, the SDK callbacks in this class post 1, 3, 5, 6, 8, 9, 11, 12 and 15 to
        // 19, and 4 is the code handed to LockKeyClient.
        @Override
        public void handleMessage(Message msg) {
            
            // Any exception thrown while handling a message is swallowed here. That includes a
            // ClassCastException from an unexpected obj, and in that case the web page gets no
            // callback for the request.
            try {
                switch (msg.what) {
                    case 0: { // 初始化结果
                        // Result code 0 means initialization succeeded and getData holds the SDK
                        // instance, which is stored in MyApplication for all later calls. Any
                        // other result code, or a null result, stores nothing.
                        LockResult rst = (LockResult) msg.obj;
                        if (rst != null && rst.getResultCode() == 0) {
                            LockSdk client = (LockSdk)rst.getData();
                            MyApplication.setUlockManager(client);
                        }
                        break;
                    }
                    case 1: { // 连接结果
                        handleConnectResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 3: { // 打开门锁结果
                        handleOpenDoorResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 4: { // 创建钥匙结果
                        // Key-fetch results come in three accepted shapes. Null is shown as a
                        // network-not-ready toast and a String is shown as the toast text itself.
                        // A List is treated as KeyPair entries, and anything else gets the
                        // unknown-message toast. No branch of this case sends a page event.
                        if (msg.obj == null) {
                            Toast.makeText(context, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (msg.obj instanceof String) {
                            Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!(msg.obj instanceof List)) {
                            Toast.makeText(context, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        handleScanResults((List<KeyPair>) msg.obj);
                        break;
                    }
                    case 5: { // 关门结果
                        handleLockDoorResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 6: { // 时间同步结果
                        handleTimeSyncResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 7: { // 切换语言中文结果
                        handleChineseResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 8: { // 切换语言结果
                        handleEnglishResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 9: { // 更改门牌号结果
                        handleDeviceNameResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 10: { // 获取最新密码操作
                        // Codes 10 and 14 carry a plain String payload rather than a
                        // CallbackResult, and a null payload becomes returncode -1 inside the
                        // called method.
                        sendDynamicPassword((String) msg.obj);
                        break;
                    }
                    case 11: { // 重置门锁结果
                        handleResetResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 12: { // 删除门锁钥匙结果
                        handleDeleteKeyResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 14: { // 获取设备版本标识操作
                        sendDeviceVersion((String) msg.obj);
                        break;
                    }
                    case 15: { // 设置密码结果
                        handleSetPasswordResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 16: { // 设置指纹结果
                        handleFingerprintResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 17: { // 查看设备开关门日志记录结果
                        handleLockLogResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 18: { // 查看设备已经添加密码数量
                        handleQueryKeyNumberResult((CallbackResult) msg.obj);
                        break;
                    }
                    case 19: { // 删除指定类型钥匙
                        handleDeleteKeyByTypeResult((CallbackResult) msg.obj);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
            }
            
            
        }
    };
    
    /**
     * 初始化蓝牙SDK
     */
    public void initSdk() {
        System.out.println("bluetooth initsdk...  蓝牙初始化功能");
        // A previously saved SDK instance is tried first. When it loads, it is stored at once and
        // the asynchronous initialize call is skipped, so no Handler round trip is needed.
        LockSdk sdk = LockSdk.loadInstance("123456", false);
        System.out.println("3:" + sdk);
        if (sdk != null) {
            MyApplication.setUlockManager(sdk);
            return;
        }
        // Otherwise initialization finishes later. The listener posts its LockResult under code 0,
        // and the instance is only stored when the Handler processes that message, so other
        // requests should follow only after that point.
        LockSdk.initialize("123456", new ResultListener() {
            @Override
            public void onResult(LockResult rst) {
                Message msg = Message.obtain(handler, 0, rst);
                handler.sendMessage(msg);
            }
        }, false);
    }
    
    /**
     * 扫描设备
     */
    public void scanDevices() {
        // Unlike most methods here, this one returns silently with no page event when no SDK
        // instance is stored yet.
        LockSdk ulockManager = MyApplication.getUlockManager();
        if (ulockManager == null) {
            return;
        }
        // This registration names no devices and its listener ignores every activation. It only
        // comes before the getDeviceList read below.
        ulockManager.registerDevices(new ArrayList<ActivatedDevice>(), new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {
            }
            
            @Override
            public void onKeyActivated(ActivatedKey device) {
            }
        });
        List<DeviceHandle> result = ulockManager.getDeviceList();
        if (result == null) {
            stopScan();
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("startScanBluetoothRecv",json.toJSONString());
            return;
            
        }
        // Only the names reach the page, in the SDK's list order. An empty device list is still a
        // success, giving {"returncode":0,"list":[]}. selectDevice later matches one of these
        // names against the SDK's handles.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.get(i).getName());
        }
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("list", list);
        webView.sendEventCallBack("startScanBluetoothRecv",json.toJSONString());

        // Registration is undone here after a successful read; the null-list path above undoes it
        // before returning.
        stopScan();
    }
    
    /**
     * 停止扫描
     */
    public void stopScan() {
        // Assumes an SDK instance is stored, because the result of getUlockManager is used without
        // a check.
        LockSdk ulockManager = MyApplication.getUlockManager();
        ulockManager.unregisterDevices();
    }
    
    /**
     * 扫描并显示日志
     */
    public void startScanWithLog() {
        // Registers an empty list with a listener that prints each activated lock's display name.
        // Nothing is read back, no page event is sent and no stopScan follows, so the registration
        // stays until stopScan is called.
        LockSdk ulockManager = MyApplication.getUlockManager();
        ulockManager.registerDevices(new ArrayList<ActivatedDevice>(), new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {
                System.out.println("Found a lock: " + device.getDisplayName());
            }
            
            @Override
            public void onKeyActivated(ActivatedKey device) {
            }
        });
    }
    
    /**
     * 扫描并连接选中设备
     */
    public void selectDevice(String doorCode) {
        // Works like scanDevices, but instead of listing names it activates the handle whose name
        // equals doorCode. The page hears back on selectedBluetoothRecv, either from connectDevice
        // at once or later from handleConnectResult and reportDeviceCode.
        LockSdk ulockManager = MyApplication.getUlockManager();
        ulockManager.registerDevices(new ArrayList<ActivatedDevice>(), new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {
                System.out.println("Found a lock: " + device.getDisplayName());
            }
            
            @Override
            public void onKeyActivated(ActivatedKey device) {
            }
        });
        
        List<DeviceHandle> devices = ulockManager.getDeviceList();
        
        System.out.println("蓝牙数量： " + (devices == null ? 0 : devices.size()));
        // A null list and an empty list are both answered with -1 here, while scanDevices treats
        // an empty list as a success.
        if (devices == null || devices.size() == 0) {
            stopScan();
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("selectedBluetoothRecv",json.toJSONString());
            return;
        }
        boolean matched = false;
        
        // The loop does not stop at the first match, so every handle whose name equals doorCode is
        // passed to connectDevice. When none matches, the registration is undone, and that path
        // sends no page event.
        for (int i = 0; i < devices.size(); i++) {
            DeviceHandle device = devices.get(i);
            if (device.getName().equals(doorCode)) {
                matched = true;
                connectDevice(device);
            }
            
            
        }
        if (!matched) {
            stopScan();
        }
    }
    
    /**
     * 连接蓝牙设备
     */
    private void connectDevice(DeviceHandle ah) {
    
    
        LockSdk ulockManager = MyApplication.getUlockManager();
        // activateDevice returns false when the activation cannot start, and the page then gets -1
        // at once. When it does start, the callback undoes the scan registration inside the SDK
        // callback and then posts the outcome under code 1.
        if (!ulockManager.activateDevice(ah, new ActivateCallback() {
            @Override
            public void onDeviceResult(int resultCode, int errorCode, String msg, ActivatedDevice lock, DeviceHandle device) {
                stopScan();
                int what = 1;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.message = msg;
                result.lock = lock;
                result.device = device;
                Message msgTemp = Message.obtain(handler, what, result);
                handler.sendMessage(msgTemp);
            }
        })) {
            stopScan();
            synchronized (connectLock) {
                connectTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("selectedBluetoothRecv",json.toJSONString());
            return;
        }
    }
    
    
    
    /**
     * 处理连接结果
     */
    private void handleConnectResult(CallbackResult result) {

        // On failure, returncode is the SDK error code turned into a string, so errorCode 5
        // becomes "5". Success and local early failures use the integers 0 and -1, so the page
        // must accept both forms. Every handle…Result method that reports an SDK failure follows
        // this convention.
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("selectedBluetoothRecv",json.toJSONString());
            synchronized (connectLock) {
                connectTask = null;
            }
            return;
        }
        // A successful result with no activated device clears nothing and sends no event.
        ActivatedDevice lock = result.lock;
        if (lock == null) {
            return;
        }
        synchronized (connectLock) {
            connectTask = null;
        }
        // Only an ActivatedLock goes on to reportDeviceCode. An activated key or any other device
        // type ends here without a page event.
        if (lock instanceof ActivatedLock) {
            reportDeviceCode((ActivatedLock)lock);
        }
    }
    
    /**
     * 上报设备码
     */
    private void reportDeviceCode(ActivatedLock lock) {
        // Registers the newly activated lock on its own. If the SDK accepts it, the lock's code is
        // sent as deviceCode. This registration is not undone with stopScan afterwards.
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
    
        LockSdk client = MyApplication.getUlockManager();
        if (!client.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {
            
            }
        
            @Override
            public void onKeyActivated(ActivatedKey device) {
            
            }
        })) {
        
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("selectedBluetoothRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("deviceCode", lock.getCode());
        webView.sendEventCallBack("selectedBluetoothRecv",json.toJSONString());
    }
    
    /**
     * 创建门锁钥匙
     */
    public void createDoorKey(String doorCode, String keyType, String startTime, String endTime) {
        // keyType picks one of three LockKeyClient fetches. Each receives the context, this
        // manager's Handler and the code 4, which handleMessage routes to the key-result branch.
        // Any other keyType does nothing and sends no event, and doorCode is not read here.
        if ("admin".equals(keyType)) {
            LockKeyClient client = new LockKeyClient();
            client.fetchLockKeys(context, handler, 4);
        } else if ("permanent".equals(keyType)) {
            LockKeyClient client = new LockKeyClient();
            client.fetchPermanentKey(context, handler, 4);
        } else if ("guest".equals(keyType)) {
            // Guest keys need both time bounds, and a missing bound answers createDoorKeyRecv with
            // -1, the only place that event is sent. The bounds are parsed with Long.valueOf, so
            // non-numeric text throws NumberFormatException to the caller instead of producing an
            // event.
            if (StringUtil.isEmpty(startTime) || StringUtil.isEmpty(endTime)) {
                JSONObject json = new JSONObject();
                json.put("returncode", -1);
                webView.sendEventCallBack("createDoorKeyRecv",json.toJSONString());
                return;
            }
            Long start = Long.valueOf(startTime);
            Long end = Long.valueOf(endTime);
            LockKeyClient client = new LockKeyClient();
            client.fetchGuestKey(context, handler, 4, start, end);
        }
    }
    
    /**
     * 处理创建钥匙结果
     */
    private void handleScanResults(List<KeyPair> results) {
        // Clearing first means a null or empty result leaves no pending locks and skips
        // registration. Each KeyPair's first and second parts build a device. Pairs that build
        // null or a non-lock device are dropped, so if one of three pairs builds a key, two locks
        // are registered.
        pendingLocks.clear();
        if (results == null || results.size() <= 0) {
            return;
        }
        for (KeyPair pair : results) {
            ActivatedDevice device = ActivatedDevice.create(pair.getFirst(), pair.getSecond());
            if (device == null || !(device instanceof ActivatedLock)) {
                continue;
            }
            pendingLocks.add((ActivatedLock) device);
        }
        connectDevices(pendingLocks);
    }
    
    /**
     * 连接设备
     */
    private void connectDevices(List<ActivatedLock> groups) {
        // Registers a fresh copy of the pending locks, so later changes to pendingLocks do not
        // alter the list handed to the SDK. The boolean returned by registerDevices is not checked
        // and no page event follows.
        LockSdk client = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.addAll(groups);
        client.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {
            
            }
        
            @Override
            public void onKeyActivated(ActivatedKey device) {
            
            }
        });
    }
    
    /**
     * 时间同步
     */
    
    public void syncDeviceTime(String id, String doorCode) {
        // id and doorCode are the two arguments ActivatedLock.create takes to build a lock object,
        // and every per-lock command below starts the same way. A null result is answered with -1
        // on syncDeviceTimeRecv.
        String deviceName = id;
        String mockId = doorCode;
        
        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("syncDeviceTimeRecv",json.toJSONString());
            return;
        }
        
        // start to sync time
        if (device instanceof ActivatedLock) {
            startTimeSync((ActivatedLock) device);
        } else {
            // A device that is not a lock cannot be synced: the time-sync slot is cleared and the
            // page gets -1.
            synchronized (syncTimeLock) {
                syncTimeTask = null;
            }

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("syncDeviceTimeRecv",json.toJSONString());
            return;
        }
    }
    
    /**
     * 执行时间同步
     */
    private void startTimeSync(ActivatedLock lock) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        // Every per-lock command registers its lock as a one-element list before starting its
        // task. If registration fails, the task is never started and the page gets -1 on that
        // command's event.
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {
            
            }
        
            @Override
            public void onKeyActivated(ActivatedKey device) {
        
            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("syncDeviceTimeRecv",json.toJSONString());
            return;
        }
        
        // addManualTask receives the phone's current wall-clock time in epoch milliseconds. A
        // false return means the task did not start, so the page gets -1 at once. Otherwise the
        // outcome arrives later under code 6.
        if (!ulockManager.addManualTask(lock, System.currentTimeMillis(), new LockEventCallback() {
            @Override
            public void onLockEvent(int resultCode, int errorCode, String message, ActivatedLock device) {
                int what = 6;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.message = message;
                result.lockDevice = device;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            synchronized (syncTimeLock) {
                syncTimeTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("syncDeviceTimeRecv",json.toJSONString());
            return;
        }
    }
    
    /**
     * 处理时间同步结果
     */
    private void handleTimeSyncResult(CallbackResult result) {
        // 请求失败
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("syncDeviceTimeRecv",json.toJSONString());
            synchronized (syncTimeLock) {
                syncTimeTask = null;
            }
            return;
        }

        // A successful time sync carries no payload. The page gets returncode 0 alone, and the
        // slot is cleared after the event is sent.
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("syncDeviceTimeRecv",json.toJSONString());
        
        synchronized (syncTimeLock) {
            syncTimeTask = null;
        }
    }


    /**
     * 切换语言
     */
    public void changeLanguage(String id, String doorCode, String language) {
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            // Only the exact strings "Chinese" and "English" start a task. Any other value, null
            // included, falls through with no SDK call and no changeLanguageRecv event.
            if ("Chinese".equals(language)) {
                setChinese((ActivatedLock) device);

            } else if ("English".equals(language)) {
                setEnglish((ActivatedLock) device);

            }
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 切换中文
     */

    private void setChinese(ActivatedLock lock) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());

            return;
        }
        // runIndexedTask is called with index 0 here and index 1 in setEnglish, and that index is
        // the only difference between the two methods. A false return answers changeLanguageRecv
        // with -1 at once.
        if (!ulockManager.runIndexedTask(lock, 0, new BleResponseCallback() {
            @Override
            public void onResponse(int resultCode, int errorCode, byte[] data, String message, ActivatedLock lock) {
                int what = 8;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = message;
                result.lockDevice = lock;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());

            return;
        }
    }

    /**
     * 切换英文
     */
    private void setEnglish(ActivatedLock lock) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());

            return;
        }
        if (!ulockManager.runIndexedTask(lock, 1, new BleResponseCallback() {
            @Override
            public void onResponse(int resultCode, int errorCode, byte[] data, String message, ActivatedLock lock) {
                int what = 8;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = message;
                result.lockDevice = lock;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());

            return;
        }
    }

    /**
     * 切换中文结果
     */
    private void handleChineseResult(CallbackResult result) {
        ActivatedDevice lock = result.lock;

        // Both language handlers report the same way: an SDK failure sends the error code and
        // message, and a success sends 0 alone. The response data carried in the result is not
        // read.
        if (result.resultCode != 0) {

            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());
    }

    /**
     * 切换语言结果
     */
    private void handleEnglishResult(CallbackResult result) {
        ActivatedDevice lock = result.lock;

        if (result.resultCode != 0) {

            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("changeLanguageRecv",json.toJSONString());
    }

    /**
     * 开门
     */

    public void openDoor(String id, String doorCode) {
        // Opening follows the shared pattern of creating, registering and starting a task. Every
        // path of this command, including the early -1 answers, reports on openDoorRecv.
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("openDoorRecv",json.toJSONString());

            return;
        }

        if (device instanceof ActivatedLock) {
            startOpenDoor((ActivatedLock) device);
        } else {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("openDoorRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 开门，开始查找
     */
    private void startOpenDoor(ActivatedLock lock) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("openDoorRecv",json.toJSONString());

            return;
        }

        // unlockMoto starts the unlock. Its callback posts the outcome under code 3 for
        // handleOpenDoorResult.
        if (!ulockManager.unlockMoto(lock, new LockTaskCallback() {
            @Override
            public void onLockTask(int resultCode, int errorCode, String message, ActivatedLock device) {
                int what = 3;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.message = message;
                result.lockDevice = device;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            // When the task cannot start, the SDK's own error text is formatted into the localized
            // unlock_failed_to_start_task string and printed to standard output. The page receives
            // only -1, not that text. This path reads the context, so setContext must have been
            // called.
            String msg = String.format(context.getString(R.string.unlock_failed_to_start_task), ulockManager.getErrorMessage());
            System.out.println("错误信息: ============================");
            System.out.println(msg);
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("openDoorRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 处理开门结果
     */
    private void handleOpenDoorResult(CallbackResult result) {
        ActivatedDevice lock = result.lock;

        if (result.resultCode != 0) {

            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("openDoorRecv",json.toJSONString());
            return;
        }
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("openDoorRecv",json.toJSONString());
    }

    /**
     * 关门
     */

    public void lockDoor(String id, String doorCode) {
        String deviceName = id;
        String mockId = doorCode;

        // Locking reports on unOpenDoorRecv on every path, from this early -1 through to
        // handleLockDoorResult.
        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("unOpenDoorRecv",json.toJSONString());
            return;
        }

        // start to lock
        if (device instanceof ActivatedLock) {
            startLockDoor((ActivatedLock) device);
        } else {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("unOpenDoorRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 开始关门
     */
    private void startLockDoor(ActivatedLock lock) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("unOpenDoorRecv",json.toJSONString());

            return;
        }

        // lockMoto starts the locking task. Its status callback posts under code 5, and
        // handleLockDoorResult answers with 0 or with the SDK error code and message.
        if (!ulockManager.lockMoto(lock, new LockStatusCallback() {
            @Override
            public void onLockStatus(int resultCode, int errorCode, String message, ActivatedLock device) {
                int what = 5;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.message = message;
                result.lockDevice = device;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("unOpenDoorRecv",json.toJSONString());

            return;
        }
    }

    /**
     * 处理关门结果
     */

    private void handleLockDoorResult(CallbackResult result) {
        ActivatedDevice lock = result.lock;

        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("unOpenDoorRecv",json.toJSONString());
            return;

        }
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("unOpenDoorRecv",json.toJSONString());
    }

    /**
     * 更改门牌号
     */


    public void changeDeviceName(String id, String doorCode, String roomNum) {
        String deviceName = id;
        String mockId = doorCode;

        // An empty or null room number is rejected before any lock object is built, so such a
        // request never reaches the SDK.
        if (roomNum == null || "".equals(roomNum)){

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());
            return;
        }

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            applyDeviceName((ActivatedLock) device, roomNum);
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());
        }

    }

    /**
     * 开始更改门牌号
     */
    private void applyDeviceName(ActivatedLock lock, String roomNum) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());

            return;
        }

        // bindKeeper runs between registration and the rename, with fixed arguments. Its result is
        // ignored, and the rename is started either way.
        ulockManager.bindKeeper("keeper","123456");

        // roomNum is passed to updateRoomName unchanged. The connect callback posts the outcome
        // under code 9, and a false return answers -1 at once.
        if (!ulockManager.updateRoomName(lock, roomNum, new LockConnectCallback() {
            @Override
            public void onLockConnect(int resultCode, int errorCode, String message, ActivatedLock device) {
                int what = 9;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.message = message;
                result.lockDevice = device;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 处理开始更改门牌号结果
     */
    private void handleDeviceNameResult( CallbackResult result) {
        ActivatedLock lock = result.lockDevice;

        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());
            return;
        }
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("changeDeviceNameRecv",json.toJSONString());
    }

    /**
     * 创建钥匙
     */

    public void prepareKeyCreation(String doorCode, String keyType, String startTime, String endTime) {
        new LockKeyClient();
    }


    /**
     * 返回最新开门密码
     */
    private void sendDynamicPassword(String pwd) {
        // Handles code 10, whose payload is the password string itself. Any non-null string, even
        // an empty one, is sent as keyCode with returncode 0.
        if (pwd == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("dynamicPasswordRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("keyCode", pwd);
        webView.sendEventCallBack("dynamicPasswordRecv",json.toJSONString());
    }


    /**
     * 返回设备版本标识操作
     */
    private void sendDeviceVersion(String str) {
        // Handles code 14 in the same way: null becomes -1, and any other string, even an empty
        // one, is sent as version with returncode 0.
        if (str == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("deviceVersionRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("version", str);
        webView.sendEventCallBack("deviceVersionRecv",json.toJSONString());
    }


    /**
     * 获取电量
     */
    public void getCurrentPower(String id, String doorCode){
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("currentPowerRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            // The battery level is read from the lock object right after ActivatedLock.create,
            // with no registration and no Bluetooth task. It is sent as the string power. If that
            // string is empty, no event is sent at all.
            String power = String.valueOf(((ActivatedLock) device).getBatteryLevel());
            if (!StringUtil.isEmpty(power)) {

                JSONObject json = new JSONObject();
                json.put("returncode", 0);
                json.put("power", power);
                webView.sendEventCallBack("currentPowerRecv",json.toJSONString());
            }
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("currentPowerRecv",json.toJSONString());
        }

    }

    /**
     * 设置开门密码
     */

    public void setPassword(String id, String doorCode, String doorPassword) {
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
            return;
        }

        // The lock is built before the password is checked, so a rejected id and door code pair
        // and an empty password both end in the same -1 event.
        if (doorPassword == null || "".equals(doorPassword)){

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            applyPassword(device, doorPassword);
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
        }

    }

    /**
     * 设置开门密码
     */
    private void applyPassword(ActivatedDevice device, String password) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<ActivatedDevice>();
        grouped.add(device);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {

            }

            @Override
            public void onKeyActivated(ActivatedKey key) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
            return;
        }
        // The password is encoded with the platform default charset, which is UTF-8 on Android, so
        // "1234" becomes the four bytes 0x31 0x32 0x33 0x34. The reply data from this write is
        // what handleSetPasswordResult turns into pwdIndex.
        byte[] pwd = password.getBytes();
        // The cast relies on setPassword having checked instanceof ActivatedLock before calling
        // this method.
        if (!ulockManager.setPassword((ActivatedLock) device, pwd, new BleWriteCallback() {
            @Override
            public void onData(int resultCode, int errorCode, byte[] data, String message, ActivatedLock lock) {
                int what = 15;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = message;
                result.lockDevice = lock;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            synchronized (passwordLock) {
                passwordTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
            return;
        }

    }

    /**
     * 处理设置密码结果
     */
    private void handleSetPasswordResult(CallbackResult result) {
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
            synchronized (passwordLock) {
                passwordTask = null;
            }
            return;
        }
        // A success without a payload of at least two bytes is still answered with -1.
        if (result.data == null || result.data.length < 2) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
            return;
        }
        // bytesToInt reads the first two reply bytes as an unsigned big-endian number, so data
        // starting 0x00 0x07 gives pwdIndex 7 and data starting 0x01 0x00 gives 256. Any bytes
        // after the second are ignored.
        int pwdIndex = bytesToInt(result.data);

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("pwdIndex", pwdIndex);
        webView.sendEventCallBack("setPasswordRecv",json.toJSONString());
        synchronized (passwordLock) {
            passwordTask = null;
        }
    }

    /**
     * 设置指纹
     */

    public void setFingerprint(String id, String doorCode) {
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            applyFingerprint(device);
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
        }

    }

    /**
     * 设置指纹
     */
    private void applyFingerprint(ActivatedDevice device) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<ActivatedDevice>();
        grouped.add(device);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {

            }

            @Override
            public void onKeyActivated(ActivatedKey key) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
            return;
        }

        // queryState is the SDK call this fingerprint path uses. Its data callback posts under
        // code 16, and the first two bytes of the reply later become fpIndex.
        if (!ulockManager.queryState((ActivatedLock) device, new BleDataCallback() {
            @Override
            public void onData(int resultCode, int errorCode, byte[] data, String message, ActivatedLock lock) {
                int what = 16;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = message;
                result.lockDevice = lock;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            synchronized (fingerprintLock) {
                fingerprintTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 处理设置指纹结果
     */
    private void handleFingerprintResult(CallbackResult result) {
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
            synchronized (fingerprintLock) {
                fingerprintTask = null;
            }
            return;
        }
        // Same rule as for passwords: a payload shorter than two bytes is answered with -1.
        if (result.data == null || result.data.length < 2) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
            return;
        }
        // Decoded the same way as pwdIndex, so a reply starting 0x00 0x03 sends fpIndex 3 to the
        // page.
        int fpIndex = bytesToInt(result.data);

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("fpIndex", fpIndex);
        webView.sendEventCallBack("setFingerprintRecv",json.toJSONString());
        synchronized (fingerprintLock) {
            fingerprintTask = null;
        }
    }

    /**
     * 开门日志记录
     */

    class LockLogEntry { // 内部类
        /**
         * Holds one parsed log record. parseLockLogs fills the operation and operator types as hex
         * strings of single bytes, plus a formatted time, and handleLockLogResult serializes a
         * list of these with JsonUtil.toJson.
         */
        String operationType;
        String operatorType;
        String time;

        public void setOperationType(String type) {
            operationType = type;
        }

        public void setOperatorType(String type) {
            operatorType = type;
        }

        public void setTime(String time){
            this.time = time;
        }

        public String getOperationType() {
            return operationType;
        }

        public String getOperatorType() {
            return operatorType;
        }

        public String getTime() {
            return time;
        }
    }



    /**
     * 查看开门日志
     */
    public void getLockLog(String id, String doorCode, String page) {
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("getLockLogRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            fetchLockLog(device, page);
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("getLockLogRecv",json.toJSONString());
        }

    }

    /**
     * 执行查看开门日志
     */
    private void fetchLockLog(ActivatedDevice device, String page) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<ActivatedDevice>();
        grouped.add(device);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {

            }

            @Override
            public void onKeyActivated(ActivatedKey key) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("getLockLogRecv",json.toJSONString());
            return;
        }

        // 设置页码
        int currentPage = Integer.parseInt(StringUtil.isEmpty(page) ? "1" : page);

        // page becomes "1" when null or empty. Any other text must be an integer, or
        // Integer.parseInt throws NumberFormatException after the lock has already been
        // registered. readLogs receives that page number and the fixed value 10, and its reply
        // posts under code 17.
        if (!ulockManager.readLogs((ActivatedLock) device, currentPage, 10, new BleSendCallback() {
            @Override
            public void onData(int resultCode, int errorCode, byte[] data, String message, ActivatedLock lock) {
                int what = 17;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = message;
                result.lockDevice = lock;
                Message msg = Message.obtain(BluetoothLockManager.this.handler, what, result);
                BluetoothLockManager.this.handler.sendMessage(msg);
            }
        })) {
            synchronized (lockLogLock) {
                lockLogTask = null;
            }

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("getLockLogRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 处理查看开门日志结果
     */
    private void handleLockLogResult( CallbackResult result) {
        // On an SDK failure the raw reply bytes are put into the JSON as locklog, while a success
        // sends the parsed entries. A successful but empty reply gets -1 with no locklog.
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            json.put("locklog", result.data);
            webView.sendEventCallBack("getLockLogRecv",json.toJSONString());
            synchronized (fingerprintLock) {
                fingerprintTask = null;
            }
            return;
        }
        if (result.data == null || result.data.length == 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("getLockLogRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        // Timestamps are read as unsigned 32-bit values, so every four-byte value parses.
        json.put("locklog", JsonUtil.toJson(parseLockLogs(result.data)));
        webView.sendEventCallBack("getLockLogRecv",json.toJSONString());

        synchronized (fingerprintLock) {
            fingerprintTask = null;
        }
    }

    /**
     * 恢复出厂设置
     */

    public void resetDevice(String id, String doorCode) {
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("resetDeviceRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            startReset(device);
        } else {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("resetDeviceRecv",json.toJSONString());
        }

    }

    /**
     * 执行恢复出厂设置
     */
    private void startReset(ActivatedDevice lock) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("resetDeviceRecv",json.toJSONString());
            return;
        }

        // configureDevice is the SDK call this reset path uses. Its callback hands back both a
        // DeviceHandle and an ActivatedDevice, stored in device and lock as in the activation
        // result, and posts under code 11.
        if (!ulockManager.configureDevice(lock, new DeviceAuthCallback() {
            @Override
            public void onDeviceAuth(int resultCode, int errorCode, String msg, DeviceHandle ah, ActivatedDevice lock) {
                int what = 11;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.message = msg;
                result.device = ah;
                result.lock = lock;
                Message msgTemp = Message.obtain(handler, what, result);
                handler.sendMessage(msgTemp);
            }
        })) {
            synchronized (resetLock) {
                resetTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("resetDeviceRecv",json.toJSONString());
            return;
        }
    }

    /**
     * 处理恢复出厂设置结果
     */
    private void handleResetResult(CallbackResult result) {
        // 请求失败
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("resetDeviceRecv",json.toJSONString());
            synchronized (resetLock) {
                resetTask = null;
            }
            return;
        }

        // Success is judged from resultCode alone, and the returned handle and device are not
        // inspected.
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("resetDeviceRecv",json.toJSONString());

        synchronized (resetLock) {
            resetTask = null;
        }
    }

    /**
     * 删除门锁钥匙
     */

    public void deleteDeviceKey(String id, String doorCode, Integer index) {
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {

            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            startDeleteKey(device, index);
        } else {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());
        }

    }

    /**
     * Registers the lock, then calls readEntry with the given entry index. The reply posts under
     * code 12, and handleDeleteKeyResult treats any non-empty reply as a success.
     */
    private void startDeleteKey(ActivatedDevice lock, Integer entryIndex) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<ActivatedDevice>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());
            return;
        }

        if (!ulockManager.readEntry((ActivatedLock) lock, entryIndex, new BleNotifyCallback() {
            @Override
            public void onData(int resultCode, int errorCode, byte[] data, String msg, ActivatedLock device) {
                int what = 12;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = msg;
                result.lockDevice = device;
                Message msgTemp = Message.obtain(handler, what, result);
                handler.sendMessage(msgTemp);
            }
        })) {
            synchronized (keyLock) {
                keyTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());
            return;
        }

    }

    /**
     * 处理删除门锁钥匙结果
     */
    private void handleDeleteKeyResult(CallbackResult result) {
        // 请求失败
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());
            synchronized (keyLock) {
                keyTask = null;
            }
            return;
        }

        // A success code alone is not enough: the reply must hold at least one byte or the page
        // gets -1. The reply's contents are not forwarded in the event.
        if (result.data == null || result.data.length == 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());
            return;
        }

        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("deleteDeviceKeyRecv",json.toJSONString());

        synchronized (keyLock) {
            keyTask = null;
        }
    }

    /**
     * 查看设备已经添加密码数量
     */

    public void queryKeyNumber(String id, String doorCode, Integer userType){
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            startQueryKeyNumber(device, userType);
        } else {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
        }

    }

    /**
     * Registers the lock, then calls readUserRecords with the user type and the fixed value 1. The
     * reply posts under code 18.
     */
    private void startQueryKeyNumber(ActivatedDevice lock, Integer userType) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<ActivatedDevice>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
            return;
        }

        if (!ulockManager.readUserRecords((ActivatedLock) lock, userType, 1, new BleReceiveCallback() {
            @Override
            public void onData(int resultCode, int errorCode, byte[] data, String msg, ActivatedLock device) {
                int what = 18;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = msg;
                result.lockDevice = device;
                Message msgTemp = Message.obtain(handler, what, result);
                handler.sendMessage(msgTemp);
            }
        })) {
            synchronized (keyLock) {
                keyTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
            return;
        }

    }

    /**
     * 处理设置查看设备已经添加密码数量结果
     */
    private void handleQueryKeyNumberResult(CallbackResult result) {
        // 请求失败
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
            synchronized (keyLock) {
                keyTask = null;
            }
            return;
        }

        if (result.data == null || result.data.length == 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
            return;
        }

        // The reply bytes only decide between 0 and -1. They are neither parsed nor included in
        // queryKeyNumberRecv.
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        webView.sendEventCallBack("queryKeyNumberRecv",json.toJSONString());
        synchronized (keyLock) {
            keyTask = null;
        }
    }

    /**
     * 删除指定类型钥匙
     */

    public void deleteKeyByType(String id, String doorCode, Integer userType){
        String deviceName = id;
        String mockId = doorCode;

        ActivatedDevice device = ActivatedLock.create(deviceName, mockId);
        if (device == null) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            // Every deleteKeyByTypeRecv event, the early failures included, echoes the requested
            // user type as usertype.
            json.put("usertype", userType);
            webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());
            return;
        }

        if (device instanceof ActivatedLock) {
            startDeleteKeyByType(device, userType);
        } else {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            json.put("usertype", userType);
            webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());
        }

    }

    private void startDeleteKeyByType(ActivatedDevice lock, Integer userType) {
        LockSdk ulockManager = MyApplication.getUlockManager();
        List<ActivatedDevice> grouped = new ArrayList<ActivatedDevice>();
        grouped.add(lock);
        if (!ulockManager.registerDevices(grouped, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock device) {

            }

            @Override
            public void onKeyActivated(ActivatedKey device) {

            }
        })) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            json.put("usertype", userType);
            webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());
            return;
        }


        if (!ulockManager.readTypedEntry((ActivatedLock) lock, userType, new BleReadCallback() {
            @Override
            public void onData(int resultCode, int errorCode, byte[] data, String msg, ActivatedLock device) {
                int what = 19;
                CallbackResult result = new CallbackResult();
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
                result.message = msg;
                // The SDK callback does not carry the user type, so the userType argument captured
                // from the enclosing method is copied into the result for the handler to echo.
                result.userType = userType;
                result.lockDevice = device;
                Message msgTemp = Message.obtain(handler, what, result);
                handler.sendMessage(msgTemp);
            }
        })) {
            synchronized (keyLock) {
                keyTask = null;
            }
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            json.put("usertype", userType);
            webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());
            return;
        }

    }

    /**
     * 处理删除指定类型钥匙结果
     */
    private void handleDeleteKeyByTypeResult(CallbackResult result) {
        // 请求失败
        if (result.resultCode != 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", String.valueOf(result.errorCode));
            json.put("returnmsg", result.message);
            json.put("usertype", result.userType);
            webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());
            synchronized (keyLock) {
                keyTask = null;
            }
            return;
        }

        if (result.data == null || result.data.length == 0) {
            JSONObject json = new JSONObject();
            json.put("returncode", -1);
            json.put("usertype", result.userType);
            webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());
            return;
        }

        // The reply is printed as hex with its length, but the page receives only returncode 0 and
        // usertype.
        String keyStr = ByteUtils.bytesToHex(result.data);
        System.out.println("删除钥匙： " + keyStr + " 长度：" + result.data.length);
        JSONObject json = new JSONObject();
        json.put("returncode", 0);
        json.put("usertype", result.userType);
        webView.sendEventCallBack("deleteKeyByTypeRecv",json.toJSONString());

        synchronized (keyLock) {
            keyTask = null;
        }
    }


    
    /**
     * 解析开门日志，每条记录11字节
     */
    private List parseLockLogs( byte[] data) {
        List lockLogs = new ArrayList();
        String time = "";
        lockLogs.clear();
        // Each record is 11 bytes: 2 copied into pkg, 1 into len, 1 user byte, 1 type byte, 2 into
        // rfid and a 4-byte timestamp. Only user, type and time reach the entry. The bound i <=
        // length - 11 drops a trailing partial record, so 25 bytes give records at offsets 0 and
        // 11 and skip the last 3 bytes.
        for (int i = 0; i<= data.length - 11; i += 11) {
            byte[] pkg = new byte[2];
            byte[] len = new byte[1];
            byte[] user = new byte[1];
            byte[] type = new byte[1];
            byte[] rfid = new byte[2];
            byte[] timesp = new byte[4];
            System.arraycopy(data, i, pkg, 0, 2);
            System.arraycopy(data, i + 2, len, 0, 1);
            System.arraycopy(data, i + 3, user, 0, 1);
            System.arraycopy(data, i + 4, type, 0, 1);
            System.arraycopy(data, i + 5, rfid, 0, 2);
            // The four timestamp bytes are read as one base-16 number of seconds, so hex
            // "0000003C" is 60. Long.parseLong accepts the full unsigned 32-bit range.
            System.arraycopy(data, i + 7, timesp, 0, 4);

            // 格式化时间
            time = formatTime("yyyy-MM-dd HH:mm:ss", Long.parseLong(ByteUtils.bytesToHex(timesp), 16));

            // Entries are added in the same order as the records appear in the reply.
            LockLogEntry lock = new LockLogEntry();
            lock.setOperationType(ByteUtils.bytesToHex(type));
            lock.setOperatorType(ByteUtils.bytesToHex(user));
            lock.setTime(time);

            lockLogs.add(lock);
        }


        return lockLogs;
    }

    /**
     * byte转int
     */
    private int bytesToInt( byte[] byt) {
        // Copies the first two bytes into the low half of a four-byte big-endian word whose top
        // two bytes are zero, masking each with 0xff so negative Java bytes count as 0 to 255. For
        // {0x01, 0xFF} the result is (0x01 << 8) | 0xFF = 511. The result always lies in 0 to
        // 65535. An array shorter than two bytes throws ArrayIndexOutOfBoundsException, so callers
        // check the length first.
        byte[] temp = new byte[2];
        System.arraycopy(byt, 0, temp, 0, 2);
        byte[] newByt = new byte[4];
        newByt[0] = 0;
        newByt[1] = 0;
        newByt[2] = temp[0];
        newByt[3] = temp[1];
        int num = (newByt[0]&0xff)<<24 | (newByt[1]&0xff)<<16;
        num = (newByt[2]&0xff)<<8 | num;
        return newByt[3]&0xff | num;
    }

    /**
     * 格式化时间
     */
    public String formatTime(String fm, long time)
    {
        // time is in seconds. A value of 0 is treated as absent and gives an empty string instead
        // of the epoch. The multiplication by 1000 is long arithmetic, so even 4294967295, the
        // largest unsigned 32-bit value, converts without overflow.
        if (time == 0)
        {
            return "";
        }
        // SimpleDateFormat formats in the device's default time zone, so a time of 60 prints as
        // 1970-01-01 00:01:00 only on a device set to UTC.
        SimpleDateFormat format = new SimpleDateFormat(fm);
        return format.format(new Date(time * 1000));
    }
    
    /**
     * Carries results from SDK callbacks to the Handler. Activation and configure callbacks fill
     * device and lock, task callbacks fill lockDevice and usually data, and only the
     * delete-by-type path sets userType. Fields that are not set keep Java defaults, 0 or null.
     */
    private class CallbackResult {
        int resultCode;
        int errorCode;
        int userType;
        String message;
        ActivatedDevice lock;
        DeviceHandle device;
        byte[] data;
        ActivatedLock lockDevice;
    }
    
    public void ignoreResult(String id, String doorCode) {
    
    }
}
