/*
 * Checks which push token the server receives after a log-in. The Firebase token is sent when
 * isFirstLaunch is false, the Umeng registration id when it is true, and the Umeng id again when
 * there is no Firebase token. Each test sets flags on MyApplication and then calls
 * logInAndWaitForTheTokens. That helper logs in on LoginActivity, binds a CoreService and creates
 * MainActivity, whose status check sends the token. It then returns the tokens the server stored
 * for the user, keyed by push service name. Each test also asserts that only one service's token
 * was sent.
 */
package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.CheckBox;
import android.widget.EditText;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import replacement.api.ApiServer;

/** The push tokens the app got from the push services at start-up reach the server once the user has logged in. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenUploadTest {

    private static final String PHONE = "13800000030";
    /**
     * A new server for each test; unlike the other account tests, tearDown here only stops it.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        AccountServer.registerAccount(server, PHONE, "secret30", "Tok");
        AppConfigPrefs.getInstance(MyApplication.getAppContext()).setIsFirst(1);
        // The Umeng registration answers on the main thread.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in on the log-in screen and opens the main screen, whose status check announces the log-in. */
    private Map<String, String> logInAndWaitForTheTokens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret30");
        ((CheckBox) login.findViewById(R.id.license_check_box)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        AccountServer.await("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        String userId = LoginPrefs.getInstance(MyApplication.getAppContext()).getUserId("");
        // The main screen binds the chat service, as the system hands it over.
        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        // The component is named with the service as its context; only the package and class name
        // matter for the lookup.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(core, CoreService.class), core.onBind(null));
        // Created only: its status check announces the log-in to the receivers it registers.
        Robolectric.buildActivity(MainActivity.class).create();
        // The upload follows the status check asynchronously, so the test waits until the server
        // holds at least one token for the user.
        AccountServer.await("the push token", () -> !server.pushTokens(userId).isEmpty());
        return server.pushTokens(userId);
    }

    @Test
    public void outsideChinaTheFirebaseTokenOfThisDeviceReachesTheServer() {
        MyApplication app = MyApplication.getApp();
        // With isFirstLaunch false the Firebase token is the one uploaded.
        app.isFirstLaunch = false;
        String firebase = FirebaseInstanceId.getInstance().getToken();
        // The app already holds this device's Firebase token from start-up, before any log-in.
        assertEquals(firebase, app.firebaseToken);

        Map<String, String> tokens = logInAndWaitForTheTokens();
        assertEquals(firebase, tokens.get("firebase"));
        assertFalse(tokens.containsKey("umeng"));
    }

    @Test
    public void inChinaTheUmengRegistrationTokenReachesTheServer() {
        MyApplication app = MyApplication.getApp();
        // The server placed the phone in China.
        app.isFirstLaunch = true;
        String umeng = PushAgent.getInstance(app).getRegistrationId();
        // The Umeng registration id the app stored at start-up, once the main looper has run in
        // setUp.
        assertEquals(umeng, app.deviceToken);

        Map<String, String> tokens = logInAndWaitForTheTokens();
        assertEquals(umeng, tokens.get("umeng"));
        assertFalse(tokens.containsKey("firebase"));
    }

    @Test
    public void withoutAFirebaseTokenTheUmengTokenIsSentInstead() {
        MyApplication app = MyApplication.getApp();
        app.isFirstLaunch = false;
        // With no Firebase token the upload falls back to Umeng, even though isFirstLaunch is
        // false.
        app.firebaseToken = null;

        Map<String, String> tokens = logInAndWaitForTheTokens();
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), tokens.get("umeng"));
        assertFalse(tokens.containsKey("firebase"));
    }
}
