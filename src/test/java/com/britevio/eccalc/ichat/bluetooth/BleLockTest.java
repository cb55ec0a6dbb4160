package com.britevio.eccalc.ichat.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Base64;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.util.BleLockController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import replacement.api.ApiServer;
import replacement.biclock.BicLock;

/** The first Bluetooth lock family driven from the web page (price://trigger -> BleLockController). */
@RunWith(RobolectricTestRunner.class)
public class BleLockTest {

    /**
     * The lock is placed at this address, and the page names it as both deviceName and deviceMac.
     */
    private static final String MAC = "C8:FD:19:4A:10:2B";
    /**
     * These are two 16-byte keys from bytes(). Slot 1 of the lock is created with them, and a
     * command whose virtual key differs is refused.
     */
    private static final byte[] ORIGINAL = bytes(0x11);
    private static final byte[] VIRTUAL = bytes(0x22);

    private ApiServer server;
    private BicLock lock;
    private BluetoothDevice device;
    private OpenWebActivity page;

    @Before
    public void setUp() throws Exception {
        // The server's base URL goes into both a system property and the saved ConfigBean, so the
        // app reaches this server whichever of the two it reads.
        server = new ApiServer().start(0);
        System.setProperty("ichat.server", server.baseUrl());
        ConfigBean bean = new ConfigBean();
        bean.setApiUrl(server.baseUrl());
        AppConfig.saveConfig(bean);
        lock = new BicLock("BIC-LOCK-01", 1, ORIGINAL, VIRTUAL);
        // LockBridge returns the BluetoothDevice whose GATT connections the first test polls.
        device = LockBridge.place(lock, MAC);
        Intent intent = new Intent(MyApplication.getAppContext(), OpenWebActivity.class)
                .putExtra("openType", "my_equipment").putExtra("ec_url", "index.html");
        // setup() runs the page through resume, so its WebView and client exist before any call.
        page = Robolectric.buildActivity(OpenWebActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // the controller and the BLE manager are singletons: the next test starts with no connection and no command
        BleLockController.getInstance().setCurrentBean(null);
        BleLockController.getInstance().release();
    }

    private static byte[] bytes(int seed) {
        byte[] b = new byte[16];
        for (int i = 0; i < b.length; i++) {
            // Each byte is seed + 7 * index cast to a byte: bytes(0x11) starts 0x11, 0x18, 0x1F,
            // and bytes(0x40) ends at 0x40 + 105 = 169, stored as -87.
            b[i] = (byte) (seed + i * 7);
        }
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static String minutesNow() {
        // Epoch time in whole minutes, the unit that the lock's clock and the page's time fields
        // use here.
        return String.valueOf(System.currentTimeMillis() / 60000);
    }

    /** The session part every lock command of the page carries: key slot and its two keys. */
    private static Map<String, String> session(int slot, byte[] original, byte[] virtual) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("deviceName", MAC);
        // The slot is sent as Base64 of its decimal text, so slot 1 is the bytes of the text 1,
        // not a binary number.
        p.put("keyNumber", b64(String.valueOf(slot).getBytes()));
        p.put("originalkey", b64(original));
        p.put("virtualkey", b64(virtual));
        p.put("curTime", minutesNow());
        return p;
    }

    /** The page calls price://trigger (values encoded twice, as the bridge decodes them) and waits for the named event. */
    private String call(String event, Map<String, String> params, String answer) throws Exception {
        // Blanking first means last() cannot match an answer left over from an earlier call.
        page.getWebView().loadUrl("about:blank");
        StringBuilder url = new StringBuilder("price://trigger/?eventName=" + event + "&callid=1");
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append('&').append(e.getKey()).append('=')
                    .append(URLEncoder.encode(URLEncoder.encode(e.getValue(), "UTF-8"), "UTF-8"));
        }
        // The URL goes straight to the client's shouldOverrideUrlLoading, the way a page
        // navigation would reach it.
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(), url.toString());
        long end = System.currentTimeMillis() + 20000;
        // With a null answer the call returns at once. Otherwise it waits up to 20 seconds for a
        // callback that names the answer in quotes.
        while (answer != null && !last().contains("'" + answer + "'")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + answer + ", last: " + last());
            }
            ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
            if (main.isIdle()) {
                // When the looper is idle, work elsewhere may still post results, and sleeping 10
                // ms avoids spinning.
                Thread.sleep(10);
            } else {
                main.runOneTask(); // task by task: the bridge's own reply may follow the event at once
            }
        }
        return last();
    }

    private String last() {
        // The last loaded URL carries the latest javascript callback; before any callback it is
        // null, which is read as empty.
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    private static String ok(String event) {
        // This is the exact success callback: the event name, a space before the comma, and
        // returncode 0. Any extra field makes assertEquals fail.
        return "javascript:window.price.excEventCallBack('" + event + "' ,{\"returncode\":0});";
    }

    @Test
    public void lockIsFoundConnectedSetUpOpenedAndGivenAKeyFromThePage() throws Exception {
        // Scanning takes no parameters; the answer lists the lock by its name and MAC.
        String found = call("scanningBluetooth", new LinkedHashMap<>(), "scanningBluetoothRecv");
        assertTrue(found, found.contains("\"devicename\":\"BIC-LOCK-01\"") && found.contains("\"deviceMac\":\"" + MAC + "\""));

        Map<String, String> connect = new LinkedHashMap<>();
        connect.put("deviceName", MAC);
        connect.put("deviceMac", MAC);
        // With no callback to wait for, the test instead polls the shadow device for up to 5
        // seconds, until a GATT client exists and reports connected.
        call("connectBluetooth", connect, null); // the page gets no answer to this one
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(device).getBluetoothGatts().isEmpty() || !shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isConnected()) {
            assertTrue("connected", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(ok("firstSettingRecv"), call("firstSetting", session(1, ORIGINAL, VIRTUAL), "firstSettingRecv"));
        // The lock's clock lands within one minute of now, because the minute can turn between the
        // setting and this check.
        assertTrue(Math.abs(lock.clockMinutes() - Long.parseLong(minutesNow())) <= 1);

        assertEquals(ok("openUnlockRecv"), call("openUnlock", session(1, ORIGINAL, VIRTUAL), "openUnlockRecv"));
        assertEquals(1, lock.openCount());

        // Creates slot 2 with its own keys and empty start, end and password; the next call shows
        // that slot 2 opens the lock with those new keys.
        Map<String, String> create = session(1, ORIGINAL, VIRTUAL);
        create.put("neworiginalkey", b64(bytes(0x40)));
        create.put("newvirtualkey", b64(bytes(0x50)));
        create.put("newKeyNumber", b64("2".getBytes()));
        create.put("newKeyType", b64("1".getBytes()));
        create.put("startTime", "");
        create.put("endTime", "");
        create.put("password", "");
        assertEquals(ok("createKeyRecv"), call("createKey", create, "createKeyRecv"));
        assertEquals(ok("openUnlockRecv"), call("openUnlock", session(2, bytes(0x40), bytes(0x50)), "openUnlockRecv"));
        assertEquals(2, lock.openCount());

        Map<String, String> delete = session(1, ORIGINAL, VIRTUAL);
        delete.put("delKeyNumber", b64("2".getBytes()));
        // After deletion under slot 1's session, slot 2 no longer exists on the lock.
        assertEquals(ok("deleteKeyRecv"), call("deleteKey", delete, "deleteKeyRecv"));
        assertFalse(lock.hasKey(2));
    }

    /** The lock's clock set from the page, as after the first setting. */
    private void setUpLock() throws Exception {
        assertEquals(ok("firstSettingRecv"), call("firstSetting", session(1, ORIGINAL, VIRTUAL), "firstSettingRecv"));
    }

    @Test
    public void frameWithAWrongKeyIsRefusedAndThePageToldItsCode() throws Exception {
        setUpLock();
        // Only the virtual key differs from slot 1's. The refusal comes back as returncode -1 with
        // the lock's code in returnmsg, and the lock does not open.
        String answer = call("openUnlock", session(1, ORIGINAL, bytes(0x33)), "openUnlockRecv");
        assertTrue(answer, answer.contains("\"returncode\":-1") && answer.contains("\"returnmsg\":\"1\""));
        assertEquals(0, lock.openCount());
    }

    @Test
    public void freshLockWithAWrongKeyRefusesTheClockAndStaysUnset() throws Exception {
        String answer = call("openUnlock", session(1, ORIGINAL, bytes(0x33)), "openUnlockRecv");
        assertTrue(answer, answer.contains("\"returncode\":-1"));
        // Without a first setting, the refused command leaves the clock at 0.
        assertEquals(0, lock.clockMinutes());
        assertEquals(0, lock.openCount());
    }

    @Test
    public void keyWithATimeWindowIsSetOnTheLockAndRefusedOutsideIt() throws Exception {
        setUpLock();
        long now = Long.parseLong(minutesNow());
        Map<String, String> create = session(1, ORIGINAL, VIRTUAL);
        create.put("neworiginalkey", b64(bytes(0x60)));
        create.put("newvirtualkey", b64(bytes(0x70)));
        create.put("newKeyNumber", b64("3".getBytes()));
        create.put("newKeyType", b64("1".getBytes()));
        // The window runs from two hours to one hour before now, in minutes. An attempt to open
        // now falls after its end and is refused with returnmsg 5.
        create.put("startTime", String.valueOf(now - 120));
        create.put("endTime", String.valueOf(now - 60));
        create.put("password", "");
        assertEquals(ok("createKeyRecv"), call("createKey", create, "createKeyRecv"));
        String answer = call("openUnlock", session(3, bytes(0x60), bytes(0x70)), "openUnlockRecv");
        assertTrue(answer, answer.contains("\"returncode\":-1") && answer.contains("\"returnmsg\":\"5\""));
        assertEquals(0, lock.openCount());
    }

    @Test
    public void fingerprintIsAddedOnceTheLockHasReadTheFinger() throws Exception {
        setUpLock();
        Map<String, String> add = session(1, ORIGINAL, VIRTUAL);
        // The finger index is sent as two bytes, high byte first: {0, 4} is index 4, which the
        // lock then reports it holds.
        add.put("fingerIndex", b64(new byte[]{0, 4}));
        assertEquals(ok("addFingerprintRecv"), call("addFingerprint", add, "addFingerprintRecv"));
        assertTrue(lock.hasFingerprint(4));
    }

    @Test
    public void unlockRecordsComeBackToThePageWithTheKeyThatOpened() throws Exception {
        setUpLock();
        call("openUnlock", session(1, ORIGINAL, VIRTUAL), "openUnlockRecv");
        String answer = call("openUnlockRecord", session(1, ORIGINAL, VIRTUAL), "openUnlockRecordRecv");
        // The record list arrives as a JSON string inside the callback's JSON, so its quotes are
        // escaped; keyNumber 1 shows that slot 1 opened the lock.
        assertTrue(answer, answer.contains("\"returncode\":0") && answer.contains("\\\"keyNumber\\\":\\\"1\\\""));
    }

    @Test
    public void dynamicCodeThePageGetsOpensTheKeypadAndAnotherDoesNot() throws Exception {
        setUpLock();
        long minute = lock.clockMinutes();
        Map<String, String> ask = session(1, ORIGINAL, VIRTUAL);
        // curTime is set to the lock's own minute, so the code is computed for the minute the lock
        // checks against.
        ask.put("curTime", String.valueOf(minute));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"password\":\"(\\d+)\"")
                .matcher(call("dynamicCipher", ask, "dynamicCipherRecv"));
        assertTrue(last(), m.find());
        assertTrue(lock.keypadAccepts(1, m.group(1)) || lock.clockMinutes() != minute); // unless the lock's minute turned meanwhile
        // A different code, the returned one plus one wrapped below 1000000 so that 999999 becomes
        // 0, must be refused.
        assertFalse(lock.keypadAccepts(1, String.valueOf((Long.parseLong(m.group(1)) + 1) % 1000000)));
    }
}
