package com.sellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.ActivateActivity;
import com.sellaren.sdkdemo.AdminLockActivity;
import com.sellaren.sdkdemo.GuestLockActivity;
import com.sellaren.sdkdemo.GuestPasswordActivity;
import com.sellaren.sdkdemo.MainActivity;
import com.sellaren.sdkdemo.PermanentLockActivity;
import com.sellaren.sdkdemo.RemoteUnlockActivity;
import com.sellaren.sdkdemo.SyncTimeActivity;
import com.sellaren.sdkdemo.SDKDemoApplication;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.util.ByteUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import unnamed.AckMessageResponse;
import unnamed.HttpClient;
import unnamed.LockRegisterRequest;
import ulocklock.StandInLock;
import ulockserver.LockServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The lock SDK demo from its start (SDKDemoApplication, MainActivity) against the replacement of
 * the vendor's API and the demo's key server (stubs/ulock-server), reached over HTTPS on loopback
 * through the setting "ulock.server"; the clients trust this run's certificate through the
 * platform's default HTTPS socket factory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SDKDemoApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LockSdkDemoTest {
    private static final String APP_ID = "123456"; // the demo's placeholder app id
    private static final String PACKAGE = "com.britevio.eccalc.ichat";
    private static LockServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LockServer();
        server.start(Files.createTempDirectory("lockserver").toFile());
        System.setProperty("ulock.server", server.getHost());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        server.addAccount("demo_account", "YOUR_PASSWORD", APP_ID);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void reset() {
        SDKDemoApplication.setSdk(null);
        server.apps.clear();
        server.devices.clear();
        server.guestKeys.clear();
        server.instructions.clear();
        server.tokenLifeMs = 2 * 60 * 60 * 1000;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    private static String status(MainActivity activity, int res) {
        return activity.getString(R.string.status, activity.getString(res));
    }

    /** Runs the main looper until done; answers the longest real time in ms that one turn took. */
    public static long await(BooleanSupplier done) throws InterruptedException {
        // Counted, not timed: in this class System.currentTimeMillis and nanoTime follow the
        // sandbox clock, which sleeping does not move. java.time.Instant follows the real one.
        long longest = 0;
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            long start = java.time.Instant.now().toEpochMilli();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, java.time.Instant.now().toEpochMilli() - start);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return longest;
    }

    private MainActivity initializeFromDemo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Status: SDK not initialized", status(activity));
        activity.findViewById(R.id.initializeSDKText).performClick();
        await(() -> !status(activity).equals(status(activity, R.string.status_sdk_initializing)));
        return activity;
    }

    /** The demo's "initialize" registers the app with the vendor's API and keeps the SDK. */
    @Test
    public void initializesAgainstTheServer() throws Exception {
        String secret = server.addApp(APP_ID, PACKAGE);
        MainActivity activity = initializeFromDemo();

        assertEquals(status(activity, R.string.status_sdk_initialized), status(activity));
        assertNotNull(SDKDemoApplication.getSdk());
        assertEquals(PACKAGE, SDKDemoApplication.getSdk().getPackageName());
        assertEquals(secret, unnamed.Singleton.getInstance().secretKey);
        // The instance file written by initialize lets the next start load the SDK.
        activity.findViewById(R.id.initializeSDKText).performClick();
        assertEquals(status(activity, R.string.status_sdk_loaded), status(activity));
    }

    /** The server knows no app "123456": the SDK is refused and the demo shows the reason. */
    @Test
    public void wrongAppIdIsRefused() throws Exception {
        server.addApp("654321", PACKAGE);
        MainActivity activity = initializeFromDemo();

        assertEquals(activity.getString(R.string.status, "account \"" + PACKAGE + "\" not exists"), status(activity));
        assertNull(SDKDemoApplication.getSdk());
        assertNull(LockSdk.loadInstance(APP_ID, false));
    }

    /** The instance file's expiry check holds: once the token has expired, no SDK is loaded from it. */
    @Test
    public void expiredInstanceIsNotLoaded() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        server.tokenLifeMs = 1500;
        MainActivity activity = initializeFromDemo();
        assertEquals(status(activity, R.string.status_sdk_initialized), status(activity));
        assertNotNull(LockSdk.loadInstance(APP_ID, false));

        Thread.sleep(1600);
        assertNull(LockSdk.loadInstance(APP_ID, false));
        SDKDemoApplication.setSdk(null);
        activity.findViewById(R.id.initializeSDKText).performClick();
        // Not "loaded": the demo has to initialize again.
        assertEquals(status(activity, R.string.status_sdk_initializing), status(activity));
        await(() -> SDKDemoApplication.getSdk() != null);
        assertEquals(status(activity, R.string.status_sdk_initialized), status(activity));
    }

    /**
     * The state the SDK reaches after activating a lock: ActivationCallback registers the lock's
     * broadcast id and keys with the vendor's API (LockRegisterRequest). Activation itself needs
     * the lock over BLE, which no stand-in answers yet.
     */
    private static void registerActivatedLock(String name) {
        registerActivatedLock(name, null, null);
    }

    /** The same, with the lock keeper the SDK had bound when it activated the lock. */
    private static void registerActivatedLock(String name, String keeper, String keeperSecret) {
        byte[][] family = {bytes(16, 0x30), bytes(16, 0x40)};
        LockRegisterRequest request = new LockRegisterRequest(keeper, keeperSecret, bytes(8, 0x10), name.getBytes(),
                bytes(16, 0x20), family, bytes(16, 0x50));
        AckMessageResponse ack = (AckMessageResponse) new HttpClient(request).execute();
        assertNotNull(ack);
        assertEquals(0, ack.getCode());
    }

    private static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    /** Taps a hub entry, confirms the device name dialog and starts the screen it opens. */
    private static <T extends Activity> T open(MainActivity hub, int entry, String name, Class<T> screen) {
        tapRowAndFill(hub.findViewById(entry), R.id.newName, name);
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static int listedLocks(Activity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.deviceList);
        await(() -> list.getAdapter().getCount() > 0 || screen.isFinishing());
        return list.getAdapter().getCount();
    }

    /** The admin key the key server issues is a lock code the SDK opens with its secret. */
    @Test
    public void adminKeyOfAnActivatedLockIsListed() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCK0001");

        AdminLockActivity screen = open(hub, R.id.adminLockText, "LOCK0001", AdminLockActivity.class);
        assertEquals(1, listedLocks(screen));
        assertEquals(screen.getString(R.string.register_devices_succeed),
                ((TextView) screen.findViewById(R.id.statusText)).getText().toString());
    }

    /** A permanent key (a family key of the lock) and a one-hour guest key. */
    @Test
    public void permanentAndGuestKeysAreListed() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCK0002");

        assertEquals(1, listedLocks(open(hub, R.id.permanentLockText, "LOCK0002", PermanentLockActivity.class)));
        long before = System.currentTimeMillis();
        assertEquals(1, listedLocks(open(hub, R.id.guestLockText, "LOCK0002", GuestLockActivity.class)));
        LockServer.GuestKey key = server.guestKeys.values().iterator().next();
        assertTrue(key.start >= before && key.end - key.start == 60 * 60 * 1000L);
    }

    /** A lock the vendor's API does not know gets no key, and the screen closes. */
    @Test
    public void unknownLockGetsNoKey() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();

        AdminLockActivity screen = open(hub, R.id.adminLockText, "NOSUCHLOCK", AdminLockActivity.class);
        assertEquals(0, listedLocks(screen));
        assertTrue(screen.isFinishing());
    }

    /** Remote unlock: the key server records an instruction for the lock and reports its status. */
    @Test
    public void remoteUnlockIsRecordedAsAnInstruction() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCK0003");
        registerActivatedLock("LOCK0013");

        // Two locks are listed; the first one's button unlocks that lock alone.
        RemoteUnlockActivity screen = open(hub, R.id.remoteUnlockText, "LOCK0003,LOCK0013", RemoteUnlockActivity.class);
        assertEquals(2, listedLocks(screen));
        firstRow(screen).findViewById(R.id.remoteUnlock).performClick();
        TextView status = screen.findViewById(R.id.statusText);
        String pending = screen.getString(R.string.instruction_status, "0");
        // The status is shown without holding the main thread until the next fetch.
        assertTrue(await(() -> status.getText().toString().equals(pending)) < 3000);

        assertEquals(pending, status.getText().toString());
        assertEquals(1, server.instructions.size());
        LockServer.Instruction instruction = server.instructions.values().iterator().next();
        assertEquals("LOCK0003", instruction.lockName);
        assertEquals("remoteUnlock", instruction.type);

        // Left while polling, the screen fetches no more statuses.
        new android.app.Instrumentation().callActivityOnDestroy(screen);
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    /** Guest password: the key server issues a password for the lock's gateway and the screen shows it; Set again is refused. */
    @Test
    public void guestPasswordIsIssued() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCK0004");
        registerActivatedLock("LOCK0014");

        GuestPasswordActivity screen = open(hub, R.id.guestPasswordText, "LOCK0004,LOCK0014", GuestPasswordActivity.class);
        assertEquals(2, listedLocks(screen));
        TextView status = screen.findViewById(R.id.statusText);
        // The key server (held here) answers only between the looper's turns below. Set is tapped
        // once more when the password shows, before its status came back: it is refused.
        synchronized (server) {
            tapRowAndFill(firstRow(screen).findViewById(R.id.lock));
            firstRow(screen).findViewById(R.id.lock).performClick();
        }
        String issued = screen.getString(R.string.setup_guest_password_succeed, "");
        for (int i = 0; i < 1000 && !status.getText().toString().startsWith(issued); i++) {
            Thread.sleep(20);
            synchronized (server) {
                shadowOf(Looper.getMainLooper()).idle();
                if (status.getText().toString().startsWith(issued)) {
                    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(
                screen.getString(R.string.setup_guest_password_failed_already_exists)));
        String pending = screen.getString(R.string.setup_instruction_status, "0");
        assertTrue(await(() -> status.getText().toString().equals(pending)) < 3000);

        assertEquals(1, server.instructions.size());
        LockServer.Instruction instruction = server.instructions.values().iterator().next();
        assertEquals("LOCK0004", instruction.lockName);
        String password = instruction.content.getString("guest_passwd");
        // The password is shown, then the status of its instruction.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(
                screen.getString(R.string.setup_guest_password_succeed, password)));
        assertEquals(pending, status.getText().toString());
    }

    /** Time sync: the lock's time goes to the key server as an instruction, whose status is shown. */
    @Test
    public void timeSyncIsRecordedAsAnInstruction() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCK0005");
        registerActivatedLock("LOCK0015");

        SyncTimeActivity screen = open(hub, R.id.syncTimeRemoteText, "LOCK0005,LOCK0015", SyncTimeActivity.class);
        assertEquals(2, listedLocks(screen));
        tapRowAndFill(firstRow(screen).findViewById(R.id.remoteUnlock));
        TextView status = screen.findViewById(R.id.statusText);
        String done = screen.getString(R.string.setup_instruction_status, "0");
        assertTrue(await(() -> status.getText().toString().equals(done)) < 3000);

        assertEquals(done, status.getText().toString());
        LockServer.Instruction instruction = server.instructions.values().iterator().next();
        assertEquals("LOCK0005", instruction.lockName);
        assertEquals("time", instruction.type);
        assertTrue(instruction.content.getString("time").matches("[0-9]{12}"));
    }

    private static final java.util.UUID CCCD = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Plays the system's Bluetooth for the stand-in lock: the SDK's bound BLE service, its started
     * scan and task services, the advertisement, and a GATT link whose writes reach the lock and
     * whose replies come back as notifications (through Robolectric's Bluetooth shadows).
     */
    public static void bringLockInRange(android.app.Application app, StandInLock lock) throws Exception {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // SDKDemoApplication bound the BLE service before the test could offer it: bind again.
        com.sellaren.ulocksdk.core.ble.BleService ble =
                Robolectric.buildService(com.sellaren.ulocksdk.core.ble.BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.sellaren.ulocksdk.core.ble.BleService.class), ble.onBind(null));
        LockSdk.bindBleService(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The services the SDK started after initializing.
        Robolectric.buildService(com.sellaren.ulocksdk.core.uart.UartLockScanService.class).create().startCommand(0, 1);
        Robolectric.buildService(com.sellaren.ulocksdk.core.uart.UartLockTaskService.class).create().startCommand(0, 1);

        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(lock.address);
        java.util.UUID[] uuids = lock.gattUuids(); // a gateway has its own service
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            android.bluetooth.BluetoothGattService service = new android.bluetooth.BluetoothGattService(uuids[0], 0);
            android.bluetooth.BluetoothGattCharacteristic write = new android.bluetooth.BluetoothGattCharacteristic(uuids[1],
                    android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE, 0x10);
            android.bluetooth.BluetoothGattCharacteristic notify = new android.bluetooth.BluetoothGattCharacteristic(uuids[2],
                    android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x01);
            notify.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(CCCD, 0x11));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            android.bluetooth.BluetoothGattCallback sdk = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new android.bluetooth.BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(android.bluetooth.BluetoothGatt g, int status, int state) {
                    sdk.onConnectionStateChange(g, status, state);
                }

                @Override
                public void onServicesDiscovered(android.bluetooth.BluetoothGatt g, int status) {
                    sdk.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattDescriptor d, int status) {
                    sdk.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic c, int status) {
                    byte[] written = shadowOf(g).getLatestWrittenBytes();
                    sdk.onCharacteristicWrite(g, c, status);
                    for (byte[] frame : lock.receive(written)) {
                        for (int i = 0; i < frame.length; i += 20) {
                            notify.setValue(java.util.Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                            sdk.onCharacteristicChanged(g, notify);
                        }
                    }
                }
            });
            // The link comes up a moment after the request, as a real one does.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                shadowOf(gatt).notifyConnection(lock.address);
            }).start();
        });

        advertise(lock, -50);
    }

    /** The lock's advertisement reaches the SDK's running scans at the given signal strength. */
    public static void advertise(StandInLock lock, int rssi) throws Exception {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(lock.address);
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        await(() -> !scanCallbacks(scanner).isEmpty());
        android.bluetooth.le.ScanRecord record = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                android.bluetooth.le.ScanRecord.class, "parseFromBytes",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(byte[].class, lock.advertisement()));
        // The scanner shadow hands stored results only to scans with a matching filter, and the
        // SDK scans with an empty filter list (all devices), so the result goes to its callback.
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(device, record, rssi, System.nanoTime());
        for (android.bluetooth.le.ScanCallback callback : scanCallbacks(scanner)) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The running scans; read again when the SDK's thread starts or stops one while the shadow copies its list. */
    private static java.util.Set<android.bluetooth.le.ScanCallback> scanCallbacks(
            org.robolectric.shadows.ShadowBluetoothLeScanner scanner) {
        while (true) {
            try {
                return scanner.getScanCallbacks();
            } catch (java.util.ConcurrentModificationException changedMeanwhile) {
                Thread.yield();
            }
        }
    }

    /**
     * Activate: the lock heard by the SDK's scan is offered on the activation screen; tapping
     * it runs the key exchange with the lock over GATT and registers the lock with the vendor's API.
     */
    @Test
    public void lockIsActivated() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:55", "LOCKNEW1", new byte[] {0x01, 0x02});
        ActivateActivity screen = activate(hub, lock);

        // The screen reports the activation, then registers the activated lock with the SDK.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(
                screen.getString(R.string.activate_device_succeed, "LOCKNEW1")));
        assertTrue(lock.isActivated());
        LockServer.Device device = server.devices.get("LOCKNEW1");
        assertNotNull(device);
        assertEquals(ByteUtils.toHexString(lock.ownerKey).toLowerCase(), device.ownerKeyHex.toLowerCase());
        assertEquals("LOCKNEW1", com.sellaren.sdkdemo.ProductConfig.productId);
    }

    /** Brings the new lock in range and activates it from the demo's activation screen. */
    private static ActivateActivity activate(MainActivity hub, StandInLock lock) throws Exception {
        bringLockInRange(hub.getApplication(), lock);

        hub.findViewById(R.id.activateLockText).performClick();
        ActivateActivity screen = Robolectric.buildActivity(ActivateActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.deviceList);
        // Locks heard by earlier tests may be listed too: the row of this lock is tapped.
        View[] row = new View[1];
        await(() -> {
            ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            for (int i = 0; i < list.getAdapter().getCount() && row[0] == null; i++) {
                View name = list.getAdapter().getView(i, null, list).findViewById(R.id.deviceName);
                if (((TextView) name).getText().toString().contains(lock.name)) {
                    row[0] = name;
                }
            }
            return row[0] != null;
        });
        assertNotNull(row[0]);
        row[0].performClick();
        TextView status = screen.findViewById(R.id.statusText);
        // The screen registers an activated lock; an activated gateway is only reported.
        String registered = lock instanceof ulocklock.StandInGateway
                ? screen.getString(R.string.activate_device_succeed, lock.name)
                : screen.getString(R.string.register_devices_succeed);
        await(() -> status.getText().toString().equals(registered));
        assertEquals(registered, status.getText().toString());
        return screen;
    }

    /**
     * Opens a key screen for the activated lock, lets the SDK hear the lock again (now with its
     * broadcast id, too weak for an automatic unlock) and taps the row's button ("unlock" or
     * "lock"; 0 for the row itself); returns the status line once the task has reported.
     */
    private static String tapLock(Activity screen, StandInLock lock, int button) throws Exception {
        TextView status = readyWithLockInRange(screen, lock);
        View row = firstRow(screen);
        (button == 0 ? row : row.findViewById(button)).performClick();
        return awaitChange(status);
    }

    /** Admin key: the activated lock opens and locks from AdminLockActivity. */
    @Test
    public void adminKeyUnlocksAndLocks() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:56", "LOCKADM1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        AdminLockActivity screen = open(hub, R.id.adminLockText, "LOCKADM1", AdminLockActivity.class);
        assertEquals(1, listedLocks(screen));
        assertEquals(screen.getString(R.string.unlock_succeed, "LOCKADM1"), tapLock(screen, lock, R.id.unlock));
        assertEquals(1, lock.unlocks);
        Thread.sleep(3100); // the SDK allows a new task on a lock 3 s after the last
        assertEquals(screen.getString(R.string.lock_succeed, "LOCKADM1"), tapLock(screen, lock, R.id.lock));
        assertEquals(1, lock.locks);
    }

    /** Permanent and guest keys: the same lock opens from PermanentLockActivity and GuestLockActivity. */
    @Test
    public void permanentAndGuestKeysUnlock() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:57", "LOCKPRM1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        PermanentLockActivity permanent = open(hub, R.id.permanentLockText, "LOCKPRM1", PermanentLockActivity.class);
        assertEquals(1, listedLocks(permanent));
        assertEquals(permanent.getString(R.string.unlock_succeed, "LOCKPRM1"), tapLock(permanent, lock, R.id.unlock));
        Thread.sleep(3100);
        GuestLockActivity guest = open(hub, R.id.guestLockText, "LOCKPRM1", GuestLockActivity.class);
        assertEquals(1, listedLocks(guest));
        assertEquals(guest.getString(R.string.unlock_succeed, "LOCKPRM1"), tapLock(guest, lock, R.id.unlock));
        assertEquals(2, lock.unlocks);
    }

    /** Reset: ResetActivity returns the activated lock to factory state and drops it from the vendor's API. */
    @Test
    public void lockIsReset() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:59", "LOCKRST1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        com.sellaren.sdkdemo.ResetActivity screen =
                open(hub, R.id.resetLockText, "LOCKRST1", com.sellaren.sdkdemo.ResetActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        firstRow(screen).performClick();
        ListView list = screen.findViewById(R.id.deviceList);
        String resetting = screen.getString(R.string.reset_device_resetting, "LOCKRST1");
        assertEquals(resetting, status.getText().toString());
        await(() -> !status.getText().toString().equals(resetting));

        // Reported, then the remaining locks (none) are registered again.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(screen.getString(R.string.reset_device_succeed, "LOCKRST1")));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(!lock.isActivated());
        assertNull(server.devices.get("LOCKRST1"));
    }

    /** Logs: GetLockLogActivity reads the lock's records; its activation is the first. */
    @Test
    public void lockLogsAreRead() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:5A", "LOCKLOG1", new byte[] {0x01, 0x02});
        long before = System.currentTimeMillis() / 1000;
        activate(hub, lock);

        com.sellaren.sdkdemo.GetLockLogActivity screen =
                open(hub, R.id.queryLockLogText, "LOCKLOG1", com.sellaren.sdkdemo.GetLockLogActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        tapRowAndFill(firstRow(screen), R.id.startIndexText, "0", R.id.numText, "10");
        assertEquals(screen.getString(R.string.config_device_configuring, "LOCKLOG1"), status.getText().toString());

        // One record: number 0, length 8, user 0, event 3 (activated), rfid 0, the time in seconds.
        String text = awaitChange(status);
        String prefix = screen.getString(R.string.config_device_succeed, "LOCKLOG1", "00 00 08 00 03 00 00 ");
        assertTrue(text, text.startsWith(prefix));
        long seconds = Long.parseLong(text.substring(prefix.length()).replace(" ", ""), 16);
        assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
    }

    /** Delete user: DeleteUserActivity removes user 6 enrolled at the lock. */
    @Test
    public void userIsDeleted() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:5B", "LOCKUSR1", new byte[] {0x01, 0x02});
        activate(hub, lock);
        lock.users.add(5);
        lock.users.add(6);

        com.sellaren.sdkdemo.DeleteUserActivity screen =
                open(hub, R.id.deleteUserText, "LOCKUSR1", com.sellaren.sdkdemo.DeleteUserActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        firstRow(screen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.config_device_configuring, "LOCKUSR1"), status.getText().toString());

        String text = awaitChange(status);
        assertTrue(text, text.startsWith(screen.getString(R.string.config_device_succeed, "LOCKUSR1", "")));
        assertEquals(java.util.Collections.singleton(5), lock.users);
    }

    /** Password: ConfigPasswordActivity enrols a new user at the lock with the password typed. */
    @Test
    public void passwordIsSet() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:5C", "LOCKPWD1", new byte[] {0x01, 0x02});
        activate(hub, lock);
        lock.users.add(1);

        com.sellaren.sdkdemo.ConfigPasswordActivity screen =
                open(hub, R.id.configPasswordText, "LOCKPWD1", com.sellaren.sdkdemo.ConfigPasswordActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        tapRowAndFill(firstRow(screen), R.id.newPassword, "135790");
        assertEquals(screen.getString(R.string.config_device_configuring, "LOCKPWD1"), status.getText().toString());

        String text = awaitChange(status);
        assertTrue(text, text.startsWith(screen.getString(R.string.config_device_succeed, "LOCKPWD1", "")));
        assertEquals("135790", lock.passwords.get(2));
    }

    /** Language: SwitchLanguageActivity switches the lock's prompts to English (index 1). */
    @Test
    public void languageIsSwitched() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:5D", "LOCKLNG1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        com.sellaren.sdkdemo.SwitchLanguageActivity screen =
                open(hub, R.id.switchLanguageText, "LOCKLNG1", com.sellaren.sdkdemo.SwitchLanguageActivity.class);
        assertEquals(1, listedLocks(screen));
        assertEquals(screen.getString(R.string.setup_language_succeed, "LOCKLNG1"), tapLock(screen, lock, R.id.setupEnglish));
        assertEquals(1, lock.language);
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(screen.getString(R.string.setup_language_setting)));
    }

    /** Fingerprint: ConfigFingerPrintActivity enrols a fingerprint as a new user of the lock. */
    @Test
    public void fingerprintIsEnrolled() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:5E", "LOCKFPR1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        com.sellaren.sdkdemo.ConfigFingerPrintActivity screen =
                open(hub, R.id.configFPText, "LOCKFPR1", com.sellaren.sdkdemo.ConfigFingerPrintActivity.class);
        assertEquals(1, listedLocks(screen));
        String text = tapLock(screen, lock, 0);
        assertTrue(text, text.startsWith(screen.getString(R.string.config_device_succeed, "LOCKFPR1", "")));
        assertEquals(java.util.Collections.singleton(1), lock.fingerprints);
    }

    /** Timestamp and local time: SetupTimestampActivity and SetupLocalTimeActivity set the lock's clock. */
    @Test
    public void lockClockIsSet() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:5F", "LOCKTIM1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        long before = System.currentTimeMillis() / 1000;
        com.sellaren.sdkdemo.SetupTimestampActivity stamp =
                open(hub, R.id.syncTimeTimestampText, "LOCKTIM1", com.sellaren.sdkdemo.SetupTimestampActivity.class);
        assertEquals(1, listedLocks(stamp));
        assertEquals(stamp.getString(R.string.setup_timestamp_succeed, "LOCKTIM1"), tapLock(stamp, lock, 0));
        assertTrue(lock.clockSeconds >= before && lock.clockSeconds <= System.currentTimeMillis() / 1000);

        String today = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date());
        com.sellaren.sdkdemo.SetupLocalTimeActivity local =
                open(hub, R.id.syncTimeLocalText, "LOCKTIM1", com.sellaren.sdkdemo.SetupLocalTimeActivity.class);
        assertEquals(1, listedLocks(local));
        assertEquals(local.getString(R.string.setup_timestamp_succeed, "LOCKTIM1"), tapLock(local, lock, 0));
        assertTrue(lock.localTime, lock.localTime.startsWith(today));
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1, lock.weekday);
    }

    /** A guest key past its end is refused by the vendor's API before the lock is reached. */
    @Test
    public void expiredGuestKeyIsRefused() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:58", "LOCKGST1", new byte[] {0x01, 0x02});
        activate(hub, lock);

        GuestLockActivity guest = open(hub, R.id.guestLockText, "LOCKGST1", GuestLockActivity.class);
        assertEquals(1, listedLocks(guest));
        LockServer.GuestKey key = server.guestKeys.values().iterator().next();
        key.end = System.currentTimeMillis() - 1;
        key.start = key.end - 60 * 60 * 1000L;

        String result = tapLock(guest, lock, R.id.unlock);
        assertEquals(guest.getString(R.string.unlock_failed, "LOCKGST1",
                com.sellaren.ulocksdk.ErrorMessages.getMessage("UartTaskFailToGetGuestKeyExpired")), result);
        assertEquals(0, lock.unlocks);
    }

    /** Taps a view (a row, its button, an entry) and answers the dialog it opens: field ids and values, in pairs. */
    private static void tapRowAndFill(View row, Object... fields) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i += 2) {
            ((android.widget.EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status line once the screen's list is registered and the lock heard again with its broadcast id. */
    private static TextView readyWithLockInRange(Activity screen, StandInLock lock) throws Exception {
        TextView status = screen.findViewById(R.id.statusText);
        String loading = screen.getString(R.string.unlock_getting_locks);
        await(() -> !status.getText().toString().equals(loading));
        if (lock != null) {
            advertise(lock, -95);
        }
        return status;
    }

    private static String awaitChange(TextView status) throws InterruptedException {
        String before = status.getText().toString();
        await(() -> !status.getText().toString().equals(before));
        return status.getText().toString();
    }

    private static View firstRow(Activity screen) {
        ListView list = screen.findViewById(R.id.deviceList);
        return list.getAdapter().getView(0, null, list);
    }

    /** Room name: UpdateRoomNameActivity saves the room of the lock on the server, in the demo keeper's name. */
    @Test
    public void roomNameIsSaved() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCKROOM");

        com.sellaren.sdkdemo.UpdateRoomNameActivity screen =
                open(hub, R.id.updateRoomNameText, "LOCKROOM", com.sellaren.sdkdemo.UpdateRoomNameActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, null);
        tapRowAndFill(firstRow(screen), R.id.newName, "Room 301");

        assertEquals(screen.getString(R.string.update_room_name_succeed, "LOCKROOM"), awaitChange(status));
        assertEquals("Room 301", server.devices.get("LOCKROOM").room);
    }

    /** A lock registered under another keeper: the server refuses the demo keeper, the screen shows its code. */
    @Test
    public void roomOfAnotherKeepersLockIsRefused() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCKROOM2", "other_keeper", "other_secret");

        com.sellaren.sdkdemo.UpdateRoomNameActivity screen =
                open(hub, R.id.updateRoomNameText, "LOCKROOM2", com.sellaren.sdkdemo.UpdateRoomNameActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, null);
        tapRowAndFill(firstRow(screen), R.id.newName, "Room 302");

        assertEquals(screen.getString(R.string.update_room_name_fail, String.valueOf(LockServer.WRONG_USER)), awaitChange(status));
        assertNull(server.devices.get("LOCKROOM2").room);
    }

    /** Gateway Wi-Fi: an activated gateway is told the network's name and password from SetAPActivity. */
    @Test
    public void gatewayJoinsTheNetwork() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        ulocklock.StandInGateway gateway = new ulocklock.StandInGateway("C0:11:22:33:44:61", "GW000431");
        activate(hub, gateway);
        assertTrue(server.devices.get("GW000431").gateway);

        com.sellaren.sdkdemo.SetAPActivity screen = open(hub, R.id.setAPText, "GW000431", com.sellaren.sdkdemo.SetAPActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, gateway);
        tapRowAndFill(firstRow(screen).findViewById(R.id.remoteUnlock),
                R.id.apName, "HomeNet", R.id.apPassword, "pass 1234");

        assertEquals(screen.getString(R.string.set_gateway_ap_succeed, "GW000431"), awaitChange(status));
        assertEquals("HomeNet", gateway.ssid);
        assertEquals("pass 1234", gateway.password);
    }

    /** A gateway that does not take the owner key answers -5: the screen reports the failure, nothing is set. */
    @Test
    public void gatewayRefusingTheKeyIsReported() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        ulocklock.StandInGateway gateway = new ulocklock.StandInGateway("C0:11:22:33:44:62", "GW000432");
        activate(hub, gateway);
        gateway.ownerKey = bytes(8, 0x70); // re-keyed since the server registered it

        com.sellaren.sdkdemo.SetAPActivity screen = open(hub, R.id.setAPText, "GW000432", com.sellaren.sdkdemo.SetAPActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, gateway);
        tapRowAndFill(firstRow(screen).findViewById(R.id.remoteUnlock),
                R.id.apName, "HomeNet", R.id.apPassword, "pass 1234");

        assertEquals(screen.getString(R.string.set_gateway_ap_failed, "GW000432", "Response error for extend config: -5"),
                awaitChange(status));
        assertNull(gateway.ssid);
    }

    /** Query user ids: QueryUserIdActivity reads two ids from id 2 on and shows them (two bytes each). */
    @Test
    public void userIdsAreRead() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:63", "LOCKQRY1", new byte[] {0x01, 0x02});
        activate(hub, lock);
        lock.users.addAll(java.util.Arrays.asList(1, 2, 5, 9));

        com.sellaren.sdkdemo.QueryUserIdActivity screen =
                open(hub, R.id.queryUserIdText, "LOCKQRY1", com.sellaren.sdkdemo.QueryUserIdActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        tapRowAndFill(firstRow(screen), R.id.startIndexText, "2", R.id.numText, "2");
        assertEquals(screen.getString(R.string.config_device_configuring, "LOCKQRY1"), status.getText().toString());

        assertEquals(screen.getString(R.string.config_device_succeed, "LOCKQRY1", "00 02 00 05"), awaitChange(status));
    }

    /** The SDK takes at most ten ids a query: eleven start no task and the screen shows why. */
    @Test
    public void tooManyUserIdsAreRefused() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        registerActivatedLock("LOCKQRY2");

        com.sellaren.sdkdemo.QueryUserIdActivity screen =
                open(hub, R.id.queryUserIdText, "LOCKQRY2", com.sellaren.sdkdemo.QueryUserIdActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, null);
        tapRowAndFill(firstRow(screen), R.id.startIndexText, "0", R.id.numText, "11");

        assertEquals("wrong user id number value: 11", status.getText().toString());
    }

    /** Delete user type: DeleteUserTypeActivity removes every password user (type 1) and keeps the fingerprint. */
    @Test
    public void usersOfATypeAreDeleted() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:64", "LOCKTYP1", new byte[] {0x01, 0x02});
        activate(hub, lock);
        lock.users.addAll(java.util.Arrays.asList(2, 3, 4));
        lock.passwords.put(2, "1111");
        lock.passwords.put(4, "2222");
        lock.fingerprints.add(3);

        com.sellaren.sdkdemo.DeleteUserTypeActivity screen =
                open(hub, R.id.deleteUserTypeText, "LOCKTYP1", com.sellaren.sdkdemo.DeleteUserTypeActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        tapRowAndFill(firstRow(screen)); // the dialog offers type 1

        // The type as sent (high bit: a type, not a user id) and the number deleted.
        assertEquals(screen.getString(R.string.config_device_succeed, "LOCKTYP1", "80 01 02"), awaitChange(status));
        assertEquals(java.util.Collections.singleton(3), lock.users);
        assertTrue(lock.passwords.isEmpty());
    }

    /** Cancelling the type dialog frees the lock: tapping it again and confirming deletes the users. */
    @Test
    public void lockIsFreedWhenTheTypeDialogIsCancelled() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:66", "LOCKTYP3", new byte[] {0x01, 0x02});
        activate(hub, lock);
        lock.users.addAll(java.util.Arrays.asList(2, 3));
        lock.passwords.put(2, "1111");
        lock.fingerprints.add(3);

        com.sellaren.sdkdemo.DeleteUserTypeActivity screen =
                open(hub, R.id.deleteUserTypeText, "LOCKTYP3", com.sellaren.sdkdemo.DeleteUserTypeActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        View row = firstRow(screen);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapRowAndFill(row);

        assertTrue("the second tap opens the type dialog again", ShadowAlertDialog.getLatestDialog() != cancelled);
        assertEquals(screen.getString(R.string.config_device_succeed, "LOCKTYP3", "80 01 01"), awaitChange(status));
        assertEquals(java.util.Collections.singleton(3), lock.users);
    }

    /** A type the lock holds no user of: the lock answers status 1 and the screen reports a failure. */
    @Test
    public void deletingAnAbsentTypeFails() throws Exception {
        server.addApp(APP_ID, PACKAGE);
        MainActivity hub = initializeFromDemo();
        StandInLock lock = new StandInLock("C0:11:22:33:44:65", "LOCKTYP2", new byte[] {0x01, 0x02});
        activate(hub, lock);
        lock.users.add(3);
        lock.fingerprints.add(3);

        com.sellaren.sdkdemo.DeleteUserTypeActivity screen =
                open(hub, R.id.deleteUserTypeText, "LOCKTYP2", com.sellaren.sdkdemo.DeleteUserTypeActivity.class);
        assertEquals(1, listedLocks(screen));
        TextView status = readyWithLockInRange(screen, lock);
        tapRowAndFill(firstRow(screen));

        String text = awaitChange(status);
        assertTrue(text, text.startsWith(screen.getString(R.string.config_device_failed, "LOCKTYP2", "")));
        assertEquals(java.util.Collections.singleton(3), lock.users);
    }
}
