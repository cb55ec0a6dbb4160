package com.britevio.eccalc.ichat.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.sellaren.LockSdkDemoTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import replacement.api.ApiServer;
import ulocklock.StandInLock;
import ulockserver.LockServer;

/**
 * The lock SDK's family from ichat's web page (price://trigger -> PriceJsBridge ->
 * util/BluetoothLockManager -> LockSdk), against the vendor's API replacement (stubs/ulock-server,
 * setting "ulock.server") and the stand-in lock reached through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LockSdkBridgeTest {
    private static final String APP_ID = "123456"; // BluetoothLockManager's app id
    private static final String PACKAGE = "com.britevio.eccalc.ichat";
    private static LockServer lockServer;

    private ApiServer server;
    private OpenWebActivity page;

    @BeforeClass
    public static void startLockServer() throws Exception {
        lockServer = new LockServer();
        lockServer.start(Files.createTempDirectory("lockserver").toFile());
        System.setProperty("ulock.server", lockServer.getHost());
        HttpsURLConnection.setDefaultSSLSocketFactory(lockServer.clientContext().getSocketFactory());
    }

    @AfterClass
    public static void stopLockServer() {
        lockServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        lockServer.apps.clear();
        lockServer.devices.clear();
        lockServer.addApp(APP_ID, PACKAGE);
        server = new ApiServer().start(0);
        System.setProperty("ichat.server", server.baseUrl());
        ConfigBean bean = new ConfigBean();
        bean.setApiUrl(server.baseUrl());
        AppConfig.saveConfig(bean);
        shadowOf(MyApplication.getApp()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(MyApplication.getAppContext(), OpenWebActivity.class)
                .putExtra("openType", "iot").putExtra("ec_url", "index.html"); // the IoT page starts the lock SDK
        page = Robolectric.buildActivity(OpenWebActivity.class, intent).setup().get();
        // The page's start initialises the SDK against the vendor's API.
        LockSdkDemoTest.await(() -> MyApplication.getUlockManager() != null);
        assertNotNull(MyApplication.getUlockManager());
    }

    @After
    public void tearDown() {
        server.stop();
        MyApplication.setUlockManager(null);
    }

    /** The page calls price://trigger (values encoded twice, as the bridge decodes them) and waits for the named event. */
    private String call(String event, Map<String, String> params, String answer) throws Exception {
        page.getWebView().loadUrl("about:blank");
        StringBuilder url = new StringBuilder("price://trigger/?eventName=" + event + "&callid=1");
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append('&').append(e.getKey()).append('=')
                    .append(URLEncoder.encode(URLEncoder.encode(e.getValue(), "UTF-8"), "UTF-8"));
        }
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(), url.toString());
        // Task by task: the bridge's own reply to the call may follow the event at once.
        String js = null;
        for (int i = 0; i < 1000 && js == null; i++) {
            org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
            while (js == null && !main.isIdle()) {
                main.runOneTask();
                js = last().contains("'" + answer + "'") ? last() : null;
            }
            Thread.sleep(js == null ? 20 : 0);
        }
        assertTrue("no " + answer + ", last: " + last(), js != null);
        return js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1);
    }

    private String last() {
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    /** The page selects the lock in range (the SDK activates it) and gets its code back. */
    private String connect(StandInLock lock) throws Exception {
        LockSdkDemoTest.bringLockInRange(MyApplication.getApp(), lock);
        // The page lists what the SDK's scan has heard until the lock is among them.
        boolean listed = false;
        for (int i = 0; i < 100 && !listed; i++) {
            JSONObject scan = JSON.parseObject(call("startScanBluetooth", new LinkedHashMap<>(), "startScanBluetoothRecv"));
            listed = scan.getJSONArray("list").contains(lock.name);
            Thread.sleep(listed ? 0 : 50);
        }
        assertTrue(listed);
        Map<String, String> select = new LinkedHashMap<>();
        select.put("deviceName", lock.name);
        JSONObject answer = JSON.parseObject(call("selectedBluetooth", select, "selectedBluetoothRecv"));
        assertEquals(answer.toJSONString(), 0, answer.getIntValue("returncode"));
        assertTrue(lock.isActivated());
        return answer.getString("deviceCode");
    }

    private JSONObject openDoor(StandInLock lock, String name, String code) throws Exception {
        LockSdkDemoTest.advertise(lock, -95); // heard again, now with its broadcast id
        Map<String, String> open = new LinkedHashMap<>();
        open.put("deviceName", name);
        open.put("deviceCode", code);
        return JSON.parseObject(call("openDoor", open, "openDoorRecv"));
    }

    /** The page activates the SDK family's lock, then opens it with the code it was given. */
    @Test
    public void pageActivatesAndOpensTheLock() throws Exception {
        StandInLock lock = new StandInLock("C0:11:22:33:44:70", "LOCKWEB1", new byte[] {0x01, 0x02});
        String code = connect(lock);
        assertNotNull(lockServer.devices.get("LOCKWEB1"));

        JSONObject answer = openDoor(lock, "LOCKWEB1", code);
        assertEquals(answer.toJSONString(), 0, answer.getIntValue("returncode"));
        assertEquals(1, lock.unlocks);
    }

    /** A code names its lock: given with another lock's name it opens nothing and the page gets -1. */
    @Test
    public void codeOfAnotherLockIsRefused() throws Exception {
        StandInLock lock = new StandInLock("C0:11:22:33:44:71", "LOCKWEB2", new byte[] {0x01, 0x02});
        String code = connect(lock);

        JSONObject answer = openDoor(lock, "LOCKWEB9", code);
        assertEquals(-1, answer.getIntValue("returncode"));
        assertEquals(0, lock.unlocks);
    }

    /** A guest key the page creates is asked of the key server for the window the page gave. */
    @Test
    public void pageCreatesAGuestKeyForItsWindow() throws Exception {
        StandInLock lock = new StandInLock("C0:11:22:33:44:73", "LOCKWEB4", new byte[] {0x01, 0x02});
        connect(lock);
        lockServer.addAccount("demo_account", "YOUR_PASSWORD", APP_ID); // the key client's built-in account
        long start = System.currentTimeMillis() + 86400000L, end = start + 3 * 3600000L;
        page.getWebView().loadUrl("about:blank");
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(),
                "price://trigger/?eventName=createDoorKey&callid=1&deviceName=LOCKWEB4&userType=guest&startTime="
                        + start + "&endTime=" + end);
        LockSdkDemoTest.await(() -> !lockServer.guestKeys.isEmpty());
        LockServer.GuestKey key = lockServer.guestKeys.values().iterator().next();
        assertEquals(start, key.start);
        assertEquals(end, key.end);
    }

    /** The page reads the lock's log: each record, the activation then the unlock, with its user, type and time. */
    @Test
    public void pageListsTheLocksRecords() throws Exception {
        StandInLock lock = new StandInLock("C0:11:22:33:44:72", "LOCKWEB3", new byte[] {0x01, 0x02});
        String code = connect(lock);
        assertEquals(0, openDoor(lock, "LOCKWEB3", code).getIntValue("returncode"));

        Map<String, String> read = new LinkedHashMap<>();
        read.put("deviceName", "LOCKWEB3");
        read.put("deviceCode", code);
        read.put("startIndex", "0");
        JSONObject answer = JSON.parseObject(call("getLockLog", read, "getLockLogRecv"));
        JSONArray log = JSON.parseArray(answer.getString("locklog"));
        assertEquals(answer.toJSONString(), 2, log.size());
        assertEquals("00", log.getJSONObject(0).getString("operatorType"));
        assertEquals("03", log.getJSONObject(0).getString("operationType"));
        assertEquals("01", log.getJSONObject(1).getString("operationType"));
        assertTrue(log.getJSONObject(1).getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
