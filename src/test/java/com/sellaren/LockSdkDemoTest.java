package com.sellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.MainActivity;
import com.sellaren.sdkdemo.SDKDemoApplication;
import com.sellaren.ulocksdk.LockSdk;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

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
        server.tokenLifeMs = 2 * 60 * 60 * 1000;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    private static String status(MainActivity activity, int res) {
        return activity.getString(R.string.status, activity.getString(res));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity initializeFromDemo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(status(activity, R.string.status_sdk_not_initialized), status(activity));
        activity.findViewById(R.id.initializeSDKText).performClick();
        await(() -> !status(activity).equals(status(activity, R.string.status_sdk_initializing)));
        return activity;
    }

    /** L1: the demo's "initialize" registers the app with the vendor's API and keeps the SDK. */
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
}
