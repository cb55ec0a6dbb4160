/*
 * Checks where the launcher start leads for each saved log-in state, and what staying logged in
 * and logging out do to that state. One XMPP server serves the whole class, and each test gets a
 * fresh API server with one account. Most tests first log in through LoginActivity, then restart
 * the app through WelcomeActivity with startAndRoute and compare the screen it opens. With nothing
 * saved that is LoginActivity, after a log-in it is MainActivity, and after a log-out it is
 * LoginHistoryActivity. The log-out tests also ask /user/status whether the old token still
 * exists.
 */
package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.UserCheckedActivity;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;
import com.britevio.eccalc.ichat.ui.me.SettingActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.XmppServer;
import com.britevio.eccalc.ichat.xmpp.listener.AuthStateListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** Routing by the saved login state, and staying logged in and being logged out. */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {

    private static final String PHONE = "13800000004";
    /**
     * Static so that it is started once before the first test and stopped after the last one,
     * unlike the per-test API server.
     */
    private static XmppServer xmpp;
    private ApiServer server;

    @BeforeClass
    public static void startXmpp() throws Exception {
        xmpp = XmppServer.start();
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        xmpp.stop();
    }

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        AccountServer.registerAccount(server, PHONE, "secret1", "Dee");
        // Not the first run: the agreement was accepted before.
        AppConfigPrefs.getInstance(MyApplication.getAppContext()).setIsFirst(1);
    }

    @After
    public void tearDown() {
        server.stop();
        AccountServer.resetProcess();
    }

    /**
     * Stops once the log-in has opened DataDownloadActivity and never runs the download, so later
     * steps rely only on what the log-in itself saved.
     */
    private static void logInThroughTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
        ((CheckBox) login.findViewById(R.id.license_check_box)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        AccountServer.await("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DataDownloadActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app from its launcher entry and returns the screen it goes on to. */
    private static String startAndRoute() {
        // The intent a tap on the launcher icon would deliver.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Runs the main-looper tasks due within the next second, so the welcome screen's routing
        // takes place before the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The welcome screen finishes itself once it has routed.
        assertTrue(welcome.isFinishing());
        return next.getComponent().getClassName();
    }

    @Test
    public void withNothingSavedTheStartLeadsToLogIn() {
        assertEquals(LoginActivity.class.getName(), startAndRoute());
    }

    @Test
    public void onTheNextStartTheSavedLogInLeadsPastTheLogIn() {
        logInThroughTheApp();
        // The saved log-in alone is enough for the next start to skip the log-in screen, even
        // though the data download never ran.
        assertEquals(MainActivity.class.getName(), startAndRoute());
    }

    @Test
    public void loggedInElsewhereLogsOutAtTheServerAndTheNextStartAsksForThePassword() throws Exception {
        logInThroughTheApp();
        String token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // The status check found the session taken over by another device (state 4).
        MyApplication.getApp().setStoredInt(4);
        // UserCheckedActivity reads the stored state set just above and shows the log-out title
        // for it.
        UserCheckedActivity checked = Robolectric.buildActivity(UserCheckedActivity.class).setup().get();
        assertEquals(InternationalizationHelper.getString("JX_logout_title"),
                ((TextView) checked.findViewById(R.id.title_tv)).getText().toString());
        // The confirm button starts a log-out request to the server, so the next screen appears
        // only after the reply.
        checked.findViewById(R.id.right_btn).performClick();
        AccountServer.await("the log-out", () -> shadowOf(checked).peekNextStartedActivity() != null);

        assertEquals(LoginHistoryActivity.class.getName(), shadowOf(checked).getNextStartedActivity().getComponent().getClassName());
        // The access token is cleared on the device as well as at the server.
        assertTrue(LoginPrefs.getInstance(checked).getAccessToken("").isEmpty());
        // The server ended the session: the old token no longer counts.
        assertEquals(0, AccountServer.post(server, "/user/status", "userId="
                + LoginPrefs.getInstance(checked).getUserId("") + "&access_token=" + token)
                .getJSONObject("data").getIntValue("tokenExists"));
        // After a forced log-out the next start goes to the history screen, not the plain log-in
        // screen.
        assertEquals(LoginHistoryActivity.class.getName(), startAndRoute());
    }

    @Test
    public void theStatusCheckOnStartKeepsTheSessionAndUploadsThePushToken() {
        logInThroughTheApp();
        String userId = LoginPrefs.getInstance(MyApplication.getAppContext()).getUserId("");
        MyApplication.getApp().firebaseToken = "push-token-1";
        // The same push token goes both on the application object and into the saved prefs.
        LoginPrefs.getInstance(MyApplication.getAppContext()).setUmengToken("push-token-1");
        assertEquals(MainActivity.class.getName(), startAndRoute());
        // The system binds the main screen to the app's chat service.
        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CoreService.class), core.onBind(new Intent()));
        // Created and resumed; drawing the tabs is the main screen's own job.
        Activity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        AccountServer.await("the status check and the push token", () -> !server.pushTokens(userId).isEmpty());
        // After the status check the stored state is 6, where a session taken over elsewhere was
        // shown above as 4.
        assertEquals(6, MyApplication.getApp().getStoredInt());
        assertTrue(server.pushTokens(userId).containsValue("push-token-1"));
        // The main screen stays open, so the session was kept.
        assertFalse(main.isFinishing());
    }

    @Test
    public void anXmppPasswordTheServerRefusesEndsClosedOrInErrorNotConnected() throws Exception {
        // Collects, in order, every auth state that XmppManager reports.
        List<Integer> posted = new ArrayList<>();
        AuthStateListener listener = posted::add;
        // Added before the log-in so no early state is missed, and removed in the finally block
        // because XmppManager is shared by all tests.
        XmppManager.getInstance().addAuthStateListener(listener);
        ServiceController<CoreService> core = null;
        try {
            logInThroughTheApp();
            // Another phone reset the password: the XMPP account no longer takes the stored one.
            AccountServer.post(server, "/verify/code/send", "areaCode=86&telephone=" + PHONE);
            // Resets the password with the SMS code the server just recorded; the new password is
            // sent hashed with DeviceIdHasher.
            AccountServer.post(server, "/user/password/reset", "areaCode=86&telephone=" + PHONE + "&randcode="
                    + server.lastSmsCode("86", PHONE) + "&newPassword=" + DeviceIdHasher.hash("secret2"));
            // Starts the chat service with the password the app still holds, which the reset has
            // made stale.
            core = Robolectric.buildService(CoreService.class, CoreService.getIntent(RuntimeEnvironment.getApplication(),
                    MyApplication.getApp().getUserId(), MyApplication.getApp().getPassword(), "Dee")).create().startCommand(0, 1);
            // Waits until state 1 has been posted and the latest state is 3 or 4; only the last
            // entry counts, since other states may come in between.
            AccountServer.await("the refused XMPP log-in", () -> posted.contains(1)
                    && (posted.get(posted.size() - 1) == 3 || posted.get(posted.size() - 1) == 4));
            assertFalse(core.get().isAuthenticated());
        } finally {
            XmppManager.getInstance().removeAuthStateListener(listener);
            if (core != null) {
                // core stays null if something fails before the service is built, and then nothing
                // is destroyed.
                core.destroy();
            }
        }
    }

    @Test
    public void logOutInTheSettingsEndsTheSessionAndTheNextStartAsksForThePassword() throws Exception {
        logInThroughTheApp();
        String token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String logOut = InternationalizationHelper.getString("JXSettingVC_LogOut");
        // The log-out entry is looked up by its localized text in the window's view tree.
        android.view.View button = findByText(settings.getWindow().getDecorView(), logOut);
        button.performClick();
        // The tap opens a confirmation dialog with this text first; it does not log out straight
        // away.
        assertTrue(Screens.texts(settings).contains("Exit?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
        // The settings screen finishes once the log-out request has completed.
        AccountServer.await("the log-out", settings::isFinishing);

        // At least one broadcast sent during the test carries the app's log-out action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.britevio.eccalc.ichat.action.logout".equals(i.getAction())));
        assertEquals(0, AccountServer.post(server, "/user/status", "userId="
                + LoginPrefs.getInstance(settings).getUserId("") + "&access_token=" + token)
                .getJSONObject("data").getIntValue("tokenExists"));
        assertEquals(LoginHistoryActivity.class.getName(), startAndRoute());
    }

    /**
     * Depth-first, parent before children: returns the first TextView, or subclass such as a
     * Button, whose text equals the given text exactly, and null if there is none.
     */
    private static android.view.View findByText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
